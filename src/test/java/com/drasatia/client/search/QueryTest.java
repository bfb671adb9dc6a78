/*
 * Checks how DefaultQuery joins its terms into one search string, and how DefaultQueryURIGenerator
 * puts that string, the page and the page size into an OpenSearch URL template. The default time
 * zone is switched before each test and restored afterwards, because date terms turn local days
 * into UTC ranges. Terms that serialize to an empty string or null leave no trace in the joined
 * string.
 */
package com.drasatia.client.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.drasatia.domain.ContentGroup;
import com.drasatia.domain.Link;

import java.net.URI;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A query built from terms, filled into an OpenSearch URL template.
 */
public class QueryTest {
	private TimeZone mZone;

	@Before
	public void setUp() {
		// The default is JVM-wide, so it is kept here for tearDown to restore and later tests are
		// not affected.
		mZone = TimeZone.getDefault();
		// a day in Oslo starts at 23:00 UTC the day before (winter time)
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Oslo"));
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(mZone);
	}

	@Test
	public void everyTermInOneQueryFillsTheTemplate() throws Exception {
		final DefaultQuery query = new DefaultQuery();
		query.add(new FullTextTerm(" big  news! "));
		query.add(new IDTerm("article:42"));
		query.add(new ContentTypesTerm(Arrays.asList("article", "note")));
		query.add(new ContentGroupTerm(new ContentGroup("Stories", Arrays.asList("image"),
				new Link(URI.create("http://localhost/publications/daily"),
						Collections.singletonList("publication"), null, "Daily"))));
		query.add(new DateTerm("2026-12-01"));
		// An unreadable date adds nothing to the joined string, like the "?!" term further down.
		query.add(new DateTerm("not a date"));
		query.add(new SearchInAllDatesTerm("2026-12-01 - 2026-12-05"));
		query.add(new SectionTerm("7", null));
		query.add(new StatesTerm(new Object[] { "published", "draft" }));
		query.add(new FullTextTerm("?!"));
		// false means descending, as the expected "title descending" shows.
		query.add(new OrderByTerm("title", false));

		// The ID term expands to three id clauses. The group term becomes its types followed by
		// its publication, with no AND between them. Each date becomes a UTC range from 23:00 the
		// previous day to 22:59:59.
		final String expected = "(big news) AND (id:\"article:42\" OR id:\"com.drasatia.person:42\" OR id:\"com.drasatia.section:42\")"
				+ " AND (meta-contenttype:article OR meta-contenttype:note)"
				+ " AND (meta-contenttype:image)(meta-publication:Daily)"
				+ " AND date-creationDate:[2026-11-30T23:00:00Z TO 2026-12-01T22:59:59Z]"
				+ " AND date-all:[2026-11-30T23:00:00Z TO 2026-12-05T22:59:59Z]"
				+ " AND field-section:7 AND (meta-state:published OR meta-state:draft)"
				+ " AND meta-orderby:\"title descending\"";
		assertEquals(expected, query.serialize());

		final OpenSearchDescription description = new OpenSearchDescription("Search", "All content",
				Arrays.asList(new OpenSearchUrl("http://localhost/opensearch?q={searchTerms}&amp;start={startPage?}"
						+ "&amp;count={count?}&amp;lang={language?}", "application/atom+xml;type=feed",
						Collections.singletonMap("opensearch", "http://a9.com/-/spec/opensearch/1.1/"))));
		final DefaultQueryURIGenerator generator = new DefaultQueryURIGenerator();
		generator.setSearchTermsTemplateParam("{searchTerms}");
		generator.setStartPageTemplateParam("{startPage?}");
		generator.setCountTemplateParam("{count?}");
		generator.setPattern("&[a-zA-Z]+=\\{[^}]*\\}");

		// Page 3 and size 20 fill the start and count parameters. The description is looked up by
		// type without its ";type=feed" parameter, and the unfilled lang parameter is removed by
		// the pattern.
		final URI uri = generator.generate(description.getURITemplate("application/atom+xml"), query, 3, 20, -1);

		// The whole serialized query is URL-encoded as q, and the "&amp;" entities in the template
		// come out as plain "&".
		assertEquals(URI.create("http://localhost/opensearch?q=" + URLEncoder.encode(expected, "UTF-8")
				+ "&start=3&count=20"), uri);
	}

	@Test
	public void termRules() {
		// only letters, digits, '*' and '"' survive; other runs become one space
		assertEquals("(\"ab c\" d* e_f)", new FullTextTerm("  \"ab.-c\" (d*) e_f; ").serialize());
		assertEquals("", new FullTextTerm(" ?! ").serialize());
		// unreadable or backwards dates name no range
		assertNull(new DateTerm("2026-13-01").serialize());
		assertNull(new DateTerm("2026-12-01 tomorrow").serialize());
		assertNull(new SearchInAllDatesTerm("2026-12-05 - 2026-12-01").serialize());
		assertNull(new DateTerm(null).serialize());
		// With no content types, only the publication part is serialized.
		assertEquals("(meta-publication:Daily)",
				new ContentTypesTerm(Collections.<String> emptyList(), Arrays.asList("Daily")).serialize());
	}
}
