// Stand-in for the maker's utility library (neo.util), which is not served.
// Written from its callers here (LongHitCollector extends it); nothing calls its members.
package neo.util;

/**
 * Marks a source of collected statistics.
 */
public interface StatisticsSource {
}
