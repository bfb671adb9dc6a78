/*
 * Drives ClientContentService end to end against the fixture's web service. Each test builds
 * Content from descriptors fetched by URI, saves it, and reads it back by URI, by handle or
 * through a feed. One ContentListener is registered before each test and records created, updated
 * and deleted events as relative paths in mEvents. Updates also record the X-Drasatia-Locks header
 * of the request just sent, so tests can check both the order of events and which locks a save
 * carried. Helpers build typed content, write temporary files wrapped in edit-media links, and
 * read linked resources as text.
 */
package com.drasatia.client.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.drasatia.abdera.ContentConverter;
import com.drasatia.abdera.ContentDescriptorConverter;
import com.drasatia.client.StandInFixture;
import com.drasatia.client.webservice.ResourceHandle;
import com.drasatia.client.webservice.exception.HandledHTTPException;
import com.drasatia.domain.Content;
import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.ContentGroup;
import com.drasatia.domain.Link;
import com.drasatia.domain.PropertyDescriptor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;

/**
 * ClientContentService as a caller makes it, against the stand-in web service.
 */
public class ClientContentServiceTest extends StandInFixture {
    private static final PropertyDescriptor TITLE = new PropertyDescriptor("title", String.class);
    private static final PropertyDescriptor TEXT = new PropertyDescriptor("text", String.class);
    /**
     * Typed as Link, so setting a Link on it is what makes the upload test save file contents as a
     * binary.
     */
    private static final PropertyDescriptor BINARY = new PropertyDescriptor("binary", Link.class);
    /**
     * ACCEPT hands back what it is asked to confirm and DECLINE returns null. The tests show that
     * declining stops the delete of content something uses, while an update of content nothing
     * uses still goes through with DECLINE.
     */
    private static final DrasatiaContentService.ConfirmationHandler ACCEPT = c -> c, DECLINE = c -> null;

    private ClientContentService mContents;
    /**
     * Tests compare this list exactly, in order. JUnit makes a new instance for every test method,
     * so it starts empty each time.
     */
    private final List<String> mEvents = new ArrayList<String>();

    /**
     * Runs before every test, so each test gets its own service and listener.
     */
    @Before
    public void makeService() {
        mContents = new ClientContentService(mClient, new ContentConverter(), new ContentDescriptorConverter());
        mContents.addContentListener(new ContentListener() {
            public void contentCreated(ContentEvent pEvent) {
                mEvents.add("created " + path(pEvent));
            }

            public void contentUpdated(ContentEvent pEvent) {
                // The header is read inside the callback, which works only because the event fires
                // before any later request replaces the last-request headers. It shows the lock
                // list, as in "[lock-1]", or null when none was sent.
                mEvents.add("updated " + path(pEvent) + " " + mService.getLastRequestHeaders().get("X-Drasatia-Locks"));
            }

            public void contentDeleted(ContentEvent pEvent) {
                mEvents.add("deleted " + path(pEvent));
            }
        });
    }

    /**
     * Relative to the client, so expected strings can be built with the same relativize call on a
     * saved URI.
     */
    private String path(ContentEvent pEvent) {
        return mClient.relativize(pEvent.getHandle().getURI()).toString();
    }

    private URI uri(String pPath) {
        // For example "descriptors/article" resolves to the article descriptor just below the
        // service's base URL.
        return URI.create(mService.getBaseURL()).resolve(pPath);
    }

    private Content content(String pType, PropertyDescriptor pProperty, Object pValue) {
        // The descriptor is fetched anew on every call; the returned content is unsaved and has
        // just one property set.
        Content content = new Content(mContents.getContentDescriptor(uri("descriptors/" + pType)));
        content.setProperty(pProperty, pValue);
        return content;
    }

    private Content save(String pType, String pTitle) throws IOException {
        // Null locks, so updates made through this helper are logged with "null" for the lock
        // header.
        return mContents.saveContent(content(pType, TITLE, pTitle), null);
    }

    private Link file(String pText) throws IOException {
        // The file holds plain text despite the .png name and image/png type; read() later
        // compares that text, and the file is removed when the JVM exits.
        File file = File.createTempFile("pic", ".png");
        file.deleteOnExit();
        Files.write(file.toPath(), pText.getBytes("UTF-8"));
        return new Link(file.toURI(), Arrays.asList("edit-media"), "image/png", "pic.png");
    }

    private String read(URI pURI) throws IOException {
        // Accepts any media type and expects the response data to be an InputStream, which is
        // decoded as UTF-8.
        InputStream in = (InputStream) mClient.read(new ResourceHandle(pURI), Collections.singletonList("*/*")).getData();
        return IOUtils.toString(in, "UTF-8");
    }

    @Test
    public void readsContentByURIAndByHandle() throws Exception {
        URI article = mContents.getContentURI(save("article", "Atom"));
        URI note = mContents.getContentURI(save("note", "XML"));
        assertEquals("Atom", mContents.getContent(article).getProperty(TITLE));
        Content read = mContents.getContent(note);
        assertEquals("XML", read.getProperty(TITLE));
        // Content read back from a URI reports that same URI.
        assertEquals(note, mContents.getContentURI(read));
        assertFalse(mContents.isReadonlyContent(read));

        ResourceHandle handle = mContents.getResourceHandle(read);
        // getContent(handle) yields a wrapper with isValid and some(). Reading through the same
        // handle after the save returns "XML 2", so the handle follows the stored resource, not
        // the copy it came from.
        assertTrue(mContents.getContent(handle).isValid());
        read.setProperty(TITLE, "XML 2");
        mContents.saveContent(read, null);
        assertEquals("XML 2", mContents.getContent(handle).some().getProperty(TITLE));

        // The flag is set on the service side; the next read of the content reports it as
        // read-only.
        mService.setReadOnly(note.toString(), true);
        assertTrue(mContents.isReadonlyContent(mContents.getContent(note)));
    }

    @Test
    public void savesNewAndExistingContentWithLocks() throws Exception {
        Content saved = save("article", "One");
        String path = mClient.relativize(mContents.getContentURI(saved)).toString();
        // Copied before both updates, so it still carries the first version and its later save is
        // refused with 412.
        Content stale = ((ContentResourceAdapter) saved).copy();
        saved.setProperty(TITLE, "Two");
        saved = mContents.saveContent(saved, Arrays.asList("lock-1"));
        saved.setProperty(TITLE, "Three");
        saved = mContents.saveContent(saved, null);
        assertEquals("Three", mContents.getContent(mContents.getContentURI(saved)).getProperty(TITLE));
        // Exactly one creation and two updates: the first update sent lock-1, the second sent no
        // lock header.
        assertEquals(Arrays.asList("created " + path, "updated " + path + " [lock-1]", "updated " + path + " null"), mEvents);

        try {
            mContents.saveContent(stale, null);
            fail("a stale save must be refused");
        } catch (HandledHTTPException expected) {
            assertEquals(412, expected.getStatusCode());
        }
        ContentDescriptor note = mContents.getContentDescriptor(uri("descriptors/note"));
        // Same id as the note descriptor but "text" retyped from String to Link; saving is refused
        // with an IOException whose message contains "Unsupported change".
        Content changed = new Content(new ContentDescriptor(note.getId(), "note", Arrays.asList(TITLE, new PropertyDescriptor("text", Link.class))));
        try {
            mContents.saveContent(changed, null);
            fail("an unsupported descriptor change must be refused");
        } catch (IOException expected) {
            assertTrue(expected.getMessage().contains("Unsupported change"));
        }
    }

    @Test
    public void uploadsEditMediaLinksAsBinaries() throws Exception {
        // Saving uploads the linked file; the stored link's target reads back as "first".
        Content image = mContents.saveContent(content("image", BINARY, file("first")), null);
        Link binary = (Link) image.getProperty(BINARY);
        assertEquals("first", read(binary.getHref()));

        image.setProperty(BINARY, file("second"));
        image = mContents.saveContent(image, null);
        Link replaced = (Link) mContents.getContent(mContents.getContentURI(image)).getProperty(BINARY);
        // A replaced binary gets a new href, and the new href serves the new bytes.
        assertNotEquals(binary.getHref(), replaced.getHref());
        assertEquals("second", read(replaced.getHref()));

        // Content first saved without a binary can gain one on a later update.
        Content gains = mContents.saveContent(content("image", TITLE, "No binary yet"), null);
        gains.setProperty(BINARY, file("third"));
        gains = mContents.saveContent(gains, null);
        assertEquals("third", read(((Link) mContents.getContent(mContents.getContentURI(gains)).getProperty(BINARY)).getHref()));
    }

    @Test
    public void previewsContent() throws Exception {
        // A preview yields a URI that reads back as the unsaved content.
        URI preview = mContents.previewContent(content("article", TITLE, "Draft"));
        assertEquals("Draft", mContents.getContent(preview).getProperty(TITLE));
    }

    @Test
    public void deletesAndUpdatesUsedContentAfterConfirmation() throws Exception {
        Content used = save("article", "Used");
        URI uri = mContents.getContentURI(used);
        // The note's text holds the article's URI, which makes the article used; getContentUsage
        // in another test reports the same relation.
        Content user = mContents.saveContent(content("note", TEXT, uri.toString()), null);
        String path = mClient.relativize(uri).toString(), userPath = mClient.relativize(mContents.getContentURI(user)).toString();

        // Declined on used content: returns false, leaves the title unchanged and fires no delete
        // event.
        assertFalse(mContents.deleteContent(uri, null, DECLINE));
        assertEquals("Used", mContents.getContent(uri).getProperty(TITLE));
        assertFalse(mEvents.contains("deleted " + path));
        assertTrue(mContents.updateContent(uri, content("article", TITLE, "Changed"), null, ACCEPT));
        assertEquals("Changed", mContents.getContent(uri).getProperty(TITLE));
        assertTrue(mContents.deleteContent(uri, null, ACCEPT));
        // After deletion, a read fails with a RuntimeException whose cause is
        // FileNotFoundException.
        try {
            mContents.getContent(uri);
            fail("deleted");
        } catch (RuntimeException expected) {
            assertTrue(expected.getCause() instanceof FileNotFoundException);
        }

        user.setProperty(TITLE, "Unused");
        // The note is used by nothing, so its update succeeds even though the handler declines.
        assertTrue(mContents.updateContent(mContents.getContentURI(user), user, null, DECLINE));
        assertEquals("Unused", mContents.getContent(mContents.getContentURI(user)).getProperty(TITLE));
        // containsAll rather than equals, so only these events and not their full order are
        // checked.
        assertTrue(mEvents.containsAll(Arrays.asList("updated " + path + " null", "deleted " + path, "updated " + userPath + " null")));
    }

    @Test
    public void listsTheContentsOfAFeed() throws Exception {
        URI first = mContents.getContentURI(save("article", "First"));
        save("article", "Second");
        save("note", "Not an article");
        // Marked read-only after saving; the feed entry still reports it.
        mService.setReadOnly(first.toString(), true);
        // The article collection lists only the two articles, in save order, and leaves the note
        // out.
        List<Content> contents = mContents.getContents(uri("collections/article"), true);
        assertEquals(2, contents.size());
        assertEquals("First", contents.get(0).getProperty(TITLE));
        assertEquals(first, mContents.getContentURI(contents.get(0)));
        assertTrue(mContents.isReadonlyContent(contents.get(0)));
        assertFalse(mContents.isReadonlyContent(contents.get(1)));
    }

    @Test
    public void describesContentTypesInBothForms() throws Exception {
        List<URI> uris = mContents.getContentDescriptorURIs();
        assertTrue(uris.contains(uri("descriptors/image")));
        List<ContentDescriptor> descriptors = mContents.getContentDescriptors();
        // The URI list and the descriptor list are parallel, so an index found in one picks the
        // matching descriptor in the other.
        assertEquals(uris.size(), descriptors.size());
        ContentDescriptor article = descriptors.get(uris.indexOf(uri("descriptors/article")));
        ContentDescriptor image = descriptors.get(uris.indexOf(uri("descriptors/image")));
        assertEquals("article", article.getContentType());
        assertTrue(article.hasProperty(new PropertyDescriptor("photo", Link.class)));
        assertEquals("image", image.getContentType());
        assertEquals(uri("descriptors/image"), image.getId());
        assertTrue(image.hasProperty(BINARY));

        List<ContentGroup> groups = mContents.getContentGroups();
        // The first group groups articles and notes under the publication titled Daily.
        assertEquals(Arrays.asList("article", "note"), groups.get(0).getContentTypes());
        assertEquals("Daily", groups.get(0).getPublication().getTitle());
    }

    @Test
    public void readsUserUsageLinksAndMethodSupport() throws Exception {
        // The current user reads as read-only content, and its URI does not allow PUT.
        Content me = mContents.getUser();
        assertEquals("admin", me.getProperty(new PropertyDescriptor("name", String.class)));
        assertTrue(mContents.isReadonlyContent(me));
        assertFalse(mContents.isMethodSupportedForURI(mContents.getContentURI(me), "PUT"));

        URI used = mContents.getContentURI(save("article", "Used"));
        URI user = mContents.getContentURI(mContents.saveContent(content("note", TEXT, used.toString()), null));
        assertTrue(mContents.isMethodSupportedForURI(used, "PUT"));
        // The note whose text holds the article's URI is the article's only user.
        assertEquals(Collections.singletonList(user), mContents.getContentUsage(used));
        List<Link> described = mContents.getLinksWithRelation(new ResourceHandle(used), "describedby");
        assertEquals(uri("descriptors/article"), described.get(0).getHref());
        // The article carries two links in total, one of them describedby pointing at its
        // descriptor.
        assertEquals(2, mContents.getLinks(new ResourceHandle(used)).size());
    }

    @Test
    public void createsContentFromABinary() throws Exception {
        // The service URI is looked up from the image descriptor; the stream's bytes become the
        // binary and the file name becomes the title.
        Content image = mContents.createContentFromBinary(mClient.getServiceURI(mContents.getContentDescriptor(uri("descriptors/image"))),
                new ByteArrayInputStream("png".getBytes("UTF-8")), "my pic.png", "image/png");
        assertEquals("my pic.png", image.getProperty(TITLE));
        Link binary = (Link) image.getProperty(BINARY);
        assertEquals("image/png", binary.getMimeType());
        assertEquals("png", read(binary.getHref()));
        // Exactly one event, a creation, for the new content.
        assertEquals(Collections.singletonList("created " + mClient.relativize(mContents.getContentURI(image))), mEvents);
    }
}
