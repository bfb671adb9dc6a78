/*
 * Builds a ContentDescriptor from a VDF Model. Each field of the model becomes one property, in
 * the model's field order, and the model's name becomes the descriptor's name.
 */
package com.drasatia.abdera;

import com.drasatia.abdera.vdf.Model;
import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.Link;
import com.drasatia.domain.PropertyDescriptor;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Makes a {@link ContentDescriptor} of a content type's VDF {@link Model}.
 */
public class ContentDescriptorConverter {
    public ContentDescriptor toContentDescriptor(Model pModel, URI pURI) {
        List<PropertyDescriptor> properties = new ArrayList<PropertyDescriptor>();
        for (Map.Entry<String, String> field : pModel.getFields().entrySet()) {
            // Only the type "link" maps to Link. Any other type, including a missing one, maps to
            // String.
            Class<?> type = "link".equals(field.getValue()) ? Link.class : String.class;
            properties.add(new PropertyDescriptor(field.getKey(), type));
        }
        return new ContentDescriptor(pURI, pModel.getName(), properties);
    }
}
