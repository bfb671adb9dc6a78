// Stand-in for the maker's utility library (neo.util), which is not served.
// Written from its callers here (WebClient, HttpClientFactory, PreferredAddressHandler); only what they use.
package neo.util.stats;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import neo.util.StatusSource;

/**
 * Counts hits and misses, and totals the values (e.g. times) they come with.
 */
public class HitCollector implements StatusSource {
	private final AtomicLong mHits = new AtomicLong();
	private final AtomicLong mHitTotal = new AtomicLong();
	private final AtomicLong mMisses = new AtomicLong();
	private final AtomicLong mMissTotal = new AtomicLong();

	public void hit(final long pValue) {
		mHits.incrementAndGet();
		mHitTotal.addAndGet(pValue);
	}

	public void miss(final long pValue) {
		mMisses.incrementAndGet();
		mMissTotal.addAndGet(pValue);
	}

	public String getReport(final String pType) {
		final String format = "application/json".equals(pType)
				? "{\"hits\": %d, \"hitTotal\": %d, \"misses\": %d, \"missTotal\": %d}"
				: "hits: %d (total %d), misses: %d (total %d)";
		return String.format(Locale.ROOT, format, mHits.get(), mHitTotal.get(), mMisses.get(), mMissTotal.get());
	}

	public void reset() {
		mHits.set(0);
		mHitTotal.set(0);
		mMisses.set(0);
		mMissTotal.set(0);
	}
}
