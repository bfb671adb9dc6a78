/*
 * Answers proxy challenges with a login from an AuthenticationCallback and reports back whether it
 * worked. select asks the callback for the proxy "host:port", for example "proxyhost:3128". If
 * both parts are present, it stores them as credentials scoped to that proxy. It also keeps the
 * answer in the HTTP context, so that the later authSucceeded or authFailed call can report the
 * same object. select must therefore run before either report for the login to be found.
 */
package com.drasatia.client.webservice;

import java.util.Map;
import java.util.Queue;

import org.apache.commons.lang.Validate;
import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthOption;
import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.MalformedChallengeException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.protocol.HttpContext;

/**
 * Answers proxy challenges with the login and password the callback provides
 * for the proxy (named <code>host:port</code>), and reports to it whether
 * they worked.
 */
final class ProxyAuthenticationStrategy extends org.apache.http.impl.client.ProxyAuthenticationStrategy
{
    /**
     * The key is prefixed with the class name so it cannot clash with other attributes in the
     * context.
     */
    private static final String LOGIN_AND_PASSWORD = ProxyAuthenticationStrategy.class.getName() + ".login";

    private final AuthenticationCallback mCallback;

    ProxyAuthenticationStrategy(AuthenticationCallback pCallback)
    {
        Validate.notNull(pCallback, "callback may not be null");
        mCallback = pCallback;
    }

    @Override
    public Queue<AuthOption> select(Map<String, Header> pChallenges, HttpHost pProxy,
            HttpResponse pResponse, HttpContext pContext) throws MalformedChallengeException
    {
        LoginAndPassword login = mCallback.provideLoginAndPassword(pProxy.getHostName() + ":" + pProxy.getPort());
        CredentialsProvider credentials = HttpClientContext.adapt(pContext).getCredentialsProvider();
        // Without a full login or a credentials provider, nothing is set, and super.select works
        // with whatever credentials the provider already holds.
        if (login != null && login.getLogin() != null && login.getPassword() != null && credentials != null)
        {
            credentials.setCredentials(new AuthScope(pProxy),
                    new UsernamePasswordCredentials(login.getLogin(), login.getPassword()));
        }
        // The login is stored even when it is null, so the reports may pass null to the callback.
        pContext.setAttribute(LOGIN_AND_PASSWORD, login);
        return super.select(pChallenges, pProxy, pResponse, pContext);
    }

    @Override
    public void authSucceeded(HttpHost pProxy, AuthScheme pScheme, HttpContext pContext)
    {
        // The parent's auth cache handling runs before the callback hears of the outcome.
        super.authSucceeded(pProxy, pScheme, pContext);
        mCallback.reportWorking((LoginAndPassword) pContext.getAttribute(LOGIN_AND_PASSWORD));
    }

    @Override
    public void authFailed(HttpHost pProxy, AuthScheme pScheme, HttpContext pContext)
    {
        super.authFailed(pProxy, pScheme, pContext);
        mCallback.reportNotWorking((LoginAndPassword) pContext.getAttribute(LOGIN_AND_PASSWORD));
    }
}
