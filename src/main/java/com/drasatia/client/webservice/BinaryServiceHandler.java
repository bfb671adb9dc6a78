package com.drasatia.client.webservice;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Simple service handler that dumps the response stream to a file and returns a
 * {@link java.io.BufferedInputStream} that when read from, returns bytes from
 * the temp file and when {@linkplain java.io.BufferedInputStream#close() closed}
 * deletes the temp file.
 */
public class BinaryServiceHandler implements ServiceHandler
{
    public Object handleService(InputStream pStream, String pURL, String pContentType, Client pClient) throws IOException
    {
        File tmp;
        OutputStream output;

        tmp = File.createTempFile("binary", ".tmp");
        tmp.deleteOnExit();
        output = null;
        try
        {
            output = new BufferedOutputStream(new FileOutputStream(tmp));
            IOUtils.copy(pStream, output);
        }
        finally
        {
            if (output != null)
            {
                output.close();
            }
        }
        return new BufferedInputStream(new FileInputStream(tmp))
        {
            public void close() throws IOException
            {
                try
                {
                    super.close();
                }
                finally
                {
                    tmp.delete();
                }
            }
        };
    }
}
