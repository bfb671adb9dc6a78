package com.drasatia.client.webservice.exception;

/**
 * A subclass of <code>Exception</code> that contains a class name that does
 * not relate to classes in the classpath. Useful when unmarshalling error
 * data.
*/
public class FakeException
    extends Exception
{


    private final String mClassName;


    public FakeException(
        String pClassName,
        String pMessage)
    {
        super(pMessage);
        mClassName = pClassName;
    }
    
    
    @Override
    public String toString()
    {
        return mClassName + ": " + getMessage();
    }


}
