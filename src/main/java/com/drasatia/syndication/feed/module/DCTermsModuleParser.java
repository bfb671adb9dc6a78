/*
 * A Rome module parser that collects the dcterms created and modified dates below an element into
 * a DCTermsModule. It returns null when neither kind yields a readable date.
 */
package com.drasatia.syndication.feed.module;

import com.sun.syndication.feed.module.Module;
import com.sun.syndication.io.ModuleParser;
import com.sun.syndication.io.impl.DateParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jdom.Element;
import org.jdom.Namespace;

/**
 * Reads the Dublin Core terms <code>created</code> and <code>modified</code>
 * dates of an entry into a {@link DCTermsModule}.
 */
public class DCTermsModuleParser
    implements ModuleParser
{


    private static final Namespace DCTERMS_NS =
    Namespace.getNamespace(DCTermsModule.URI);


    public final String getNamespaceUri()
    {
        return DCTermsModule.URI;
    }


    public Module parse(Element pRoot)
    {
        final DCTermsModule module = new DCTermsModuleImpl();

        // getChildren with the namespace takes only direct children in the dcterms namespace.
        module.setCreatedDates(parseElementListDates(
            pRoot.getChildren("created", DCTERMS_NS)));
        module.setModifiedDates(parseElementListDates(
            pRoot.getChildren("modified", DCTERMS_NS)));

        // Null is returned instead of an empty module, so an entry with no readable date gets no
        // DCTerms module.
        return module.getCreatedDates().isEmpty()
            && module.getModifiedDates().isEmpty() ? null : module;
    }


    protected final List<Date> parseElementListDates(List<Element> pElements) {
        final List<Date> dates = new ArrayList<Date>(pElements.size());

        for (final Element element : pElements) {
            // DateParser returns null for text it cannot read, so such elements are dropped and
            // the remaining dates keep their document order.
            final Date date = DateParser.parseDate(element.getTextTrim());

            if (date != null) {
                dates.add(date);
            }
        }

        return dates;
    }
}
