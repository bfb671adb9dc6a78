/*
 * Implements a Rome feed module that holds lists of created and modified dates. The single-date
 * getters derive one date from these lists, and the list getters create an empty list on first
 * use. copyFrom relies on a shared CopyFromHelper built once from a map of property types.
 */
package com.drasatia.syndication.feed.module;

import com.sun.syndication.feed.impl.CopyFromHelper;
import com.sun.syndication.feed.module.ModuleImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DCTermsModuleImpl
    extends ModuleImpl
    implements DCTermsModule
{


    /**
     * Holds the names of the single-date convenience properties; it is exposed only through the
     * read-only view below, which also shows the entries the static block adds.
     */
    private static final Set<String> IGNORE_PROPERTIES =
        new HashSet<String>();

    public static final Set<String> CONVENIENCE_PROPERTIES = 
        Collections.unmodifiableSet(IGNORE_PROPERTIES);

    static {
        IGNORE_PROPERTIES.add("created");
        IGNORE_PROPERTIES.add("modified");
    }


    private static final CopyFromHelper COPY_FROM_HELPER;

    static {
        // Declares Date as the type of the two list properties for CopyFromHelper; the null passed
        // alongside it means no implementation map is given.
        final Map<String, Class> basePropInterfaceMap = 
            new HashMap<String, Class>();
    
        basePropInterfaceMap.put("createdDates", Date.class);
        basePropInterfaceMap.put("modifiedDates", Date.class);

        COPY_FROM_HELPER = new CopyFromHelper(DCTermsModule.class,
            basePropInterfaceMap, null);
    }  


    private List<Date> mCreatedDates;
    private List<Date> mModifiedDates;


    public DCTermsModuleImpl()
    {
        super(DCTermsModule.class, DCTermsModule.URI);
    }


    public Date getCreatedDate()
    {
        if (mCreatedDates != null && mCreatedDates.size() > 0) {
            // Returns the last element, so for [d1, d2, d3] the result is d3.
            return mCreatedDates.get(mCreatedDates.size() - 1);
        }

        return null;
    }


    public List<Date> getCreatedDates()
    {
        if (mCreatedDates == null) {
            // The list is created on first use, and the live field is returned, so dates added by
            // callers show up in getCreatedDate.
            mCreatedDates = new ArrayList<Date>();
        }

        return mCreatedDates;
    }


    public void setCreatedDates(List<Date> pDates)
    {
        // The reference is stored as given; a null makes the next list getter start a fresh empty
        // list.
        mCreatedDates = pDates;
    }


    public Date getModifiedDate()
    {
        if (mModifiedDates != null && mModifiedDates.size() > 0) {
            // Returns the first element, so for [d1, d2, d3] the result is d1.
            return mModifiedDates.get(0);
        }

        return null;
    }


    public List<Date> getModifiedDates()
    {
        if (mModifiedDates == null) {
            mModifiedDates = new ArrayList<Date>();
        }

        return mModifiedDates;
    }


    public void setModifiedDates(List<Date> pDates)
    {
        mModifiedDates = pDates;
    }
    

    public final Class getInterface() {
        return DCTermsModule.class;
    }


    public final void copyFrom(Object pOther) {
        COPY_FROM_HELPER.copy(this, pOther);
    }


}
