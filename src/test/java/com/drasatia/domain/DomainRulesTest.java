/*
 * Checks two domain rules. One is how MIMEType normalises, matches and compares media types. The
 * other is how ContentDescriptor.checkCompatibility judges another descriptor that has the same
 * properties, more, fewer, or retyped ones.
 */
package com.drasatia.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class DomainRulesTest {
    @Test
    public void mimeTypesMatchByWildcardAndCompareWithParameters() {
        // Parsing lowercases type and subtype, drops the quotes around the parameter value, and
        // writes it back after "; ", as the next line expects.
        MIMEType entry = MIMEType.valueOf("Application/Atom+xml; type=\"entry\"");
        assertEquals("application/atom+xml; type=entry", entry.toString());
        assertTrue(MIMEType.valueOf("*/*").includes(entry));
        assertTrue(MIMEType.valueOf("application/*").includes(entry));
        assertTrue(MIMEType.valueOf("application/atom+xml").includes(entry));
        assertFalse(entry.includes(MIMEType.valueOf("application/*")));
        assertFalse(MIMEType.valueOf("text/*").includes(entry));

        MIMEType content = MIMEType.valueOf("application/vnd.drasatia.content+xml");
        // Parameters count in equality. Once addParameter adds type=note the two compare equal,
        // even though one was written without a space after the semicolon.
        assertNotEquals(content, MIMEType.valueOf("application/vnd.drasatia.content+xml; type=note"));
        content.addParameter("type", "note");
        assertEquals(MIMEType.valueOf("application/vnd.drasatia.content+xml;type=note"), content);
    }

    @Test
    public void aDescriptorIsUnsupportedWhenAPropertyIsGoneOrChangedType() {
        PropertyDescriptor title = new PropertyDescriptor("title", String.class);
        PropertyDescriptor photo = new PropertyDescriptor("photo", Link.class);
        ContentDescriptor saved = descriptor(title, photo);

        // saved has title and photo. A descriptor with both, in another order, plus a new body
        // property is SUPPORTED, so order and added properties do not matter.
        assertEquals(ContentDescriptor.Compatibility.SUPPORTED,
                saved.checkCompatibility(descriptor(photo, title, new PropertyDescriptor("body", String.class))));
        // Losing photo, or photo changing from Link to String, makes the descriptor UNSUPPORTED.
        assertEquals(ContentDescriptor.Compatibility.UNSUPPORTED, saved.checkCompatibility(descriptor(title)));
        assertEquals(ContentDescriptor.Compatibility.UNSUPPORTED,
                saved.checkCompatibility(descriptor(title, new PropertyDescriptor("photo", String.class))));
        // A saved descriptor with no properties has nothing to lose, so the other descriptor is
        // SUPPORTED.
        assertEquals(ContentDescriptor.Compatibility.SUPPORTED,
                new ContentDescriptor(URI.create("urn:empty"), "empty", Collections.<PropertyDescriptor>emptyList())
                        .checkCompatibility(descriptor(title)));
    }

    /**
     * Every descriptor built here has the same URI and type name, so only the property lists
     * differ between the ones compared.
     */
    private static ContentDescriptor descriptor(PropertyDescriptor... pProperties) {
        return new ContentDescriptor(URI.create("http://localhost/descriptors/article"), "article",
                Arrays.asList(pProperties));
    }
}
