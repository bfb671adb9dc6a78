package com.drasatia.client.webservice;

/**
 * A resource of the web service: its handle and its data.
 */
public interface Resource
{
    ResourceHandle getHandle();

    /**
     * @return the data, or <code>null</code> when it was not read (e.g. it
     *         was unchanged)
     */
    Object getData();
}
