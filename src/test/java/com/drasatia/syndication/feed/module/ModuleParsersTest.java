/*
 * Parses a small Atom feed with ROME's SyndFeedInput and checks that the opensearch, ece and
 * dcterms elements reach the feed and its entries as modules. DefaultSyndEntryContentReference
 * reads the first entry's values from those modules, and ECEModuleImpl.copyFrom copies them into a
 * fresh module. The second entry has no such elements and gives null state and creation date.
 */
package com.drasatia.syndication.feed.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.drasatia.client.search.DefaultSyndEntryContentReference;
import com.drasatia.domain.OpenSearchSyndEntryReference;
import com.sun.syndication.feed.module.opensearch.OpenSearchModule;
import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.io.SyndFeedInput;
import com.sun.syndication.io.impl.DateParser;

import java.io.StringReader;
import java.util.List;

import org.junit.Test;

/**
 * The library's rome.properties registers the ECE and DC terms parsers for
 * Atom 1.0 entries, beside ROME's and OpenSearch's own parsers.
 */
public class ModuleParsersTest {
	/**
	 * The first entry carries every ece and dcterms element the assertions read, plus an edit
	 * link. The second has only the Atom basics, to show that absent values come back as null.
	 */
	private static final String FEED = "<feed xmlns='http://www.w3.org/2005/Atom'"
			+ " xmlns:opensearch='http://a9.com/-/spec/opensearch/1.1/'"
			+ " xmlns:ece='http://www.drasatia.com/2007/content-engine' xmlns:dcterms='http://purl.org/dc/terms/'>"
			+ "<id>urn:search</id><title>Search</title><updated>2026-12-03T10:00:00Z</updated>"
			+ "<opensearch:totalResults>41</opensearch:totalResults><opensearch:startIndex>1</opensearch:startIndex>"
			+ "<opensearch:itemsPerPage>2</opensearch:itemsPerPage>"
			+ "<entry><id>urn:1</id><title>One</title><updated>2026-12-02T08:30:00Z</updated>"
			+ "<link rel='edit' href='http://localhost/content/1'/>"
			+ "<ece:type>article</ece:type><ece:state>published</ece:state>"
			+ "<ece:home><ece:uri>http://localhost/sections/7</ece:uri><ece:name>News</ece:name></ece:home>"
			+ "<ece:last_edited_by>anna</ece:last_edited_by>"
			+ "<dcterms:created>2026-12-01T09:15:00Z</dcterms:created>"
			+ "<dcterms:modified>2026-12-02T08:30:00Z</dcterms:modified></entry>"
			+ "<entry><id>urn:2</id><title>Two</title><updated>2026-12-02T09:00:00Z</updated></entry></feed>";

	@Test
	public void entryModulesAreParsed() throws Exception {
		final SyndFeed feed = new SyndFeedInput().build(new StringReader(FEED));
		// The total, 41, comes from the feed-level opensearch element, not from the two entries
		// present.
		assertEquals(41, ((OpenSearchModule) feed.getModule(OpenSearchModule.URI)).getTotalResults());

		final List<?> entries = feed.getEntries();
		final DefaultSyndEntryContentReference first = new DefaultSyndEntryContentReference((SyndEntry) entries.get(0));
		assertEquals("published", first.getState());
		assertEquals("article", first.getContentType());
		assertEquals("http://localhost/sections/7", first.getHomeSectionURI());
		assertEquals("News", first.getHomeSectionName());
		assertEquals("anna", first.getLastEditedBy());
		// Expected dates come from ROME's own W3C date parser, so each dcterms text must parse to
		// the same Date.
		assertEquals(DateParser.parseW3CDateTime("2026-12-01T09:15:00Z"), first.getCreatedDate());
		assertEquals(DateParser.parseW3CDateTime("2026-12-02T08:30:00Z"), first.getUpdatedDate());
		assertEquals(DateParser.parseW3CDateTime("2026-12-02T08:30:00Z"),
				((DCTermsModule) ((SyndEntry) entries.get(0)).getModule(DCTermsModule.URI)).getModifiedDate());
		// getURI is expected to give the href of the entry's edit link.
		assertEquals("http://localhost/content/1", first.getURI());
		// copyFrom fills a fresh module from the parsed one; the home section and editor fields
		// are checked on the copy.
		final ECEModule copy = new ECEModuleImpl();
		copy.copyFrom(((SyndEntry) entries.get(0)).getModule(ECEModule.URI));
		assertEquals("http://localhost/sections/7", copy.getHomeSectionURI());
		assertEquals("News", copy.getHomeSectionName());
		assertEquals("anna", copy.getLastEditedBy());

		// Held through the OpenSearchSyndEntryReference type, so the null checks go through that
		// interface.
		final OpenSearchSyndEntryReference second = new DefaultSyndEntryContentReference((SyndEntry) entries.get(1));
		assertNull(second.getState());
		assertNull(second.getCreatedDate());
	}
}
