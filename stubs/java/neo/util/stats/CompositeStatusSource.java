// Stand-in for the maker's utility library (neo.util), which is not served.
// Written from its callers here (WebClient); only what they use.
package neo.util.stats;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import neo.util.StatusSource;

import org.apache.commons.lang.Validate;

/**
 * A status source made of named status sources: its report holds the report
 * of each part under the part's name, and resetting it resets every part.
 */
public class CompositeStatusSource implements StatusSource {
	private final Map<String, StatusSource> mStatusSources = new ConcurrentSkipListMap<String, StatusSource>();

	public void addStatusSource(final String pName, final StatusSource pStatusSource) {
		Validate.notNull(pName, "Name may not be null");
		Validate.notNull(pStatusSource, "Status source may not be null");
		mStatusSources.put(pName, pStatusSource);
	}

	/** The parts by name, in name order. */
	public Map<String, StatusSource> getStatusSources() {
		return Collections.unmodifiableMap(mStatusSources);
	}

	public String getReport(final String pType) {
		final boolean json = "application/json".equals(pType);
		final StringBuilder report = new StringBuilder(json ? "{" : "");
		for (final Map.Entry<String, StatusSource> part : mStatusSources.entrySet()) {
			if (report.length() > (json ? 1 : 0)) {
				report.append(json ? ", " : "\n");
			}
			report.append(json ? "\"" + part.getKey().replace("\"", "\\\"") + "\": " : part.getKey() + ": ");
			report.append(part.getValue().getReport(pType));
		}
		return json ? report.append('}').toString() : report.toString();
	}

	public void reset() {
		for (final StatusSource part : mStatusSources.values()) {
			part.reset();
		}
	}
}
