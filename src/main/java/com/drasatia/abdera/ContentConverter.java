/*
 * Maps Content to and from Atom entries whose content is a VDF payload. toContent looks up the
 * descriptor named by the payload's model attribute and copies matching field values into a new
 * Content. It also copies a lock link when the descriptor has a lock property. toEntry goes the
 * other way: it writes the id, title, updated time, edit and lock links, and one field for each
 * non-null property. Link values travel as a nested atom:link, and all other values travel as
 * text.
 */
package com.drasatia.abdera;

import com.drasatia.domain.Content;
import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.ContentDescriptorArchetypes;
import com.drasatia.domain.ContentDescriptorProvider;
import com.drasatia.domain.Link;
import com.drasatia.domain.PropertyDescriptor;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

import javax.xml.namespace.QName;

import org.apache.abdera.Abdera;
import org.apache.abdera.model.Element;
import org.apache.abdera.model.Entry;
import org.apache.commons.lang.StringUtils;

/**
 * Converts between {@link Content} and Atom entries whose content is a VDF
 * payload: <code>&lt;payload model="..."&gt;&lt;field name="..."&gt;&lt;value&gt;...&lt;/value&gt;&lt;/field&gt;&lt;/payload&gt;</code>.
 * A {@link Link} value is an atom:link inside the value.
 */
public class ContentConverter {
    /**
     * The content type set on each entry that toEntry builds.
     */
    public static final String PAYLOAD_TYPE = "application/vnd.vizrt.payload+xml";
    private static final String VDF_NS = "http://www.vizrt.com/types";
    private static final QName PAYLOAD = new QName(VDF_NS, "payload");
    private static final QName FIELD = new QName(VDF_NS, "field");
    private static final QName VALUE = new QName(VDF_NS, "value");
    private static final QName LINK = new QName("http://www.w3.org/2005/Atom", "link");
    /**
     * The link relation that carries the lock URI in both directions.
     */
    private static final String LOCK = "lock";

    /**
     * Fields with no matching descriptor property are ignored. If two fields have the same name,
     * the later one wins because each match sets the property again.
     */
    public Content toContent(ContentDescriptorProvider pProvider, Entry pEntry) {
        Element payload = pEntry.getContentElement().getValueElement();
        ContentDescriptor descriptor = pProvider.getContentDescriptor(URI.create(payload.getAttributeValue("model")));
        Content content = new Content(descriptor);
        for (PropertyDescriptor property : descriptor) {
            for (Element field : payload.getElements()) {
                if (property.getName().equals(field.getAttributeValue("name"))) {
                    content.setProperty(property, toValue(property, field.getFirstChild(VALUE)));
                }
            }
        }
        org.apache.abdera.model.Link lock = pEntry.getLink(LOCK);
        // The lock href is stored as a String, and only when the descriptor has a property for it.
        if (lock != null && descriptor.hasProperty(ContentDescriptorArchetypes.LOCK_URI)) {
            content.setProperty(ContentDescriptorArchetypes.LOCK_URI, lock.getResolvedHref().toString());
        }
        return content;
    }

    /**
     * Returns null when there is no value element, or when a Link property holds no atom:link.
     * Properties of any other type get the element's text.
     */
    private Object toValue(PropertyDescriptor pProperty, Element pValue) {
        if (pValue == null) {
            return null;
        }
        if (!Link.class.isAssignableFrom(pProperty.getType())) {
            return pValue.getText();
        }
        Element link = pValue.getFirstChild(LINK);
        if (link == null) {
            return null;
        }
        // A missing rel becomes "", which splits to an empty list. The rel "edit alternate" splits
        // to ["edit", "alternate"].
        String rel = StringUtils.defaultString(link.getAttributeValue("rel"));
        return new Link(URI.create(link.getAttributeValue("href")), new ArrayList<String>(Arrays.asList(StringUtils.split(rel))),
                link.getAttributeValue("type"), link.getAttributeValue("title"));
    }

    /**
     * The id is the edit URI when there is one; otherwise it is a new random urn:uuid, so each
     * call gives a different id. The title is used only when the "title" property holds a String,
     * and is "" otherwise.
     */
    public Entry toEntry(Content pContent, URI pModelURI, URI pEditURI, URI pLockURI) {
        Abdera abdera = Abdera.getInstance();
        Entry entry = abdera.newEntry();
        entry.setId(pEditURI != null ? pEditURI.toString() : "urn:uuid:" + UUID.randomUUID());
        Object title = pContent.getProperty(new PropertyDescriptor("title", String.class));
        entry.setTitle(title instanceof String ? (String) title : "");
        entry.setUpdated(new Date());
        if (pEditURI != null) {
            entry.addLink(pEditURI.toString(), "edit");
        }
        if (pLockURI != null) {
            entry.addLink(pLockURI.toString(), LOCK);
        }
        Element payload = abdera.getFactory().newElement(PAYLOAD);
        payload.setAttributeValue("model", pModelURI.toString());
        for (PropertyDescriptor property : pContent.getDescriptor()) {
            Object value = pContent.getProperty(property);
            // Null properties get no field, so toContent leaves them unset.
            if (value == null) {
                continue;
            }
            Element field = abdera.getFactory().newElement(FIELD, payload);
            field.setAttributeValue("name", property.getName());
            Element valueElement = abdera.getFactory().newElement(VALUE, field);
            if (value instanceof Link) {
                Link link = (Link) value;
                Element linkElement = abdera.getFactory().newElement(LINK, valueElement);
                linkElement.setAttributeValue("href", link.getHref().toString());
                // Relations are joined with single spaces, which is the reverse of the split in
                // toValue.
                setIfNotNull(linkElement, "rel", link.getRelation() == null ? null : StringUtils.join(link.getRelation(), ' '));
                setIfNotNull(linkElement, "type", link.getMimeType());
                setIfNotNull(linkElement, "title", link.getTitle());
            }
            else {
                // Non-Link values are written with toString, so toContent reads them back as
                // Strings.
                valueElement.setText(value.toString());
            }
        }
        entry.setContent(payload, PAYLOAD_TYPE);
        return entry;
    }

    /**
     * Leaves the attribute out rather than writing an empty value.
     */
    private static void setIfNotNull(Element pElement, String pName, String pValue) {
        if (pValue != null) {
            pElement.setAttributeValue(pName, pValue);
        }
    }
}
