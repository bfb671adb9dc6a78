/*
 * Shared property descriptors that any content type may include, matched against a descriptor's
 * properties by equality of name and value type.
 */
package com.drasatia.domain;

/**
 * Properties that have the same meaning in every content type.
 */
public final class ContentDescriptorArchetypes {
    public static final PropertyDescriptor LOCK_URI = new PropertyDescriptor("lock-uri", String.class);
    public static final PropertyDescriptor SOURCE = new PropertyDescriptor("source", String.class);
    public static final PropertyDescriptor SOURCEID = new PropertyDescriptor("sourceid", String.class);
    /**
     * This one is Link-typed, so a descriptor whose thumbnail property is a String does not match
     * it.
     */
    public static final PropertyDescriptor THUMBNAIL = new PropertyDescriptor("thumbnail", Link.class);
    public static final PropertyDescriptor PUBLICATION = new PropertyDescriptor("publication", Link.class);
    public static final PropertyDescriptor HOME_SECTION = new PropertyDescriptor("home-section", Link.class);

    private ContentDescriptorArchetypes() {
    }
}
