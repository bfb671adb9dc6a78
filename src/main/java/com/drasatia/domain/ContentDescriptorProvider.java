package com.drasatia.domain;

import java.net.URI;

/**
 * Gives the content descriptor of a URI.
 */
public interface ContentDescriptorProvider {
    ContentDescriptor getContentDescriptor(URI pURI);
}
