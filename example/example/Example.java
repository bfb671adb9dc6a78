/*
 * Logs in to the web service at the given endpoint, saves two articles, reads the first one back
 * and then finds articles through an OpenSearch query, printing each step. The content service
 * works through the logged-in client, so the login comes first. The search URL template is read
 * from the "search" service before the helper and pager are built. The pager then fetches the
 * pages of results through the client, and the title of each hit is read back through the content
 * service.
 */
package example;

import com.drasatia.abdera.ContentConverter;
import com.drasatia.abdera.ContentDescriptorConverter;
import com.drasatia.client.content.ClientContentService;
import com.drasatia.client.search.ContentTypesTerm;
import com.drasatia.client.search.DefaultQuery;
import com.drasatia.client.search.DefaultQueryURIGenerator;
import com.drasatia.client.search.DefaultSyndEntryContentReference;
import com.drasatia.client.search.FullTextTerm;
import com.drasatia.client.search.OpenSearchHelper;
import com.drasatia.client.search.OpenSearchPager;
import com.drasatia.client.search.Page;
import com.drasatia.client.webservice.ConnectionConfiguration;
import com.drasatia.client.webservice.ResourceHandle;
import com.drasatia.client.webservice.ServiceHandler;
import com.drasatia.client.webservice.WebClient;
import com.drasatia.domain.Content;
import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.OpenSearchSyndEntryReference;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.model.search.Query;
import com.sun.syndication.feed.synd.SyndEntry;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;

import javax.xml.parsers.DocumentBuilderFactory;

import org.codehaus.httpcache4j.cache.MemoryCacheStorage;
import org.w3c.dom.Element;

/**
 * Logs in to a Drasatia web service (the stand-in by default), saves two articles, reads one
 * back and finds both through a search.
 */
public class Example {
    /**
     * Serves both as the only media type asked for and as the key that routes that response to the
     * parser below.
     */
    private static final String DESCRIPTION = "application/opensearchdescription+xml";

    public static void main(String[] pArgs) throws Exception {
        // The first argument, if any, replaces the default endpoint.
        String endpoint = pArgs.length > 0 ? pArgs[0] : "http://localhost:8080/endpoint";
        WebClient client = new WebClient(endpoint, new MemoryCacheStorage(), new ConnectionConfiguration());
        client.login("admin", "secret");
        ClientContentService contents = new ClientContentService(client, new ContentConverter(), new ContentDescriptorConverter());

        // save two articles
        ContentDescriptor article = null;
        // The last descriptor whose content type is "article" wins, and the variable stays null
        // when none matches.
        for (ContentDescriptor descriptor : contents.getContentDescriptors()) {
            article = descriptor.getContentType().equals("article") ? descriptor : article;
        }
        // Fresh descriptors are used as property keys, by name and type, in the same way
        // ContentConverter.toEntry looks up "title".
        PropertyDescriptor title = new PropertyDescriptor("title", String.class);
        PropertyDescriptor body = new PropertyDescriptor("body", String.class);
        URI first = null;
        // Two saves, one for each title, so the search below has two hits to find.
        for (String name : new String[] {"Example storm warning", "Example storm over"}) {
            Content content = new Content(article);
            content.setProperty(title, name);
            content.setProperty(body, "Written by the example at " + new java.util.Date());
            // The saved result is turned into the URI the content can be read back from.
            URI uri = contents.getContentURI(contents.saveContent(content, Collections.<String>emptyList()));
            System.out.println("Saved   " + uri + " \"" + name + "\"");
            // Only the URI of the first save is kept.
            first = first == null ? uri : first;
        }

        // read the first one back
        Content read = contents.getContent(first);
        System.out.println("Read    " + first + " \"" + read.getProperty(title) + "\": " + read.getProperty(body));

        // search: the URL template comes from the OpenSearch description of the "search" service
        ServiceHandler parser = (pStream, pURL, pType, pClient) -> {
            // Returns the template attribute of the first Url element in the description.
            try {
                // With no Url element, item(0) is null and getAttribute throws a
                // NullPointerException, which the catch turns into the IOException below.
                return ((Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(pStream)
                        .getElementsByTagName("Url").item(0)).getAttribute("template");
            } catch (Exception e) {
                throw new IOException("Unreadable OpenSearch description " + pURL, e);
            }
        };
        // Reads the search service with the description type as the only accepted type, so getData
        // holds the String the parser returned.
        String template = (String) client.read(new ResourceHandle(client.getServiceURI("search")),
                Collections.singletonList(DESCRIPTION), false, Collections.singletonMap(DESCRIPTION, parser)).getData();
        DefaultQueryURIGenerator generator = new DefaultQueryURIGenerator();
        // Placeholder names as they appear in the template, e.g. {searchTerms} and {startPage?}.
        generator.setSearchTermsTemplateParam("{searchTerms}");
        generator.setStartPageTemplateParam("{startPage?}");
        generator.setCountTemplateParam("{count?}");
        // The regular expression matches a query parameter whose value is still a placeholder,
        // e.g. "&count={count?}".
        generator.setPattern("&\\w+=\\{[^}]*\\}");
        OpenSearchHelper helper = new OpenSearchHelper() {
            public String getURLTemplate() { return template; }
            public URI resolveSearchURI(String pTemplate, Query pQuery, int pPage, int pPageSize) {
                return generator.generate(pTemplate, pQuery, pPage, pPageSize, -1);
            }
            public OpenSearchSyndEntryReference toSearchEntryReference(SyndEntry pEntry) {
                return new DefaultSyndEntryContentReference(pEntry);
            }
            // The pager is built with the same 10 that getNumberOfContentInPage returns.
            public int getMaxSearchLimit() { return -1; }
            public int getNumberOfContentInPage() { return 10; }
        };
        DefaultQuery query = new DefaultQuery();
        query.add(new FullTextTerm("example storm"));
        query.add(new ContentTypesTerm(Collections.singletonList("article")));
        OpenSearchPager pager = new OpenSearchPager(client, query, helper.getNumberOfContentInPage(), helper);
        // Called before the result count is read and before the pages are iterated.
        pager.initialize();
        System.out.println("Found   " + pager.getCompleteResultCount() + " for " + query);
        for (Page page : pager) {
            for (OpenSearchSyndEntryReference result : page) {
                // The cast holds for entries made by the helper's toSearchEntryReference, which
                // only returns DefaultSyndEntryContentReference.
                DefaultSyndEntryContentReference hit = (DefaultSyndEntryContentReference) result;
                // Each hit is fetched again by its URI to print its stored title.
                System.out.println("  " + hit.getURI() + " \"" + contents.getContent(URI.create(hit.getURI())).getProperty(title)
                        + "\" " + hit.getContentType() + ", " + hit.getState() + ", last edited by " + hit.getLastEditedBy()
                        + ", created " + hit.getCreatedDate());
            }
        }
    }
}
