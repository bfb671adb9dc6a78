/*
 * Connects to a remote web service over HTTP through an httpcache4j HTTPCache built on an Apache
 * HttpClient, mapping the abstract client's login, get, post, put, delete, options and head
 * operations onto HTTPRequests. Each operation builds a request, passes it through
 * configureDefaultRequest to add the default locale, the stored challenge and sometimes a Basic
 * Authorization header, and then calls executeMethod. executeMethod runs the request through the
 * cache while counting bandwidth, records timings in named status sources, and turns error
 * statuses into exceptions. Bodies handed back to callers are wrapped by an InputStreamRegistry
 * keyed by request URI, and most paths that do not hand a body back consume the response. The
 * stored challenge is set only by doLogin, so requests made before login carry a null challenge
 * and no Authorization header.
 */
package com.drasatia.client.webservice;

import com.drasatia.client.webservice.bandwidth.BandwidthRequest;
import com.drasatia.client.webservice.bandwidth.BandwidthResponse;
import com.drasatia.client.webservice.bandwidth.DefaultLongHitCollector;
import com.drasatia.client.webservice.bandwidth.LongHitCollector;
import com.drasatia.client.webservice.exception.HandledHTTPException;
import com.drasatia.client.webservice.exception.SevereHTTPException;
import com.drasatia.common.io.ChainableIOException;
import com.drasatia.common.util.JSONMap;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.security.auth.login.FailedLoginException;

import neo.util.StatusSource;
import neo.util.stats.CompositeStatusSource;
import neo.util.stats.HitCollector;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.collections.map.CaseInsensitiveMap;
import org.apache.commons.io.input.ClosedInputStream;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.codehaus.httpcache4j.Challenge;
import org.codehaus.httpcache4j.HTTPException;
import org.codehaus.httpcache4j.HTTPHost;
import org.codehaus.httpcache4j.HTTPMethod;
import org.codehaus.httpcache4j.HTTPRequest;
import org.codehaus.httpcache4j.HTTPResponse;
import org.codehaus.httpcache4j.Header;
import org.codehaus.httpcache4j.Headers;
import org.codehaus.httpcache4j.MIMEType;
import org.codehaus.httpcache4j.Status;
import org.codehaus.httpcache4j.Tag;
import org.codehaus.httpcache4j.UsernamePasswordChallenge;
import org.codehaus.httpcache4j.auth.ChallengeProvider;
import org.codehaus.httpcache4j.auth.DefaultAuthenticator;
import org.codehaus.httpcache4j.auth.DefaultProxyAuthenticator;
import org.codehaus.httpcache4j.auth.ProxyConfiguration;
import org.codehaus.httpcache4j.cache.CacheStatistics;
import org.codehaus.httpcache4j.cache.CacheStorage;
import org.codehaus.httpcache4j.cache.HTTPCache;
import org.codehaus.httpcache4j.payload.InputStreamPayload;
import org.codehaus.httpcache4j.payload.Payload;
import org.codehaus.httpcache4j.resolver.HTTPClientResponseResolver;
import org.codehaus.httpcache4j.resolver.ResolverConfiguration;

/**
 * Interface to the webservice of an ECE installation.
 */
public class WebClient extends AbstractClient
{
    
    /**
     * Each lock token goes into its own header with this name in PUT and DELETE, so three locks
     * give three repeated headers.
     */
    private static final String DRASATIA_LOCK_HTTP_HEADER_NAME = "X-Drasatia-Locks";

    /**
     * collectPerformanceData reads this response header and records its value only when it parses
     * to a positive number.
     */
    private static final String ACTIVE_CONNECTIONS_HEADER = "X-ECE-Active-Connections";

    /**
     * Assigned as a side effect of instantiateAndConfigureCacheAndHttpClient; shutdown reads its
     * connection manager.
     */
    HttpClient mClient;

    /**
     * Every request goes through this cache, which holds the resolver and through it the
     * HttpClient; clearCache empties it.
     */
    private final HTTPCache mCache;

	private final ConnectionConfiguration mConnectionConfiguration;

	/**
	 * Wraps the body streams handed to callers, keyed by request URI, and is shut down together
	 * with the connection pool.
	 */
	private final InputStreamRegistry mInputStreamRegistry;

	/**
	 * Set by doLogin from the user name and password; configureDefaultRequest attaches it to every
	 * request and may also turn it into a Basic header.
	 */
	protected Challenge mDefaultChallenge;
	
	/**
	 * getStatusSource adds missing collectors on first use, so this map grows as new names are
	 * asked for; when the caller passes it in, the caller sees the same collectors.
	 */
	final CompositeStatusSource mStatusSource;
	
	public WebClient( final String pEndPointURL, final CacheStorage pCacheStorage, ConnectionConfiguration pConfiguration )
	{
		// With no callback, the proxy configuration gets no challenge provider.
		this( pEndPointURL, pCacheStorage, null, pConfiguration, new CompositeStatusSource() );
	}
	
	public WebClient( final String pEndPointURL, final CacheStorage pCacheStorage, AuthenticationCallback pCallback, ConnectionConfiguration pConfiguration )
	{
		this( pEndPointURL, pCacheStorage, pCallback, pConfiguration, new CompositeStatusSource() );
	}
	
	public WebClient( final String pEndPointURL, final CacheStorage pCacheStorage, AuthenticationCallback pCallback, ConnectionConfiguration pConfiguration, CompositeStatusSource pStatusSource )
	{
		super( pEndPointURL );
		mConnectionConfiguration = pConfiguration;
		mInputStreamRegistry = new InputStreamRegistry();
		mStatusSource = pStatusSource;

		// Must run after the fields above are set: building the HttpClient reads
		// mConnectionConfiguration and registers the "connection-time" collector in mStatusSource,
		// and it also assigns mClient.
		mCache = instantiateAndConfigureCacheAndHttpClient( pEndPointURL, pCacheStorage, pCallback );
        // The cache must already exist, because its statistics and storage are captured here and
        // published under the name "cache".
        mStatusSource.addStatusSource( "cache", new CacheStatusSource( mCache ) );
	}

    /**
     * Takes an already built cache and uses a default ConnectionConfiguration and a fresh status
     * source; it builds no HttpClient here and registers no cache status source.
     */
    WebClient(String pEndpointURL, HTTPCache pCache)
    {
        super( pEndpointURL );
        mCache = pCache;
        mConnectionConfiguration = new ConnectionConfiguration();
        mInputStreamRegistry = new InputStreamRegistry();
        mStatusSource = new CompositeStatusSource();
    }

    /**
     * Builds the HttpClient, finds the proxy for the endpoint, and wraps the client in a resolver
     * inside an HTTPCache over the given storage.
     */
    private HTTPCache instantiateAndConfigureCacheAndHttpClient(final String pEndPointURL, final CacheStorage pCacheStorage, AuthenticationCallback pCallback)
    {
        final URI endpointURI = URI.create( pEndPointURL );
        mClient = instantiateAndConfigureHttpClient( endpointURI );
        final Proxy proxy = ProxyUtils.getProxy( endpointURI );
        
        final ProxyConfiguration proxyConfiguration;
        if ( proxy != null )
        {
            // The cast expects the proxy address to be an InetSocketAddress, and the proxy host is
            // always described with the "http" scheme, whatever scheme the endpoint uses.
            InetSocketAddress address = ( InetSocketAddress ) proxy.address();
            proxyConfiguration = new ProxyConfiguration(
            		new HTTPHost( "http", address.getHostString(), address.getPort() ),
            		null,
                	pCallback == null ? null : new ChallengeProviderWrapper( pCallback, address ) );
        }
        else
        {
        	proxyConfiguration = new ProxyConfiguration();
        }

        final HTTPCache cache;
        // Only the exact property value "false" selects the plain resolver; any other value, or no
        // value, selects the chunked one.
        if ( "false".equals( System.getProperty( "com.drasatia.client.chunked" ) ) )
        {
        	cache = new HTTPCache( pCacheStorage, new HTTPClientResponseResolver( mClient, proxyConfiguration ) );
        }
        else
        {
        	cache = new HTTPCache( pCacheStorage, new ChunkedHTTPClientResponseResolver( mClient, proxyConfiguration ) );
        }
        
        return cache;
    }

    /**
     * Differs from the plain resolver only in its ResolverConfiguration, which uses the default
     * user agent, passes true as the flag argument, and uses a DefaultProxyAuthenticator over the
     * given proxy and a DefaultAuthenticator.
     */
    private static class ChunkedHTTPClientResponseResolver extends HTTPClientResponseResolver
	{
		public ChunkedHTTPClientResponseResolver( HttpClient pClient, ProxyConfiguration pProxy )
		{
			super( pClient, new ResolverConfiguration(ResolverConfiguration.DEFAULT_USER_AGENT, true, new DefaultProxyAuthenticator( pProxy ), new DefaultAuthenticator() ) );
		}
	}

	private HttpClient instantiateAndConfigureHttpClient( final URI pEndPointURI )
    {
        // The "connection-time" collector is looked up or created first and then handed to the
        // factory through a static setter, before the client is created.
        HttpClientFactory
            .setHitCollector( getHitCollector( "connection-time" ) );
        return HttpClientFactory.createDeprecatedHttpClient( pEndPointURI,
                                                        mConnectionConfiguration );
    }

    /**
     * Releases pooled connections and the registered streams; only a
     * PoolingClientConnectionManager is shut down, and any other manager is left as it is.
     */
    private void shutdown()
    {
        final ClientConnectionManager connManager = mClient
            .getConnectionManager();
        if ( connManager instanceof PoolingClientConnectionManager )
        {
            connManager.shutdown();
        }
        mInputStreamRegistry.shutdown();
    }

    @Override
    public void login( final String pUsername, final String pPassword )
            throws IOException
    {
        // An IOException or a SecurityException, such as the one executeMethod throws on a 401,
        // first shuts down the pool and the stream registry and is then rethrown unchanged.
        try
        {
            super.login( pUsername, pPassword );
        }
        catch ( final IOException e )
        {
            // Ok, we had problems when logging in so we'll to close
            // down the threading client as soon as possible and then
            // pass on the original exception.
            shutdown();
            throw e;
        }
        catch ( final SecurityException e )
        {
            shutdown();
            throw e;
        }

    }

    /**
     * Passes pForceRefresh on to the cache and wraps the outgoing request and the incoming
     * response so that sent and received bytes are counted. It then records the timing and maps
     * the status onto exceptions before returning the response.
     */
    protected HTTPResponse executeMethod( final HTTPRequest pRequest, final boolean pForceRefresh ) throws IOException
    {
        final URI requestURI = pRequest.getRequestURI();
        final long start = System.currentTimeMillis();

    	final HTTPResponse response;
        try
        {
			
        	// These collectors are looked up, or created, on every call, so they first appear in
        	// the status source after the first request.
        	LongHitCollector sendBandwidthCollector = getStatusSource( "send-bandwidth", LongHitCollector.class );
			LongHitCollector receiveBandwidthCollector = getStatusSource( "receive-bandwidth", LongHitCollector.class );
			
        	response = new BandwidthResponse( mCache.execute( new BandwidthRequest( pRequest, sendBandwidthCollector ).toHTTPRequest(), pForceRefresh ),
        			receiveBandwidthCollector ).toHTTPResponse();
        }
        catch ( final HTTPException e )
        {
            // A failed exchange still counts as a request, and its elapsed time is recorded as a
            // miss; only the cause of the HTTPException is carried into the IOException.
            collectPerformanceData( null, start );
            throw new ChainableIOException( e.getCause() );
        }
        
        collectPerformanceData( response, start );

        final Status status = response.getStatus();
        final String uri = requestURI.toString();

        // Statuses are checked in order: 401 gives a SecurityException wrapping
        // FailedLoginException, and 404 or 410 gives a FileNotFoundException naming the URI and
        // status. 405 on OPTIONS is not an error and is returned consumed. 407 gives a
        // SecurityException, any other 4xx a HandledHTTPException, and any 5xx a
        // SevereHTTPException.
        if ( status.getCode() == Status.UNAUTHORIZED.getCode() )
        {
            response.consume();
            throw new SecurityException( new FailedLoginException( "Unauthorized" ) );
        }
        if ( status.getCode() == Status.NOT_FOUND.getCode()
                || status.getCode() == Status.GONE.getCode() )
        {
            response.consume();
            throw new FileNotFoundException( uri + " " + response.getStatus() );
        }
        // A 405 answer to any method other than OPTIONS falls through to the client-error branch
        // below.
        if ( status.getCode() == Status.METHOD_NOT_ALLOWED.getCode()
                && pRequest.getMethod() == HTTPMethod.OPTIONS )
        {
            response.consume();
        }
        else if ( status.getCode() == Status.PROXY_AUTHENTICATION_REQUIRED
			        		.getCode() )
		{
			response.consume();
			throw new SecurityException(
					new FailedLoginException( "Proxy Unauthorized" ) );
		}
        else if ( status.isClientError() )
        {
			// When there is a body, it is read as plain text to rebuild the server's exception,
			// which becomes the cause; without a body the cause is null.
			if (response.hasPayload()) {
				Throwable cause = decodeThrowableFromPlainTextResponse(response);
				throw new HandledHTTPException(uri, status.getCode(), status.toString(), cause );
			}
			else {
				throw new HandledHTTPException(uri, status.getCode(), status.toString(), null );
			}
        }
        else if ( status.isServerError() )
        {
			if (response.hasPayload()) {
				Throwable cause = decodeThrowableFromPlainTextResponse(response);
				throw new SevereHTTPException(uri, status.getCode(), status.toString(), cause);
			}
			else {
				throw new SevereHTTPException(uri, status.getCode(), status.toString(), null);
			}
        }
        // Any status not handled above, including 2xx and 304, is returned with its body unread.
        return response;
    }
    
    /**
     * Returns the source registered under pName when it is an instance of pClass. Otherwise it
     * creates a DefaultLongHitCollector for LongHitCollector, or any other class through its
     * no-argument constructor, and registers the new one under pName.
     */
    @SuppressWarnings( "unchecked" )
    private <T extends StatusSource> T getStatusSource(String pName, Class<T> pClass)
    {
    	try
    	{
			StatusSource statusSource = mStatusSource.getStatusSources().get( pName );
			
			if ( pClass.isInstance( statusSource ) )
			{
				return pClass.cast( statusSource );
			}
			else
			{
				T newStatusSource = pClass == LongHitCollector.class ? pClass.cast( new DefaultLongHitCollector() ) : pClass.newInstance();
				mStatusSource.addStatusSource( pName, newStatusSource );
				return newStatusSource;
			}
    	}
    	catch (Exception e)
    	{
    		// Reflection failures, such as a class with no accessible no-argument constructor,
    		// surface as an unchecked RuntimeException.
    		throw new RuntimeException( e.getMessage(), e );
    	}
    }
    
    private HitCollector getHitCollector( String pName )
    {
    	return getStatusSource( pName, HitCollector.class );
    }
    
	private void collectPerformanceData( final HTTPResponse pResponse,
			long pStartTime )
	{
		// Example: started at 1000 ms and finished at 1250 ms gives 250, recorded as a hit on
		// "total-time" for a response and as a miss for a failure.
		final long totalTime = System.currentTimeMillis() - pStartTime;

        // A null response marks a failed exchange; a cached response is skipped entirely and is
        // not even counted in "requests".
        if ( pResponse == null )
        {
        	getStatusSource( "requests", LongHitCollector.class ).hit();
	        getHitCollector("total-time").miss( totalTime );
        }
        else if ( pResponse.isCached() )
        {
            // We are not interested in bothering about cached requests.
            return;
        }
        else
        {
        	getStatusSource( "requests", LongHitCollector.class ).hit();
	        getHitCollector("total-time").hit( totalTime );
        
            final String activeConnectionsHeader = pResponse.getHeaders()
	            .getFirstHeaderValue( ACTIVE_CONNECTIONS_HEADER );
	        final long activeConnections = NumberUtils
	            .toLong( activeConnectionsHeader,
	                     -1 );
	        // A header of "12" records 12; a missing or non-numeric header becomes -1, and "0" is
	        // skipped too, since only positive counts are recorded.
	        if ( activeConnections > 0 ) // -1 means failed conversion.
	        {
	        	getStatusSource( "server-active-collections", LongHitCollector.class )
	        		.hit( activeConnections );
	        }
        }
	}

	private Throwable decodeThrowableFromPlainTextResponse(HTTPResponse pResponse)
    {
		// Only payloads whose type includes text/plain go to ExceptionDecoder; the reader uses the
		// platform default charset. Any other type is consumed and gives a null cause.
		if (pResponse.getPayload().getMimeType() != null && pResponse.getPayload().getMimeType().includes(MIMEType.valueOf("text/plain"))) {
			InputStream stream = pResponse.getPayload().getInputStream();
			return new ExceptionDecoder().decode(new BufferedReader(new InputStreamReader(stream)));
		}
		else
		{
			//Consume the payload just in case
			pResponse.consume();
		}
		return null;
    }

	protected HTTPRequest configureDefaultRequest( final HTTPRequest pRequest )
			throws IOException
	{
		// Each request gets the default Locale as a preference and carries mDefaultChallenge,
		// which is null before login.
		HTTPRequest request = pRequest.preferences(
				pRequest.getPreferences().addLocale( Locale.getDefault() ) )
				.challenge( mDefaultChallenge );

		String endpointHost = getHost( getEndpointURI() );
		String requestHost = getHost( pRequest.getRequestURI() );

		if ( endpointHost != null && requestHost != null && endpointHost.equals( requestHost )
				&& pRequest.getRequestURI().getPort() == mEndPointURI.getPort() && mDefaultChallenge != null
				&& mDefaultChallenge instanceof UsernamePasswordChallenge)
		{
			UsernamePasswordChallenge challenge = (UsernamePasswordChallenge) mDefaultChallenge;
			// Example: identifier "u" and password "p" give "u:p", whose UTF-8 bytes encode to
			// "dTpw", so the header becomes "Basic dTpw".
			String basicString = String.format( "%s:%s", challenge.getIdentifier(), new String(challenge.getPassword()) );
			String authorization = String.format( "Basic %s", new String( Base64.encodeBase64( basicString.getBytes( "UTF-8" ) ) ) );
			request = request.addHeader( "Authorization", authorization );
		}
		return request;
	}

	private String getHost(URI uri)
	{
		return uri.getHost();
	}
	
    @Override
    protected InputStream doLogin( final String pUsername,
                                   final String pPassword ) throws IOException
    {
        // The challenge must be stored before configureDefaultRequest runs so that the login
        // request carries it; a 401 here comes back from executeMethod as a SecurityException that
        // login catches.
        mDefaultChallenge = getChallenge( pUsername, pPassword );
    	URI endpoint = URI.create( mEndPointURL );
        HTTPRequest request = new HTTPRequest( endpoint );
        request = configureDefaultRequest( request );

        final HTTPResponse response = executeMethod( request, false );
        // The endpoint's response body is returned through the registry, so the caller owns and
        // must read or close it.
        return mInputStreamRegistry
                .wrap( request.getRequestURI(),
                       response.getPayload().getInputStream() );
    }

    /**
     * Overridable factory; the default pairs the two strings as user name and password.
     */
    protected Challenge getChallenge( final String pIdentifier,
            final String pOther )
    {
    	return new UsernamePasswordChallenge( pIdentifier, pOther );
    }

    @Override
    protected AbstractClient.Response doGet( final ResourceHandle pHandle,
                                 final List<String> pContentTypes,
                                 final boolean pValidate )
                                                          throws IOException
    {
        HTTPRequest request = new HTTPRequest( pHandle.getURI() );
        request = configureDefaultRequest( request );

        // Add the accept headers.
        if ( pContentTypes != null && !pContentTypes.isEmpty() )
        {
            for ( final String contentType : pContentTypes )
            {
                if ( !StringUtils.isBlank( contentType ) )
                {
                    request = request.preferences( request.getPreferences()
                        				.addMIMEType( new MIMEType( contentType ) ) );
                }
                else
                {
                    request = request.preferences( request.getPreferences()
							.addMIMEType( MIMEType.ALL ) );
                }
            }
        }
        else
        {
            request = request.preferences( request.getPreferences().addMIMEType( MIMEType.ALL ) );
        }

        // pValidate forces a refresh, and so does an unconditional tag; any other tag instead adds
        // If-None-Match so that the server can answer 304.
        boolean force = pValidate;

        // An unconditional tag always forces a refresh
        if ( pHandle.isTagged() && pHandle.getTag().isUnconditional() )
        {
            force = true;
        }
        else if ( pHandle.isTagged() )
        {
            // If we have a tag, we can make the retrieve conditionally
        	request = request.conditionals( request.getConditionals().addIfNoneMatch( Tag.parse( pHandle.getTag().format() ) ) );
        }
        
        final HTTPResponse response = executeMethod( request,
                                                     force );
        // On 304 the original handle, with its old tag, is returned together with an already
        // closed stream and the response's Content-Type, which may be null.
        if ( pHandle.isTagged()
                && response.getStatus().getCode() == Status.NOT_MODIFIED
                    .getCode() )
        {
            final String mime = response.getHeaders().getFirstHeaderValue( "Content-Type" );
			return new AbstractClient.Response( pHandle, mime, ClosedInputStream.CLOSED_INPUT_STREAM );
        }

		// The new handle carries the response ETag and is read-only unless the Allow set lists
		// PUT.
		ResourceHandle handle = new ResourceHandle( pHandle.getURI(),
				new TagWrapper( response.getETag() ),
				isReadOnly( pHandle, response ) );

		if ( response.hasPayload() )
		{
			Payload payload = response.getPayload();
			final MIMEType responseType;
			try
			{
				// A type outside the accepted list throws a 406 HandledHTTPException; the unread
				// body is consumed first so that its connection is released.
				responseType = matchContentType( pHandle, pContentTypes, payload.getMimeType() );
			}
			catch ( HandledHTTPException e )
			{
				// The body is not read, so let its connection go
				response.consume();
				throw e;
			}
			return new AbstractClient.Response( handle, responseType.toString(),
					mInputStreamRegistry.wrap( request.getRequestURI(), payload.getInputStream() ) );
		}
		else
		{
	        // Without a body, the Content-Type header is still checked against the accepted types,
	        // and a mismatch throws here.
	        final String mime = response.getHeaders().getFirstHeaderValue( "Content-Type" );
			if ( mime != null )
	        {
	        	final MIMEType responseType = matchContentType( pHandle, pContentTypes, MIMEType.valueOf( mime ) );
				return new AbstractClient.Response( handle, responseType.toString(),
        						ClosedInputStream.CLOSED_INPUT_STREAM );
	        }
	        else
	        {
	            return new AbstractClient.Response( handle, null,
                        ClosedInputStream.CLOSED_INPUT_STREAM );
	        }
		}
    }

	private MIMEType matchContentType( final ResourceHandle pHandle,
			final List<String> pContentTypes, final MIMEType pContentType ) throws HandledHTTPException
	{
		// A missing content type is treated as application/octet-stream.
		final MIMEType responseType = pContentType != null ? pContentType : MIMEType.APPLICATION_OCTET_STREAM;
		// Matches when any accepted entry is blank or includes the response type. For example, an
		// accept list of ["application/json"] with a text/html response gives a 406
		// HandledHTTPException whose message names both. A null or empty list accepts any type.
		if ( pContentTypes != null && !pContentTypes.isEmpty() )
		{
			boolean match = false;
            for (final String acceptableType : pContentTypes)
            {
                if ( StringUtils.isBlank( acceptableType )
                        || new MIMEType( acceptableType ).includes( responseType ) )
                {
                  match = true;
                  break;
                }
            }
            
            if ( !match )
            {
            	throw new HandledHTTPException( pHandle.getURI().toString(),
            					Status.NOT_ACCEPTABLE.getCode(),
                                String.format("Not acceptable: Server sent: %s. Acceptable: %s",
                                        pContentType,
                                        pContentTypes),
                                null);
            }
            else
            {
            	return responseType;
            }
		}
		else
		{
			return responseType;
		}
	}

    Boolean isReadOnly( final ResourceHandle pHandle, final HTTPResponse pResponse )
            throws IOException
    {
        // A response whose Allow set does not list PUT marks the handle read-only.
        return !pResponse.getAllowedMethods().contains( HTTPMethod.PUT );
    }

    @Override
    protected AbstractClient.Response doPost( final ResourceHandle pHandle,
                                  final InputStream pInputStream,
                                  final Map<String, String> pHeaders )
                                                                      throws IOException
    {
        // Caller headers are copied in map iteration order; a Content-Type among them takes
        // precedence over guessing from the stream.
        Headers headers = new Headers();
        		
        if (pHeaders != null) {
        	for (final Map.Entry<String, String> header : pHeaders.entrySet()) {
				headers = headers.add( header.getKey(), header.getValue() );
			}
        }
        
        // guessContentTypeFromStream needs mark and reset, so the stream must support mark before
        // the type is worked out.
        final InputStream stream = wrapInputStream( pInputStream );
        final MIMEType mimeType = getContentTypeFromStream( headers, stream );
        HTTPRequest request = new HTTPRequest( pHandle.getURI(), HTTPMethod.POST );
        request = request.headers( headers );
        // Caller headers are applied first, and configureDefaultRequest then adds the locale, the
        // challenge and any Authorization header.
        request = configureDefaultRequest( request );
        request = request.payload( new InputStreamPayload( stream, mimeType ) );

        final HTTPResponse response = executeMethod( request, false );
        // A Location header, if present, gives the URI of the new handle; otherwise the posted URI
        // is kept.
        final Header location = response.getHeaders().getFirstHeader( "Location" );
        final URI newURI = location != null ? URI.create( location.getValue() )
							    		    : pHandle.getURI();
        final ResourceHandle handle = new ResourceHandle( newURI, 
						        			new TagWrapper( response.getETag() ) );

        if ( response.hasPayload() )
        {
            final Payload payload = response.getPayload();

            return new AbstractClient.Response( handle,
                                    payload.getMimeType().toString(),
                                    mInputStreamRegistry.wrap( request.getRequestURI(),
                                                               payload.getInputStream() ) );
        }
        else
        {
            // Without a body, both type and stream are null, unlike doGet, which returns a closed
            // stream.
            return new AbstractClient.Response( handle, null, null );
        }
    }

	private MIMEType getContentTypeFromStream(Headers pHeaders, InputStream pStream) throws IOException
	{
		// Guesses from the first bytes only when no Content-Type was given. A stream starting with
		// "<?xml" becomes "application/xml; charset=UTF-8", and an unrecognised one becomes
		// application/octet-stream.
		if ( !pHeaders.hasHeader( "Content-Type" ) )
		{
			String contentType = URLConnection.guessContentTypeFromStream( pStream );
			if ( "application/xml".equals( contentType ) )
			{
			    contentType = contentType + "; charset=UTF-8";
			}
			else if ( contentType == null )
            {
                contentType = "application/octet-stream";
            }
			return new MIMEType( contentType );
		}
		else
		{
	    	return new MIMEType( pHeaders.getFirstHeader( "Content-Type" ).getValue() );
		}
	}
	
	@Override
    protected ResourceHandle doPut( final ResourceHandle pHandle,
                                    final InputStream pInputStream,
                                    final List<String> pLocks,
                                    final Map<String, String> pHeaders ) throws IOException
    {
        // Lock tokens are added before the caller headers; a tagged handle makes the update
        // conditional through If-Match.
        final InputStream stream = wrapInputStream( pInputStream );
        
        Headers headers = new Headers();
        
        if (pLocks != null) {
        	for (final String lock : pLocks) {
				headers = headers.add( DRASATIA_LOCK_HTTP_HEADER_NAME, lock );
			}
		}
        if (pHeaders != null) {
        	for (final Map.Entry<String, String> header : pHeaders.entrySet()) {
				headers = headers.add( header.getKey(), header.getValue() );
			}
        }
        
        // Works from the combined headers, so a Content-Type supplied by the caller is used as
        // given.
        final MIMEType mimeType = getContentTypeFromStream( headers, stream );				// Be consistent with POST
        
        HTTPRequest request = new HTTPRequest( pHandle.getURI(), HTTPMethod.PUT );
        request = request.payload( new InputStreamPayload( stream, mimeType ) );
        
        if ( pHandle.isTagged() )
        {
        	request = request.conditionals( request.getConditionals().addIfMatch( Tag.parse( pHandle.getTag().format() ) ) );
        }

        request = request.headers( headers );
        request = configureDefaultRequest( request );

        final HTTPResponse response = executeMethod( request, false );

        final Header location = response.getHeaders().getFirstHeader( "Location" );
        final URI newURI = location != null ? URI.create( location.getValue() ) : pHandle.getURI();
		// The body is discarded so that the connection is released; the returned handle carries
		// the Location URI or the same URI, plus the new ETag.
		response.consume();
		return new ResourceHandle( newURI, new TagWrapper( response.getETag() ) );
    }

    protected InputStream wrapInputStream( final InputStream pInputStream )
    {
        // pInputStream must not be null; a stream that supports mark is returned unchanged, and
        // any other is buffered so that the type guess can reset it.
        return pInputStream.markSupported() ? pInputStream
                                           : new BufferedInputStream( pInputStream );
    }

    @Override
    protected ResourceHandle doDelete( final ResourceHandle pHandle, final List<String> pLocks ) throws IOException
    {
    	// Uses the same lock headers and If-Match handling as doPut.
    	Headers headers = new Headers();
    	
    	if (pLocks != null) {
        	for (final String lock : pLocks) {
        		headers = headers.add( DRASATIA_LOCK_HTTP_HEADER_NAME, lock );
        	}
    	}
        
    	HTTPRequest request = new HTTPRequest( pHandle.getURI(), HTTPMethod.DELETE );
        
    	if ( pHandle.isTagged() )
    	{
    		request = request.conditionals( request.getConditionals().addIfMatch( Tag.parse( pHandle.getTag().format() ) ) );
    	}
    	
        request = request.headers( headers );
        request = configureDefaultRequest( request );
        final HTTPResponse response = executeMethod( request, false );

        final Header location = response.getHeaders().getFirstHeader( "Location" );
        final URI newURI = location != null ? URI.create( location.getValue() ) : null;
        response.consume();
        // A handle comes back only when the server sends Location; otherwise the result is null.
        return newURI != null ? new ResourceHandle( newURI, new TagWrapper( response.getETag() ) ) : null;
    }

    @Override
    public Set<HTTPMethod> getSupportedMethods( ResourceHandle pHandle )
            throws IOException 
    {
        // A 405 answer to OPTIONS is not an error in executeMethod, so the allowed methods are
        // read from whatever came back after the body is consumed.
        HTTPRequest request = new HTTPRequest( pHandle.getURI(), HTTPMethod.OPTIONS );
        request = configureDefaultRequest( request );
        
        final HTTPResponse response = executeMethod( request, false );
        response.consume();
        return response.getAllowedMethods();
    }

    @Override
    @Deprecated
    public List<String> getSupportedMethods( final String pURI ) throws IOException
    {
        // Converts each method to its name, such as "GET", in the set's iteration order.
        List<String> convertedMethods = new ArrayList<String>();
        Set<HTTPMethod> methods = getSupportedMethods( new ResourceHandle( URI.create( pURI ) ) );
        for ( HTTPMethod method : methods )
        {
            convertedMethods.add( method.name() );
        }
        return convertedMethods;
    }

    @Override
    public Map<String, List<String>> head( ResourceHandle pResourceHandle ) throws IOException
    {
        // The HEAD response is consumed, and only its headers are returned.
        HTTPRequest request = new HTTPRequest( pResourceHandle.getURI(), HTTPMethod.HEAD );
        request = configureDefaultRequest( request );
        final HTTPResponse response = executeMethod( request, false );
        response.consume();
        return convertHeaders( response.getHeaders() );
    }

    /**
     * Converts the headers to a case-insensitive map from header name to
     * the list of its values.
     */
    private Map<String, List<String>> convertHeaders( Headers pHeaders )
    {
        // Repeated headers collect into one list in arrival order, so two Set-Cookie headers give
        // a list of two values under that name.
        Map<String, List<String>> headers = new CaseInsensitiveMap();
        for ( Header header : pHeaders )
        {
            String key = header.getName();
            if ( !headers.containsKey( key ) )
            {
                headers.put( key, new ArrayList<String>() );
            }
            List<String> values = headers.get( key );
            values.add( header.getValue() );
        }
        return headers;
    }

    @Override
    public void clearCache() throws IOException
    {
        // The HTTP cache is cleared before the superclass clears its own state.
        mCache.clear();
        super.clearCache();
    }

	@Override
	public Challenge getDefaultChallenge()
	{
		return mDefaultChallenge;
	}

	/**
	 * Provides proxy credentials by asking the callback, with "host:port" of the proxy as the
	 * context, for example "proxyhost:8080".
	 */
	private class ChallengeProviderWrapper implements ChallengeProvider
	{

		private final AuthenticationCallback mCallback;
		private final InetSocketAddress mProxyAddress;
		private final String mContext;

		public ChallengeProviderWrapper( AuthenticationCallback pCallback, InetSocketAddress pProxyAddress )
		{
			mCallback = Objects.requireNonNull( pCallback, "Callback is null" );
			mProxyAddress = Objects.requireNonNull( pProxyAddress, "Proxy address is null" );
			mContext = mProxyAddress.getHostString() + ":" + mProxyAddress.getPort();
		}

		@Override
		public Challenge getChallenge()
		{
			// Called whenever a proxy challenge is needed; the callback must return a non-null
			// LoginAndPassword, and a missing login or password yields no challenge.
			final LoginAndPassword lp = mCallback.provideLoginAndPassword( mContext );
			
			if ( lp.getLogin() != null && lp.getPassword() != null )
			{
				return new UsernamePasswordChallenge( lp.getLogin(), lp.getPassword() );
			}
			else
			{
				return null;
			}
		}
	}
	
	/**
	 * Reports cache size, hits, misses and hit ratio as "application/json" or "text/plain"; any
	 * other type throws IllegalArgumentException.
	 */
	private static class CacheStatusSource implements StatusSource
	{
		private static final String DESCRIPTION = "Cache statistics";
		private final CacheStatistics mCacheStatistics;
		private final CacheStorage mCacheStorage;

		public CacheStatusSource( HTTPCache pCache )
		{
			mCacheStatistics = Objects.requireNonNull( pCache, "HTTPCache is null" ).getStatistics();
			mCacheStorage = pCache.getStorage();
		}
		
		@Override
		public String getReport( String pType )
		{
			if ( "application/json".equals( pType ) )
			{
				return getReportAsJson();
			}
			else if ( "text/plain".equals( pType ) )
			{
				return getReportAsPlainText();
			}
			else
			{
				throw new IllegalArgumentException( String.format("Report format '%s' is unsupported", pType) );
			}
		}

		private String getReportAsJson()
		{
			JSONMap jsonMap = new JSONMap();
			
			jsonMap.put("description", DESCRIPTION);
			jsonMap.put("size", mCacheStorage.size() );
			jsonMap.put("hits", mCacheStatistics.getHits() );
			jsonMap.put("misses", mCacheStatistics.getMisses() );
			jsonMap.put("hitRatio", mCacheStatistics.getHitRatio() );
			
			return jsonMap.toString();
		}

		private String getReportAsPlainText()
		{
			StringBuilder result = new StringBuilder();
			result.append( DESCRIPTION ).append( ": " );

			result.append( "size: " ).append( mCacheStorage.size() ).append( ", " );
			// Hits and misses count since the last reset, while size is the storage's current
			// entry count.
			result.append( "Since last sample: " );
			result.append( "hits: " ).append( mCacheStatistics.getHits() ).append( ", " );
			result.append( "misses: " ).append( mCacheStatistics.getMisses() ).append( ", " );
			// Rounded to two decimals, so 0.8567 becomes 85.67, then 86, then 0.86.
			result.append( "hit ratio: " ).append( Math.round( mCacheStatistics.getHitRatio() * 100d ) / 100d );
			
			return result.toString();
		}

		@Override
		public void reset()
		{
			// Clears only the counters; cached entries stay in storage.
			mCacheStatistics.clear();
		}
	}
	
}
