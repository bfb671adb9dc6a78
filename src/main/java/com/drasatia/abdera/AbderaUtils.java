package com.drasatia.abdera;

import java.net.URI;

import org.apache.abdera.i18n.iri.IRI;

/**
 * Conversions between Abdera's types and the JDK's.
 */
public final class AbderaUtils {
    private AbderaUtils() {
    }

    public static URI toURI(IRI pIRI) {
        return pIRI == null ? null : URI.create(pIRI.toString());
    }
}
