package com.drasatia.common.io;

import java.io.IOException;

/**
 * An {@link IOException} that carries its cause.
 */
public class ChainableIOException extends IOException {
	public ChainableIOException(final Throwable pCause) {
		super(pCause);
	}

	public ChainableIOException(final String pMessage, final Throwable pCause) {
		super(pMessage, pCause);
	}
}
