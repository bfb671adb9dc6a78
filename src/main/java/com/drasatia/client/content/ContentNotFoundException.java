package com.drasatia.client.content;

/**
 * Exception thrown when content is not found.
 */
public class ContentNotFoundException extends RuntimeException {
	public ContentNotFoundException(final String pMessage) {
		super(pMessage);
	}

	public ContentNotFoundException(final String pMessage, final Throwable pThrowable) {
		super(pMessage, pThrowable);
	}
}
