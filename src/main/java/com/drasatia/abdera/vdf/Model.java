/*
 * Holds a content type model: its name and an ordered map from field name to type. read parses a
 * model document with XOM and takes each child element of the root as one field.
 */
package com.drasatia.abdera.vdf;

import com.drasatia.common.io.ChainableIOException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import nu.xom.Builder;
import nu.xom.Element;
import nu.xom.Elements;
import nu.xom.ParsingException;

/**
 * The model of a content type (<code>application/vnd.vizrt.model+xml</code>):
 * its name and its field specifications, name to type.
 */
public final class Model {
    private final String mName;
    private final Map<String, String> mFields;

    public Model(String pName, Map<String, String> pFields) {
        mName = pName;
        // The fields are copied into a LinkedHashMap, so the order is kept and later changes to
        // the caller's map do not reach this model. The copy is wrapped as unmodifiable.
        mFields = Collections.unmodifiableMap(new LinkedHashMap<String, String>(pFields));
    }

    /**
     * Reads a model document: <code>&lt;model name="..."&gt;&lt;field name="..." type="..."/&gt;...&lt;/model&gt;</code>.
     */
    public static Model read(InputStream pStream) throws IOException {
        try {
            Element root = new Builder().build(pStream).getRootElement();
            Map<String, String> fields = new LinkedHashMap<String, String>();
            Elements children = root.getChildElements();
            // Every child element counts, whatever its tag. A repeated name keeps its first
            // position but takes the last type. A missing attribute gives a null key or value.
            for (int i = 0; i < children.size(); i++) {
                fields.put(children.get(i).getAttributeValue("name"), children.get(i).getAttributeValue("type"));
            }
            return new Model(root.getAttributeValue("name"), fields);
        }
        catch (ParsingException e) {
            // XOM parse failures reach callers as IOExceptions.
            throw new ChainableIOException(e);
        }
    }

    public String getName() {
        return mName;
    }

    public Map<String, String> getFields() {
        return mFields;
    }
}
