/*
 * Static factory for Apache HttpClient instances. Every client it builds shares one
 * PreferredAddressHandler, takes its connect and socket timeouts from system properties, routes
 * through the JVM default ProxySelector and follows redirects only for GET and HEAD. The public
 * overloads all funnel into createHttpClient(CredentialsProvider, AuthenticationCallback), some
 * after turning a base URI plus username and password into credentials. createDeprecatedHttpClient
 * builds the same behaviour on the older DefaultHttpClient API, with pool limits from a
 * ConnectionConfiguration.
 */
package com.drasatia.client.webservice;

import java.net.ProxySelector;
import java.net.URI;

import neo.util.stats.HitCollector;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.ProtocolException;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.ClientConnectionOperator;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectStrategy;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.impl.conn.SystemDefaultRoutePlanner;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParamBean;
import org.apache.http.protocol.HttpContext;

public final class HttpClientFactory {

    /**
     * Read once at class load. A missing or non-numeric property gives 60000 ms, and anything
     * below 1000 is raised to 1000, so a value of 250 becomes 1000.
     */
    private static final int CONNECTION_TIMEOUT =
            Math.max( 1000, NumberUtils.toInt( System.getProperty( "com.drasatia.client.connection.timeout" ), 60000 ) );
    private static final int SOCKET_TIMEOUT =
            Math.max( 1000, NumberUtils.toInt( System.getProperty( "com.drasatia.client.socket.timeout" ), 60000 ) );

    /**
     * A single instance shared by all clients, so setHitCollector applies to the handler behind
     * every client this factory makes.
     */
    private static final PreferredAddressHandler sPreferredAddressHandler =
            new PreferredAddressHandler();

    private HttpClientFactory() {
    }

    public static void setHitCollector( HitCollector pHitCollector ) {
        sPreferredAddressHandler.setHitCollector( pHitCollector );
    }

    /**
     * Each overload passes null for what it omits, and a null provider or callback leaves that
     * builder setting untouched.
     */
    public static HttpClient createHttpClient() {
        return createHttpClient( null, null );
    }

    public static HttpClient createHttpClient( CredentialsProvider pCredentialsProvider ) {
        return createHttpClient( pCredentialsProvider, null );
    }

    public static HttpClient createHttpClient( AuthenticationCallback pProxyAuthCallback ) {
        return createHttpClient( null, pProxyAuthCallback );
    }

    public static HttpClient createHttpClient( URI pBaseURI, String pUserName, String pPassword ) {
        return createHttpClient( pBaseURI, pUserName, pPassword, null );
    }

    public static HttpClient createHttpClient( URI pBaseURI,
                                               String pUserName,
                                               String pPassword,
                                               AuthenticationCallback pProxyAuthCallback ) {
        CredentialsProvider credentialsProvider = null;
        // Credentials are registered only for an absolute URI with a non-blank user and password;
        // otherwise the client gets no default credentials provider.
        if ( ( pBaseURI != null ) && ( pBaseURI.isAbsolute() ) && ( StringUtils.isNotBlank( pUserName ) ) &&
                ( StringUtils.isNotBlank( pPassword ) ) ) {
            credentialsProvider = new BasicCredentialsProvider();
            // The scope is the base URI's host and port. A URI without an explicit port yields -1,
            // which AuthScope treats as any port.
            credentialsProvider.setCredentials(
                    new AuthScope( pBaseURI.getHost(), pBaseURI.getPort(), AuthScope.ANY_REALM, AuthScope.ANY_SCHEME ),
                    new UsernamePasswordCredentials( pUserName, pPassword ) );

        }
        return createHttpClient( credentialsProvider, pProxyAuthCallback );
    }

    public static HttpClient createHttpClient( CredentialsProvider pCredentialsProvider,
                                               AuthenticationCallback pProxyAuthCallback ) {

        HttpClientBuilder clientBuilder = HttpClientBuilder.create();
        clientBuilder.setConnectionManager( new PreferredAddressConnectionManager( sPreferredAddressHandler ) );

        RequestConfig.Builder requestConfig = RequestConfig.custom();
        requestConfig.setConnectTimeout( CONNECTION_TIMEOUT );
        requestConfig.setSocketTimeout( SOCKET_TIMEOUT );
        clientBuilder.setDefaultRequestConfig( requestConfig.build() );

        clientBuilder.setRoutePlanner( new SystemDefaultRoutePlanner( ProxySelector.getDefault() ) );

        // Proxy authentication is customised only when a callback is given; otherwise the
        // builder's default strategy applies.
        if ( pProxyAuthCallback != null ) {
            clientBuilder.setProxyAuthenticationStrategy( new ProxyAuthenticationStrategy( pProxyAuthCallback ) );
        }
        if ( pCredentialsProvider != null ) {
            clientBuilder.setDefaultCredentialsProvider( pCredentialsProvider );
        }
        clientBuilder.setRedirectStrategy( new CustomRedirectStrategy() );
        return clientBuilder.build();
    }

    @Deprecated
    public static HttpClient createDeprecatedHttpClient( URI pBaseURI, ConnectionConfiguration pConfiguration ) {

        // define connection manager to use the preferred address
        PoolingClientConnectionManager connectionManager = new PoolingClientConnectionManager() {
            // Overriding the operator factory makes every pooled connection open through the
            // shared preferred-address handler.
            protected ClientConnectionOperator createConnectionOperator(
                    SchemeRegistry pRegistry) {
                return new PreferredAddressConnectionOperator( pRegistry, sPreferredAddressHandler );
            }
        };
        connectionManager.setMaxTotal( pConfiguration.getMaxTotalConnections() );
        // pBaseURI must be non-null with a host, since its route gets the per-host cap while every
        // other route falls back to the default cap.
        connectionManager.setMaxPerRoute( createRoute( pBaseURI ), pConfiguration.getMaxHostConnections() );
        connectionManager.setDefaultMaxPerRoute( pConfiguration.getDefaultMaxHostConnections() );

        HttpParams params = new BasicHttpParams();
        HttpProtocolParamBean paramsBean = new HttpProtocolParamBean( params );
        paramsBean.setVersion( HttpVersion.HTTP_1_1 );
        paramsBean.setContentCharset( "UTF-8" );
        // Header elements are encoded as ISO-8859-1, while entity content defaults to UTF-8.
        paramsBean.setHttpElementCharset( "ISO-8859-1" );

        HttpConnectionParams.setConnectionTimeout( params, CONNECTION_TIMEOUT );
        HttpConnectionParams.setSoTimeout( params, SOCKET_TIMEOUT );

        DefaultHttpClient client = new DefaultHttpClient( connectionManager, params ) {
            // Resolves proxies per request from the JVM default ProxySelector, as the builder path
            // does.
            protected HttpRoutePlanner createHttpRoutePlanner() {
                return new ProxySelectorRoutePlanner( getConnectionManager().getSchemeRegistry(),
                                                      ProxySelector.getDefault());
            }
        };
        // Applies the same GET/HEAD-only redirect rule as the builder-based clients.
        client.setRedirectStrategy( new CustomRedirectStrategy() );
        return client;        
    }

    private static HttpRoute createRoute( URI pURI ) {
        return new HttpRoute( new HttpHost(
                pURI.getHost(), determinePort( pURI ), pURI.getScheme() ) );
    }

    private static int determinePort( URI pURI ) {
        int port = pURI.getPort();
        // A URI without an explicit port gets 80 for http and 443 for https, so an https URI with
        // no port yields 443; other schemes keep -1. The scheme match is case-sensitive.
        if ( port== -1 ) {
            if ( "http".equals( pURI.getScheme() ) ) return 80;
            else if ( "https".equals( pURI.getScheme() ) ) return 443;
        }
        return port;
    }

    private static class CustomRedirectStrategy extends DefaultRedirectStrategy {

        @Override
        public boolean isRedirected( HttpRequest pRequest,
                                     HttpResponse pResponse,
                                     HttpContext pContext )
                throws ProtocolException {
            // Other methods, such as POST, never follow a redirect, and the redirect response
            // itself is returned to the caller.
            final String method = pRequest.getRequestLine().getMethod();
            // only GET and HEAD requests follow redirects
            return ( "GET".equals( method ) || "HEAD".equals( method ) ) && super.isRedirected( pRequest, pResponse, pContext );
        }
    }
}
