/*
 * Rome module interface for a content-engine namespace, identified by URI. It declares string
 * getters and setters for type, state, home section URI and name, last editor, file extension and
 * duration, and inherits copyFrom support from CopyFrom.
 */
package com.drasatia.syndication.feed.module;

import com.sun.syndication.feed.CopyFrom;
import com.sun.syndication.feed.module.Module;

public interface ECEModule
    extends Module, CopyFrom
{


    public static final String URI =
        "http://www.drasatia.com/2007/content-engine";


    public void setType(String pType);
    public void setState(String pState);
    public void setHomeSectionURI(String pHomeSectionURI);
    public void setHomeSectionName(String pHomeSectionName);
    public void setLastEditedBy(String pLastEditedBy);
    public void setFileExtension(String pFileExtension);
    public String getType();
    public String getState();
    public String getHomeSectionURI();
    public String getHomeSectionName();
    public String getLastEditedBy();
    public String getFileExtension();
    public String getDuration();
    public void setDuration(String pDuration);


}
