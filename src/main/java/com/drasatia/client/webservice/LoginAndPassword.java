/*
 * An immutable pair of a login name and a password.
 */
package com.drasatia.client.webservice;

/**
 * A login name and its password.
 */
public final class LoginAndPassword
{
    /**
     * Either value may be null; ProxyAuthenticationStrategy sets credentials only when both are
     * present.
     */
    private final String mLogin;
    private final String mPassword;

    public LoginAndPassword(String pLogin, String pPassword)
    {
        mLogin = pLogin;
        mPassword = pPassword;
    }

    public String getLogin()
    {
        return mLogin;
    }

    public String getPassword()
    {
        return mPassword;
    }
}
