package com.drasatia.client.webservice.bandwidth;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

public final class BandwidthInputStream
	extends FilterInputStream
{


    /**
     * Contains per-thread information on whether or not we should count this
     * invocation as a hit.
     * <p>
     * This is needed because {@link #read(byte[])} in the base class invokes
     * {@link #read(byte[], int, int)}, which would otherwise count the same
     * bytes twice.
    */
    private final ThreadLocal<Boolean> mIgnoreHit = new ThreadLocal<Boolean>();

    /** The hit collector we'll use. */
    private final LongHitCollector mCollector;


	public BandwidthInputStream(
		InputStream pInputStream,
        LongHitCollector pCollector)
	{
		super(Objects.requireNonNull(pInputStream,
			"InputStream is null"));
        mCollector = Objects.requireNonNull(pCollector,
            "Collector is null");
	}


	@Override
	public int read()
		throws IOException
	{
        /*
         * See comments for mIgnoreHit.
        */
        Boolean ignoreHit = mIgnoreHit.get();

        mIgnoreHit.set(Boolean.TRUE);

        try {
            final int b = super.read();

            if (b >= 0 && !Boolean.TRUE.equals(ignoreHit)) {
                mCollector.hit();
            }

            return b;
        }
        finally {
            mIgnoreHit.set(ignoreHit);
        }
	}


	@Override
	public int read(byte[] pBytes)
		throws IOException
	{
        /*
         * See comments for mIgnoreHit.
        */
        Boolean ignoreHit = mIgnoreHit.get();
        
        mIgnoreHit.set(Boolean.TRUE);

        try {
            final int c = super.read(pBytes);

            if (c > 0 && !Boolean.TRUE.equals(ignoreHit)) {
                mCollector.hit(c);
            }

            return c;
        }
        finally {
            mIgnoreHit.set(ignoreHit);
        }
	}

	
	@Override
	public int read(byte[] pBytes, int pOffset, int pLength)
		throws IOException
	{
        /*
         * See comments for mIgnoreHit.
        */
        Boolean ignoreHit = mIgnoreHit.get();
    
        mIgnoreHit.set(Boolean.TRUE);

        try {
            final int c = super.read(pBytes, pOffset, pLength);

            if (c > 0 && !Boolean.TRUE.equals(ignoreHit)) {
                mCollector.hit(c);
            }

            return c;
        }
        finally {
            mIgnoreHit.set(ignoreHit);
        }
	}
	
}
