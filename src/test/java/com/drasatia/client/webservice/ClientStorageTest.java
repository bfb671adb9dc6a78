/*
 * Exercises ClientStorage's roaming-profile files over the fixture's web service. User files are
 * read, written and deleted through ClientStorage, while system files come from the service named
 * default-roaming-profile. The request log shows that an output file is sent with a PUT only when
 * its stream is closed.
 */
package com.drasatia.client.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.drasatia.client.StandInFixture;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

/**
 * The roaming profile through ClientStorage, against the stand-in web service.
 */
public class ClientStorageTest extends StandInFixture {
    private static final String PUT = "PUT /roaming-profile/prefs.xml";

    /**
     * Closes the stream even when reading fails.
     */
    private static String text(InputStream pIn) throws IOException {
        try {
            return IOUtils.toString(pIn, "UTF-8");
        } finally {
            pIn.close();
        }
    }

    /**
     * Only FileNotFoundException counts as not found; any other exception propagates and fails the
     * test.
     */
    private static void assertNotFound(Callable<InputStream> pRead) throws Exception {
        try {
            pRead.call();
            fail("no such file");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void readsWritesAndDeletesUserAndSystemFiles() throws Exception {
        final ClientStorage storage = new ClientStorage(mClient);
        assertNotFound(() -> storage.openInputFile("prefs.xml"));

        OutputStream out = storage.openOutputFile("prefs.xml");
        out.write("<mine/>".getBytes("UTF-8"));
        assertFalse(mService.getRequests().contains(PUT));
        out.close();
        assertTrue(mService.getRequests().contains(PUT));
        assertEquals("<mine/>", text(storage.openInputFile("prefs.xml")));

        // The system file is written directly through the client, not through ClientStorage.
        mClient.update(new ResourceAdapter(new ResourceHandle(mClient.getServiceURI("default-roaming-profile").resolve("prefs.xml")),
                "<system/>"), null, null);
        assertEquals("<system/>", text(storage.openSystemInputFile("prefs.xml")));

        assertTrue(storage.deleteFile("prefs.xml"));
        assertNotFound(() -> storage.openInputFile("prefs.xml"));
        // Deleting the user file leaves the system copy readable.
        assertEquals("<system/>", text(storage.openSystemInputFile("prefs.xml")));

        mService.removeService("default-roaming-profile");
        // Cleared so the removed service is not found again in the client's cache.
        mClient.clearCache();
        assertNotFound(() -> storage.openSystemInputFile("prefs.xml"));
        assertEquals("GET /endpoint", mService.getRequests().get(mService.getRequests().size() - 1)); // refused without asking
    }
}
