/*
 * Holds the ECE feed-module values as plain strings for Rome. ECEModuleParser fills it through the
 * setters, and copyFrom duplicates it through a shared CopyFromHelper that is built once from a
 * table of property names. Every field stays null until its setter is called.
 */
package com.drasatia.syndication.feed.module;

import com.sun.syndication.feed.impl.CopyFromHelper;
import com.sun.syndication.feed.module.ModuleImpl;

import java.util.HashMap;
import java.util.Map;

public class ECEModuleImpl
    extends ModuleImpl
    implements ECEModule
{


    private String mState;
    private String mType;
    private String mHomeSectionURI;
    private String mHomeSectionName;
    private String mLastEditedBy;
    private String mFileExtension;
    private String mDuration;

    private static final CopyFromHelper COPY_FROM_HELPER;

    static {
        // Keys name the String properties that copyFrom transfers, and they match the getter and
        // setter pairs below. A new field therefore needs an entry here as well, or copies will
        // leave it unset.
        final Map<String, Class> basePropInterfaceMap = 
            new HashMap<String, Class>();
        basePropInterfaceMap.put("state", String.class);
        basePropInterfaceMap.put("type", String.class);
        basePropInterfaceMap.put("homeSectionURI", String.class);
        basePropInterfaceMap.put("homeSectionName", String.class);
        basePropInterfaceMap.put("lastEditedBy", String.class);
        basePropInterfaceMap.put("fileExtension", String.class);
        basePropInterfaceMap.put("duration", String.class);

        COPY_FROM_HELPER = new CopyFromHelper(ECEModule.class,
            basePropInterfaceMap, null);
    }  


    public ECEModuleImpl()
    {
        // Registers the module under ECEModule.URI, the same namespace URI that ECEModuleParser
        // reports and parses.
        super(ECEModule.class, ECEModule.URI);
    }


    public String getHomeSectionURI()
    {
        return mHomeSectionURI;
    }


    public void setHomeSectionURI(String pHomeSectionURI)
    {
        mHomeSectionURI = pHomeSectionURI;
    }


    public String getHomeSectionName()
    {
        return mHomeSectionName;
    }


    public void setHomeSectionName(String pHomeSectionName)
    {
        mHomeSectionName = pHomeSectionName;
    }


    public String getLastEditedBy()
    {
        return mLastEditedBy;
    }


    public void setLastEditedBy(String pLastEditedBy)
    {
        mLastEditedBy = pLastEditedBy;
    }


    public String getState()
    {
        return mState;
    }


    public void setState(String pState)
    {
        mState = pState;
    }


    public String getType()
    {
        return mType;
    }


    public void setType(String pType)
    {
        mType = pType;
    }

    
    public String getFileExtension() {
        return mFileExtension;
    }

    
    public void setFileExtension(String pFileExtension) {
        mFileExtension = pFileExtension;
    }


    public final Class getInterface() {
        return ECEModule.class;
    }


    /**
     * Copies every property listed in the static table from pOther onto this instance. The helper
     * is static and shared by all instances.
     */
    public final void copyFrom(Object pOther) {
        COPY_FROM_HELPER.copy(this, pOther);
    }


    public String getDuration()
    {
        return mDuration;
    }


    public void setDuration(String pDuration)
    {
        mDuration = pDuration;
    }
}
