package com.drasatia.client.webservice;

/**
 * Interface for being informed on credential events. 
 */
public interface AuthenticationCallback
{
    /**
     * Return credentials to be used in the case that the credential store didn't
     * provide us with a valid set of user name and password.
     *
     * @param pRealm the realm wherein credentials need to be entered.
     * @return username and password for the realm
     */
    LoginAndPassword provideLoginAndPassword(String pRealm);
    
    /**
     * Called when the credentials returned from 
     * {@link #provideLoginAndPassword(String) provideLoginAndPassword} does 
     * indeed work for the request currently under way.
     * 
     * @param pLoginAndPassword the login name and password used, or 
     * <code>null</code> if no credentials were used.
     */
    void reportWorking(LoginAndPassword pLoginAndPassword);

    /**
     * Called when the credentials {@link LoginAndPassword} passed to this 
     * callback object did not match the requirements of the request currently
     * under way.
     *
     * @param pLoginAndPassword the login and password used, or <code>null</code> 
     * if no credentials were used.
     */
    void reportNotWorking(LoginAndPassword pLoginAndPassword);
}
