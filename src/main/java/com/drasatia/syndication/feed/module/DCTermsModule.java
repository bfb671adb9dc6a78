package com.drasatia.syndication.feed.module;

import com.sun.syndication.feed.CopyFrom;
import com.sun.syndication.feed.module.Module;

import java.util.Date;
import java.util.List;

/**
 * A Module interface for Rome that holds the Dublin Core terms
 * created and modified dates.
*/
public interface DCTermsModule
    extends Module, CopyFrom
{


    public static final String URI = "http://purl.org/dc/terms/";

   
    public void setCreatedDates(List<Date> pDates);
    public void setModifiedDates(List<Date> pDates);

    public List<Date> getCreatedDates();
    public List<Date> getModifiedDates();
      
    public Date getCreatedDate();
    public Date getModifiedDate();
   

}
