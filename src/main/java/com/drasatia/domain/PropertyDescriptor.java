/*
 * Names one property and its value type. Two descriptors are equal when both match, which is what
 * ContentDescriptor.hasProperty and checkCompatibility rely on.
 */
package com.drasatia.domain;

import org.apache.commons.lang.Validate;

/**
 * Describes one property of a content type: its name and value type.
 */
public final class PropertyDescriptor {
    private final String mName;
    private final Class<?> mType;

    public PropertyDescriptor(String pName, Class<?> pType) {
        // Validate throws an IllegalArgumentException for an empty or null name and for a null
        // type.
        Validate.notEmpty(pName, "name may not be empty");
        Validate.notNull(pType, "type may not be null");
        mName = pName;
        mType = pType;
    }

    public String getName() {
        return mName;
    }

    public Class<?> getType() {
        return mType;
    }

    @Override
    public boolean equals(Object pObject) {
        if (!(pObject instanceof PropertyDescriptor)) {
            return false;
        }
        PropertyDescriptor other = (PropertyDescriptor) pObject;
        // The same name with another type counts as a different property, for example thumbnail as
        // String versus thumbnail as Link.
        return mName.equals(other.mName) && mType.equals(other.mType);
    }

    @Override
    public int hashCode() {
        return mName.hashCode() * 31 + mType.hashCode();
    }
}
