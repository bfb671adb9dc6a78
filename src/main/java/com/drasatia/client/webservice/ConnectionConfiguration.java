/*
 * Immutable holder of three connection-pool limits: an overall cap, a cap for one chosen host and
 * a default per-host cap. createDeprecatedHttpClient copies them into its pooling manager, and the
 * no-argument constructor supplies 25, 20 and 10.
 */
package com.drasatia.client.webservice;

public class ConnectionConfiguration {

    private final int mMaxTotalConnections;
    private final int mMaxHostConnections;
    private final int mDefaultMaxHostConnections;

    public ConnectionConfiguration() {
        this(25, 20, 10);
    }

    public ConnectionConfiguration(int pMaxTotalConnections, int pMaxHostConnections, int pDefaultMaxHostConnections) {
        mMaxTotalConnections = pMaxTotalConnections;
        mMaxHostConnections = pMaxHostConnections;
        mDefaultMaxHostConnections = pDefaultMaxHostConnections;
    }

    public int getMaxTotalConnections() {
        return mMaxTotalConnections;
    }

    public int getMaxHostConnections() {
        return mMaxHostConnections;
    }

    public int getDefaultMaxHostConnections() {
        return mDefaultMaxHostConnections;
    }
}
