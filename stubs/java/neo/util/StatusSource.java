// Stand-in for the maker's utility library (neo.util), which is not served.
// Written from its callers here (WebClient, LongHitCollector); only what they use.
package neo.util;

/**
 * Something that reports on its state and can start counting afresh.
 */
public interface StatusSource {
	/**
	 * @param pType
	 *            the media type of the report: <code>application/json</code>,
	 *            or plain text for any other
	 */
	String getReport(String pType);

	void reset();
}
