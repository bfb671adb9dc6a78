package com.drasatia.client;

import com.drasatia.client.webservice.ConnectionConfiguration;
import com.drasatia.client.webservice.WebClient;

import org.codehaus.httpcache4j.cache.MemoryCacheStorage;
import org.junit.After;
import org.junit.Before;

import standin.StandInService;

/**
 * Starts the stand-in web service on a free port and logs a WebClient in to it.
 */
public abstract class StandInFixture {
    protected StandInService mService;
    protected WebClient mClient;

    @Before
    public void startService() throws Exception {
        mService = StandInService.start(0);
        mClient = new WebClient(mService.getEndpointURL(), new MemoryCacheStorage(), new ConnectionConfiguration());
        mClient.login("admin", "secret");
    }

    @After
    public void stopService() {
        mService.stop();
    }
}
