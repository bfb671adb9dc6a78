/*
 * Checks the value rules of ResourceHandle. A TagWrapper around a null tag counts as no tag.
 * toUnconditional gives a read-only handle whose tag formats as "*". Equality and hash code follow
 * the URI and the tag, not the third constructor argument.
 */
package com.drasatia.client.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.net.URI;

import org.codehaus.httpcache4j.Tag;
import org.junit.Test;

public class ResourceHandleTest
{
    private static final URI URI_A = URI.create("http://localhost/content/1");

    @Test
    public void aMissingETagIsNoTag()
    {
        ResourceHandle handle = new ResourceHandle(URI_A, new TagWrapper(null), true);
        assertFalse(handle.isTagged());
        // Equal to the handle made from the URI alone, so neither the null tag nor the true third
        // argument sets them apart.
        assertEquals(new ResourceHandle(URI_A), handle);
        assertTrue(new ResourceHandle(URI_A, new TagWrapper(Tag.parse("\"1.1\""))).isTagged());
    }

    @Test
    public void unconditionalHandlesMatchAnyVersion()
    {
        ResourceHandle tagged = new ResourceHandle(URI_A, new TagWrapper(Tag.parse("\"1.1\"")), true);
        ResourceHandle unconditional = tagged.toUnconditional();
        assertTrue(unconditional.isTagged());
        assertTrue(unconditional.getTag().isUnconditional());
        assertFalse(tagged.getTag().isUnconditional());
        assertEquals("*", unconditional.getTag().format());
        assertTrue(unconditional.isReadonly());
        // The unconditional handle differs from the tagged one it came from, yet equals the
        // unconditional form of an untagged handle, so toUnconditional keeps nothing of the
        // original tag.
        assertNotEquals(tagged, unconditional);
        assertEquals(unconditional, new ResourceHandle(URI_A).toUnconditional());
    }

    @Test
    public void handlesOfTheSameURIAndTagAreEqual()
    {
        ResourceHandle handle = new ResourceHandle(URI_A, new TagWrapper(Tag.parse("\"1.1\"")));
        // A separate but equal URI object and a true third argument: the handles are still
        // expected to be equal with equal hash codes, so URIs compare by value and the flag is
        // left out.
        ResourceHandle same = new ResourceHandle(URI.create("http://localhost/content/1"),
                new TagWrapper(Tag.parse("\"1.1\"")), true);
        assertEquals(handle, same);
        assertEquals(handle.hashCode(), same.hashCode());
        assertNotEquals(handle, new ResourceHandle(URI_A, new TagWrapper(Tag.parse("\"1.2\""))));
        // A tagged handle does not equal the untagged handle of the same URI.
        assertNotEquals(handle, new ResourceHandle(URI_A));
        assertNotEquals(handle, new ResourceHandle(URI.create("http://localhost/content/2"),
                new TagWrapper(Tag.parse("\"1.1\""))));
    }
}
