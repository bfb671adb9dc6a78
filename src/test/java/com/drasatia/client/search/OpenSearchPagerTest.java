/*
 * Checks OpenSearchPager against the fixture's search service, using a helper built the way a
 * caller would: the Atom template comes from the service's OpenSearch description and is filled by
 * DefaultQueryURIGenerator. Before each test six items are saved, five of them titled Storm. One
 * Storm is saved as a note, so the four Storm articles, in save order, are the expected hits held
 * in mStorms. searches() reduces the logged search requests to startPage/count pairs. These pairs
 * show that initialize fetches only the first page, that later pages are fetched when first
 * needed, and that a page already fetched is not requested again.
 */
package com.drasatia.client.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.drasatia.abdera.ContentConverter;
import com.drasatia.abdera.ContentDescriptorConverter;
import com.drasatia.client.StandInFixture;
import com.drasatia.client.content.ClientContentService;
import com.drasatia.client.webservice.ResourceHandle;
import com.drasatia.client.webservice.ServiceHandler;
import com.drasatia.domain.Content;
import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.OpenSearchSyndEntryReference;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.model.search.Query;
import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.io.FeedException;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * Paging through the stand-in's OpenSearch results with a caller's OpenSearchHelper.
 */
public class OpenSearchPagerTest extends StandInFixture {
	private final List<URI> mStorms = new ArrayList<URI>();
	/**
	 * mBefore is cut to whole seconds so that a created date with second precision is never
	 * earlier than it; for example 1234567 ms becomes 1234000.
	 */
	private long mBefore, mAfter;

	/** The caller's helper: the template of the "search" service's description, filled by DefaultQueryURIGenerator. */
	private OpenSearchHelper helper(final int pMaxSearchLimit) throws Exception {
		// Parses the description with DOM and keeps only the first Url element's template and
		// type. Any parse failure becomes an IOException naming the URL.
		final ServiceHandler description = (pStream, pURL, pType, pClient) -> {
			final Element url;
			try {
				url = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(pStream)
						.getElementsByTagName("Url").item(0);
			} catch (Exception e) {
				throw new IOException("Unreadable OpenSearch description " + pURL, e);
			}
			return new OpenSearchDescription("Drasatia", null, Collections.singletonList(new OpenSearchUrl(
					url.getAttribute("template"), url.getAttribute("type"), Collections.<String, String>emptyMap())));
		};
		// The handler map is keyed by the same media type that is sent as accepted, so the
		// description is decoded by the handler above.
		final String template = ((OpenSearchDescription) mClient.read(new ResourceHandle(mClient.getServiceURI("search")),
				Collections.singletonList("application/opensearchdescription+xml"), false,
				Collections.singletonMap("application/opensearchdescription+xml", description)).getData())
				.getURITemplate("application/atom+xml");
		final DefaultQueryURIGenerator generator = new DefaultQueryURIGenerator();
		generator.setSearchTermsTemplateParam("{searchTerms}");
		generator.setStartPageTemplateParam("{startPage?}");
		generator.setCountTemplateParam("{count?}");
		// Removes template parameters that were left unfilled, such as an optional
		// "&lang={language?}".
		generator.setPattern("&\\w+=\\{[^}]*\\}");
		return new OpenSearchHelper() {
			public String getURLTemplate() {
				return template;
			}

			public URI resolveSearchURI(String pURLTemplate, Query pQuery, int pPage, int pPageSize) {
				return generator.generate(pURLTemplate, pQuery, pPage, pPageSize, pMaxSearchLimit);
			}

			public OpenSearchSyndEntryReference toSearchEntryReference(SyndEntry pSyndEntry) {
				return new DefaultSyndEntryContentReference(pSyndEntry);
			}

			public int getMaxSearchLimit() {
				return pMaxSearchLimit;
			}

			public int getNumberOfContentInPage() {
				// Matches the page size of 2 that pager() passes to OpenSearchPager.
				return 2;
			}
		};
	}

	@Before
	public void saveContent() throws Exception {
		final ClientContentService service = new ClientContentService(mClient, new ContentConverter(), new ContentDescriptorConverter());
		final PropertyDescriptor title = new PropertyDescriptor("title", String.class);
		mBefore = System.currentTimeMillis() / 1000 * 1000;
		for (String name : new String[] { "Storm one", "Calm day", "Storm two", "Storm three", "Storm four", "Storm five" }) {
			for (ContentDescriptor descriptor : service.getContentDescriptors()) {
				// "Storm four" is saved with the note descriptor and every other name with the
				// article descriptor, so each name is saved exactly once.
				if (descriptor.getContentType().equals(name.equals("Storm four") ? "note" : "article")) {
					final Content content = new Content(descriptor);
					content.setProperty(title, name);
					// An empty lock list, so no locks are sent.
					final URI uri = service.getContentURI(service.saveContent(content, Collections.<String>emptyList()));
					if (name.startsWith("Storm") && !name.equals("Storm four")) {
						mStorms.add(uri);
					}
				}
			}
		}
		// Not rounded; it is the upper bound for the created dates.
		mAfter = System.currentTimeMillis();
	}

	private OpenSearchPager pager(String pText, int pMaxSearchLimit) throws Exception {
		final DefaultQuery query = new DefaultQuery();
		query.add(new FullTextTerm(pText));
		query.add(new ContentTypesTerm(Collections.singletonList("article")));
		// The query asks for articles only, which excludes the Storm note.
		final OpenSearchPager pager = new OpenSearchPager(mClient, query, 2, helper(pMaxSearchLimit));
		// Sends the first search request, which gives the total count.
		pager.initialize();
		return pager;
	}

	private List<String> searches() {
		final List<String> searches = new ArrayList<String>();
		for (String request : mService.getRequests()) {
			if (request.startsWith("GET /search?")) {
				// For example "...&startPage=2&count=2" becomes "2/2".
				searches.add(request.replaceFirst(".*&startPage=(\\d+)&count=(\\d+)&?.*", "$1/$2"));
			}
		}
		return searches;
	}

	@Test
	public void pagesLazilyThroughAllHitsWithTheirModuleValues() throws Exception {
		// A limit of -1 means no cap: 4 hits at 2 per page make 2 pages, and only page 1 has been
		// requested so far.
		final OpenSearchPager pager = pager("storm", -1);
		assertEquals(4, pager.getCompleteResultCount());
		assertEquals(2, pager.getPageCount());
		assertEquals(Collections.singletonList("1/2"), searches());

		final List<URI> found = new ArrayList<URI>();
		final Iterator<Page> pages = pager.iterator();
		for (int number = 1; number <= 2; number++) {
			assertTrue(pages.hasNext());
			final Page page = pages.next();
			assertEquals(2, page.getPageSize());
			for (OpenSearchSyndEntryReference result : page) {
				final DefaultSyndEntryContentReference reference = (DefaultSyndEntryContentReference) result;
				found.add(URI.create(reference.getURI()));
				assertEquals("published", reference.getState());
				assertEquals("article", reference.getContentType());
				assertEquals("admin", reference.getLastEditedBy());
				final Date created = reference.getCreatedDate();
				assertTrue(created + " in [" + mBefore + ", " + mAfter + "]",
						created.getTime() >= mBefore && created.getTime() <= mAfter);
			}
		}
		assertFalse(pages.hasNext());
		assertEquals(mStorms, found);
		assertEquals(Arrays.asList("1/2", "2/2"), searches());
		// Page 2 is served without another request, as the next line confirms.
		assertEquals(found.get(2), URI.create(((DefaultSyndEntryContentReference) pager.getPage(2).getResult(0)).getURI()));
		assertEquals(2, searches().size());
	}

	@Test
	public void theLastPageHoldsTheRestAndTheCapEndsThePaging() throws Exception {
		// A cap of 3 trims the hits to 3, which gives 2 pages with 3 - 2 = 1 result on the last;
		// the request for page 2 still asks for count 2.
		final OpenSearchPager pager = pager("storm", 3);
		assertEquals(3, pager.getCompleteResultCount());
		assertEquals(2, pager.getPageCount());
		assertEquals(1, pager.getResultCountForPage(2));
		final Page last = pager.getPage(2);
		assertEquals(1, last.getPageSize());
		assertEquals(mStorms.get(2), URI.create(((DefaultSyndEntryContentReference) last.getResult(0)).getURI()));
		assertEquals(Arrays.asList("1/2", "2/2"), searches());
	}

	@Test
	public void anUnreadablePageIsAnError() throws Exception {
		final DefaultQuery query = new DefaultQuery();
		query.add(new FullTextTerm("storm"));
		// Fails the fetch of page 2 only, so the first page still loads and the failure can be
		// seen apart from a missing page.
		final OpenSearchPager pager = new OpenSearchPager(mClient, query, 2, helper(-1)) {
			@Override
			protected SyndFeed getSyndFeed(URI pSearchURI) throws IOException, FeedException {
				if (pSearchURI.toString().contains("startPage=2")) {
					throw new FeedException("unreadable page");
				}
				return super.getSyndFeed(pSearchURI);
			}
		};
		pager.initialize();
		try {
			// getPage reports the failure as an IOException whose cause is the FeedException.
			pager.getPage(2);
			fail("an unreadable page must not be a missing page");
		} catch (IOException expected) {
			assertTrue(expected.getCause() instanceof FeedException);
		}
		final Iterator<Page> pages = pager.iterator();
		pages.next();
		try {
			// The iterator cannot throw checked exceptions, so it wraps the same failure in a
			// RuntimeException.
			pages.next();
			fail("an unreadable page must not be a missing page");
		} catch (RuntimeException expected) {
			assertTrue(expected.getCause() instanceof FeedException);
		}
	}

	@Test
	public void anEmptyResultHasNoPages() throws Exception {
		// No hits: no pages and nothing to iterate, yet the first page was still requested once.
		final OpenSearchPager pager = pager("hail", -1);
		assertEquals(0, pager.getCompleteResultCount());
		assertEquals(0, pager.getPageCount());
		assertFalse(pager.iterator().hasNext());
		assertEquals(Collections.singletonList("1/2"), searches());
	}
}
