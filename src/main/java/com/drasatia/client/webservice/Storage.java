package com.drasatia.client.webservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Files kept for the user, e.g. in the roaming profile.
 */
public interface Storage
{
    InputStream openInputFile(String pFileName) throws IOException;

    /**
     * @return the system's default of the file
     */
    InputStream openSystemInputFile(String pFileName) throws IOException;

    /**
     * @return a stream whose data is stored when it is closed
     */
    OutputStream openOutputFile(String pFileName) throws IOException;

    boolean deleteFile(String pFileName) throws IOException;
}
