/*
 * Reads ECE-namespace children of a feed or entry element into a new ECEModuleImpl, one setter per
 * recognised element, and returns null when none of them is present. Each value is the text of the
 * first matching element. The home element is nested, so its uri and name are read from inside it.
 */
package com.drasatia.syndication.feed.module;

import com.sun.syndication.feed.module.Module;
import com.sun.syndication.io.ModuleParser;

import java.util.List;

import org.jdom.Element;
import org.jdom.Namespace;

public class ECEModuleParser
    implements ModuleParser
{


    private static final Namespace ECE_NS =
    Namespace.getNamespace(ECEModule.URI);
    

    public final String getNamespaceUri()
    {
        return ECEModule.URI;
    }


    public Module parse(Element pRoot)
    {
        // Set whenever any value is stored, so an element with no ECE children yields null rather
        // than an empty module.
        boolean foundSomething = false;
        final ECEModule module = new ECEModuleImpl();

        List<Element> elements = pRoot.getChildren("type", ECE_NS);

        if (elements.size() > 0) {
            foundSomething = true;
            module.setType(parseElementListString(elements));
        }

        elements = pRoot.getChildren("state", ECE_NS);

        if (elements.size() > 0) {
            foundSomething = true;
            module.setState(parseElementListString(elements));
        }

        elements = pRoot.getChildren("duration", ECE_NS);

        if (elements.size() > 0) {
            foundSomething = true;
            module.setDuration(parseElementListString(elements));
        }

        elements = pRoot.getChildren("home", ECE_NS);

        // Only the first home element is examined, and a home with neither uri nor name children
        // leaves foundSomething unchanged.
        if (elements.size() > 0) {
            List<Element> children = elements.get(0).getChildren("uri", 
                ECE_NS);

            if (children.size() > 0) {
                foundSomething = true;
                module.setHomeSectionURI(parseElementListString(children));
            }

            children = elements.get(0).getChildren("name", ECE_NS);

            if (children.size() > 0) {
                foundSomething = true;
                module.setHomeSectionName(parseElementListString(children));
            }
        }

        elements = pRoot.getChildren("last_edited_by", ECE_NS);

        if (elements.size() > 0) {
            foundSomething = true;
            module.setLastEditedBy(parseElementListString(elements));
        }

        elements = pRoot.getChildren("extension", ECE_NS);

        if (elements.size() > 0) {
            foundSomething = true;
            module.setFileExtension(parseElementListString(elements));
        }

        return foundSomething ? module : null;
    }


    /**
     * Returns the text of the first element and ignores any later duplicates. Callers only pass
     * non-empty lists, since get(0) would throw on an empty one.
     */
    protected final String parseElementListString(List<Element> pElements) {
        return pElements.get(0).getText();
    }
}
