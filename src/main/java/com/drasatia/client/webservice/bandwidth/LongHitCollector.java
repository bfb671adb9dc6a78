/*
 * Counts hits one at a time or in batches, and also reports status and statistics.
 */
package com.drasatia.client.webservice.bandwidth;

import neo.util.StatisticsSource;
import neo.util.StatusSource;

public interface LongHitCollector
	extends StatusSource,StatisticsSource
{

    public void hit();
    public void hit(long pCount);


}
