/*
 * Sends one request described by the app's transfer objects through an Apache HttpClient built at
 * construction with a redirect policy, proxy setup and optional browser-like header behaviour, and
 * reports the outcome through a promise that is already settled when returned. send maps the
 * method name to an Apache request, builds a text, multipart or URL-encoded body, adds default and
 * user headers, executes synchronously, reads the whole response body (unzipping gzip), and wraps
 * status, headers, body and timings in a result that is handed to the DAO when one is present. The
 * per-instance cookie store and cookie spec are used only to choose cookie headers for a request.
 * Proxy setup also replaces the JVM-wide default Authenticator.
 */
package com.obletix.client.http.client;

import static org.apache.http.HttpHeaders.ACCEPT;
import static org.apache.http.HttpHeaders.ACCEPT_ENCODING;
import static org.apache.http.HttpHeaders.ACCEPT_LANGUAGE;
import static org.apache.http.HttpHeaders.HOST;
import static org.apache.http.HttpHeaders.USER_AGENT;

import com.obletix.client.async.Deferred;
import com.obletix.client.async.Promise;
import com.obletix.client.async.impl.DeferredImpl;
import com.obletix.client.dao.RepositoryDaoMaven;
import com.obletix.client.html.form.FormItemTo;
import com.obletix.client.html.form.FormItemType;
import com.obletix.client.html.form.FormTo;
import com.obletix.client.http.ByteBackedBlob;
import com.obletix.client.net.MessageHeaderTo;
import com.obletix.client.net.http.HeaderUtils;
import com.obletix.client.net.http.HttpClient;
import com.obletix.client.net.http.HttpClientResultTo;
import com.obletix.client.net.http.impl.HttpClientResultToImpl;
import com.obletix.client.net.http.request.HttpMethodDefinition;
import com.obletix.client.net.http.request.HttpRequestTo;
import com.obletix.client.net.http.response.HttpResponseTo;
import com.obletix.client.net.http.response.HttpStatusTo;
import com.obletix.client.net.http.response.impl.HttpResponseToImpl;
import com.obletix.client.net.http.response.impl.HttpStatusToImpl;
import com.obletix.client.net.request.RequestBodyTo;
import com.obletix.client.net.request.RequestBodyType;
import com.obletix.client.net.request.RequestHeaderTo;
import com.obletix.client.net.request.impl.RequestHeaderToImpl;
import com.obletix.client.net.response.impl.ResponseBodyToImpl;
import com.obletix.client.net.uri.UriUtils;
import com.obletix.client.utils.Objects;
import com.obletix.client.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ProtocolException;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpTrace;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.protocol.RequestClientConnControl;
import org.apache.http.client.protocol.RequestExpectContinue;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.impl.client.ProxyAuthenticationStrategy;
import org.apache.http.impl.cookie.DefaultCookieSpec;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpProcessorBuilder;
import org.apache.http.protocol.RequestContent;
import org.apache.http.protocol.RequestTargetHost;
import org.apache.http.util.EntityUtils;

public class ApacheHttpClient implements HttpClient {

    /**
     * Sent as User-Agent only when XHR emulation is on and the request carries no User-Agent
     * header of its own.
     */
    final static String DEFAULT_USER_AGENT = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/46.0.2490.71 Safari/537.36";
    /**
     * Milliseconds, used for the connection-request, connect and socket timeouts of every request.
     */
    final static int DEFAULT_HTTP_TIMEOUT = 60000;
    final static boolean DEFAULT_XHR_EMULATION = true;

    /**
     * Alphabet for generated multipart boundaries: 64 characters, all valid in a boundary token.
     */
    private static final char[] MULTIPART_CHARS =
            "-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    /**
     * May be null; when set, each successful result is persisted through it before the promise
     * resolves.
     */
    private final RepositoryDaoMaven dao;
    /**
     * Cookies here are matched against the request URI by cookieSpec when XHR emulation adds
     * cookie headers.
     */
    private final BasicCookieStore basicCookieStore = new BasicCookieStore();
    private final DefaultCookieSpec cookieSpec = new DefaultCookieSpec();

    /**
     * When true, requests get browser-like default headers and cookies and the Apache client keeps
     * its default interceptors and content compression; when false a reduced interceptor chain is
     * used.
     */
    private final boolean isEmulatingXhr;

    /**
     * Built once in the constructor, so its redirect and proxy settings apply to every send.
     */
    private final org.apache.http.client.HttpClient httpClient;
    private final int httpClientTimeoutInMs;

    /**
     * Strategy applied to the client builder at construction: NONE turns redirect following off,
     * while ALL follows a redirect for any method.
     */
    public enum FollowRedirects {
        NONE {
            @Override
            void apply(HttpClientBuilder httpClientBuilder) {
                httpClientBuilder.disableRedirectHandling();
            }
        },
        ALL {
            @Override
            void apply(HttpClientBuilder httpClientBuilder) {
                // LaxRedirectStrategy is extended so that every method counts as redirectable, not
                // only its own lax set.
                httpClientBuilder.setRedirectStrategy(new LaxRedirectStrategy() {
                    @Override
                    protected boolean isRedirectable(final String method) {
                        return true;
                    }

                    @Override
                    public HttpUriRequest getRedirect(
                            final HttpRequest request,
                            final HttpResponse response,
                            final HttpContext context) throws ProtocolException {
                        // HEAD and GET are re-issued as the same method; any other method is
                        // copied with its headers and body onto the new URI, so a redirected POST
                        // stays a POST instead of turning into GET.
                        final URI uri = getLocationURI(request, response, context);
                        final String method = request.getRequestLine().getMethod();
                        if (method.equalsIgnoreCase(HttpHead.METHOD_NAME)) {
                            return new HttpHead(uri);
                        } else if (method.equalsIgnoreCase(HttpGet.METHOD_NAME)) {
                            return new HttpGet(uri);
                        } else {
                            return RequestBuilder.copy(request).setUri(uri).build();
                        }
                    }
                });
            }
        };

        abstract void apply(HttpClientBuilder httpClientBuilder);
    }

    // *****************************
    // Public
    // *****************************

    public ApacheHttpClient(RepositoryDaoMaven dao) {
        // Defaults: 60-second timeouts, XHR emulation on, no redirect following and no proxy.
        this(dao, DEFAULT_HTTP_TIMEOUT, DEFAULT_XHR_EMULATION, FollowRedirects.NONE, ProxySettings.noProxySettings());
    }

    public ApacheHttpClient(RepositoryDaoMaven dao,
                            int httpClientTimeoutInMs,
                            boolean isEmulatingXhr,
                            FollowRedirects followRedirects,
                            final ProxySettings proxySettings) {
        // Null proxy settings are refused up front; the no-proxy value has to be passed instead.
        Objects.checkNotNull(proxySettings, "Proxy settings can't be null, use ProxySettings#noProxySettings instead.");

        this.dao = dao;
        this.isEmulatingXhr = isEmulatingXhr;
        this.httpClientTimeoutInMs = httpClientTimeoutInMs;

        final HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();
        // Redirects and proxy are configured on the builder before it may get a custom processor
        // and is built.
        followRedirects.apply(httpClientBuilder);
        configureProxy(proxySettings, httpClientBuilder);

        // The replacement chain keeps only content-length, target-host, connection-control and
        // Expect-Continue handling, so the client adds no cookies or user agent by itself; with
        // compression disabled it neither asks for nor decodes compressed responses.
        if (!isEmulatingXhr) {
            final HttpProcessorBuilder httpProcessorBuilder = HttpProcessorBuilder.create();
            // same as the default chain, minus some interceptors
            httpProcessorBuilder.addAll(
                    new RequestContent(),
                    new RequestTargetHost(),
                    new RequestClientConnControl(),
                    new RequestExpectContinue());

            httpClientBuilder.disableContentCompression().setHttpProcessor(httpProcessorBuilder.build());
        }
        this.httpClient = httpClientBuilder.build();
    }


    /**
     * System proxy properties take precedence over an explicit host; with neither flag set, the
     * builder gets no proxy.
     */
    private void configureProxy(final ProxySettings proxySettings, final HttpClientBuilder httpClientBuilder) {
        if (proxySettings.isSystemProxySettings) {
            httpClientBuilder.useSystemProperties();
        } else if (proxySettings.hasProxy) {
            // The scheme string comes from the protocol enum name, HTTP or HTTPS.
            final HttpHost proxy = new HttpHost(proxySettings.host, proxySettings.port, proxySettings.httpProtocol.name());
            httpClientBuilder.setProxy(proxy);

            // Credentials are registered only for the proxy's host and port, and proxy challenges
            // are answered through ProxyAuthenticationStrategy.
            if (!Objects.isNullOrEmpty(proxySettings.userName)) {
                final CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
                credentialsProvider.setCredentials(
                        new AuthScope(proxySettings.host, proxySettings.port),
                        new UsernamePasswordCredentials(proxySettings.userName, proxySettings.password));

                httpClientBuilder
                        .setProxyAuthenticationStrategy(new ProxyAuthenticationStrategy())
                        .setDefaultCredentialsProvider(credentialsProvider);

            }
        }

        // Configure the system wide HTTP authenticator to handle proxy username/password
        Authenticator.setDefault(new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                // Each construction replaces the JVM default, so the most recently built client
                // decides; it answers only proxy challenges whose host (compared
                // case-insensitively) and port match these settings and returns null otherwise, so
                // no credentials go anywhere else.
                if (getRequestorType() == RequestorType.PROXY
                        && getRequestingHost().toLowerCase().equals(proxySettings.host.toLowerCase())
                        && getRequestingPort() == proxySettings.port) {
                    return new PasswordAuthentication(
                            proxySettings.userName,
                            proxySettings.password.toCharArray());
                } else {
                    return null;
                }
            }
        });
    }

    /**
     * send finishes its work before returning, and neither querying pending state nor aborting is
     * supported: both of these calls throw.
     */
    @Override
    public boolean isPending() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public boolean abort() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public Promise<HttpClientResultTo> send(HttpRequestTo request) {
        // Settled on every path before return: resolved with the result, or rejected with any
        // Throwable, including URI, body, I/O and DAO errors.
        Deferred deferred = new DeferredImpl();
        try {
            // The same printed string is used for the Apache request, for the URI passed to header
            // building and as the URI recorded in the result.
            final String uriAsString = UriUtils.printUri(request.getUri(), UriUtils.SchemePrintOption.PRINT_SCHEME_DEFAULT);
            final HttpMethodDefinition method = request.getMethod();

            // Create and fill Apache Request
            HttpRequestBase rawHttpRequest = getApacheMethod(method.getName(), uriAsString);

            // One timeout value covers waiting for a pooled connection, connecting, and each
            // socket read.
            rawHttpRequest.setConfig(RequestConfig.custom()
                    .setConnectionRequestTimeout(httpClientTimeoutInMs)
                    .setConnectTimeout(httpClientTimeoutInMs)
                    .setSocketTimeout(httpClientTimeoutInMs).build());

            // Stays null unless a multipart body is built; ensureHeaders then uses it to put a
            // boundary on the Content-Type header.
            String boundary = null;
            // Only methods that can carry an entity get a body, so any body is ignored for GET,
            // HEAD, DELETE, OPTIONS and TRACE.
            if (rawHttpRequest instanceof HttpEntityEnclosingRequestBase) {
                final HttpEntityEnclosingRequestBase entityRequest = (HttpEntityEnclosingRequestBase) rawHttpRequest;
                // Null when the headers give no content type; it decides below between a multipart
                // and a URL-encoded form body.
                String contentType = HeaderUtils.getContentTypeValueWithoutParameters(HeaderUtils.toMessageHeaderTo(request.getHeaders())).orElse(null);

                final RequestBodyTo body = request.getBody();
                if (body != null) {
                    final RequestBodyType bodyType = body.getBodyType();
                    HttpEntity entity = null;
                    switch (bodyType) {

                        case Text:
                            final String textBody = body.getTextBody();
                            // A blank or null text body is sent as an empty UTF-8 entity rather
                            // than left out.
                            entity = new StringEntity(StringUtils.isBlank(textBody) ? "" : textBody, StandardCharsets.UTF_8);
                            entityRequest.setEntity(entity);
                            break;
                        case Form:
                            final FormTo formBody = body.getFormBody();
                            final List<FormItemTo> items = formBody.getItems();
                            // A form body becomes multipart only when the content type starts with
                            // "multipart"; otherwise, including when no content type is set, it is
                            // URL-encoded.
                            if (contentType != null && contentType.startsWith("multipart")) {

                                if (contentType.startsWith("multipart")) {
                                    final MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
                                    entityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
                                    // A boundary found in the content type is reused if present,
                                    // otherwise a random one is generated; the same value later
                                    // goes into the Content-Type header so body and header agree.
                                    boundary = getOrCreateBoundary(contentType);
                                    entityBuilder.setBoundary(boundary);
                                    for (final FormItemTo item : items) {
                                        // Disabled items are left out of the body entirely.
                                        if (!item.isEnabled()) {
                                            // skip entry
                                            continue;
                                        }

                                        if (item.getType() == FormItemType.Text) {
                                            entityBuilder.addTextBody(item.getName(), item.getValue());
                                        } else if (item.getType() == FormItemType.File) {
                                            // File items must hold a ByteBackedBlob, or the cast
                                            // throws and the promise is rejected; a missing blob
                                            // becomes an empty binary part.
                                            ByteBackedBlob byteBackedBlob = (ByteBackedBlob) item.getBlobValue();
                                            entityBuilder.addBinaryBody(
                                                    item.getName(),
                                                    byteBackedBlob != null ? byteBackedBlob.getData() : new byte[0]);
                                        }
                                    }
                                    entity = entityBuilder.build();
                                    entityRequest.setEntity(entity);
                                }

                            } else {

                                // UrlEncodedFormEntity built from a list alone encodes with
                                // ISO-8859-1; disabled items are again skipped.
                                final List<NameValuePair> pairs = new ArrayList<>();
                                for (final FormItemTo item : items) {
                                    if (!item.isEnabled()) {
                                        // skip entry
                                        continue;
                                    }
                                    pairs.add(new BasicNameValuePair(item.getName(), item.getValue()));
                                }

                                entityRequest.setEntity(new UrlEncodedFormEntity(pairs));
                            }
                            break;
                        // Other body types attach no entity.
                        default:
                            break;
                    }
                }
            }
            // Headers are added only after the body is built, so a boundary created for multipart
            // can be placed into the Content-Type.
            ensureHeaders(new URI(uriAsString), request, rawHttpRequest, boundary);

            // The timestamps bracket only execute, which returns once status and headers arrive,
            // so reading the body below is not counted.
            Date beginDate = new Date();
            // Blocks for the whole exchange; any redirects allowed by FollowRedirects are followed
            // inside this call.
            HttpResponse rawResponse = httpClient.execute(rawHttpRequest);
            Date endDate = new Date();

            final HttpResponseTo responseTo = new HttpResponseToImpl();
            final HttpEntity entity = rawResponse.getEntity();

            final StatusLine statusLine = rawResponse.getStatusLine();
            final HttpStatusTo httpStatusTo = new HttpStatusToImpl();
            httpStatusTo.setCode(statusLine.getStatusCode());
            httpStatusTo.setMessage(statusLine.getReasonPhrase());
            responseTo.setStatus(httpStatusTo);

            final ResponseBodyToImpl responseBody = new ResponseBodyToImpl();
            if (entity != null) {
                InputStream content = entity.getContent();
                // Only the first Content-Encoding header is checked, and only an exact "gzip"
                // value is unzipped.
                final Header encodingHeader = rawResponse.getFirstHeader("Content-Encoding");
                if (encodingHeader != null) {
                    if ("gzip".equals(encodingHeader.getValue())) {
                        // The gzip stream wraps the raw content, so the stored blob holds
                        // decompressed bytes.
                        content = new GZIPInputStream(content);
                    }
                }
                // The whole body is buffered in memory and stored together with the entity's
                // Content-Type value, or null when the entity has none.
                try (final ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                    Header contentType = entity.getContentType();
                    final String type = contentType != null ? contentType.getValue() : null;
                    IOUtils.copy(content, baos);
                    responseBody.setBlob(new ByteBackedBlob(baos.toByteArray(), type));
                }
            }

            // Releases the underlying connection after the body was copied; a null entity is
            // accepted.
            EntityUtils.consume(entity);
            responseTo.setBody(responseBody);
            // Response headers keep their order and duplicates, each copied as a name-value pair.
            responseTo.setHeaders(adapt(Arrays.asList(rawResponse.getAllHeaders())));

            HttpClientResultToImpl responseWrapper = new HttpClientResultToImpl();
            responseWrapper.setRequest(request);
            responseWrapper.setRequestSend(beginDate);
            responseWrapper.setResponseReceived(endDate);
            responseWrapper.setResponse(responseTo);
            responseWrapper.setUri(uriAsString);

            // Reports the headers placed on the Apache request object by ensureHeaders.
            responseWrapper.setRequestHeaders(adapt(Arrays.asList(rawHttpRequest.getAllHeaders())));

            // Persisting happens before resolution, so a DAO failure rejects the promise instead
            // of resolving it.
            if (dao != null) {
                dao.persistResult(responseWrapper);
            }
            deferred.resolve(responseWrapper);
        } catch (Throwable e) {
            // Catching Throwable turns errors as well as exceptions into rejections, so send
            // itself does not throw.
            deferred.reject(e);
        }
        // This promise is here only to be able to use a promise callback system but, when the method is executed
        // the promise will be done and all operations registered on its callback will be immediately called
        return deferred.promise();
    }

    /**
     * Method names match case-insensitively; an unknown name such as "PROPFIND" gets an
     * entity-enclosing request that sends the upper-cased name and can carry a body.
     */
    private HttpRequestBase getApacheMethod(String methodName, final String uri) {
        HttpRequestBase rawRequest;
        final String caseSafeMethodName = methodName.toUpperCase();
        switch (caseSafeMethodName) {
            case "GET":
                rawRequest = new HttpGet(uri);
                break;
            case "POST":
                rawRequest = new HttpPost(uri);
                break;
            case "PUT":
                rawRequest = new HttpPut(uri);
                break;
            case "PATCH":
                rawRequest = new HttpPatch(uri);
                break;
            case "DELETE":
                rawRequest = new HttpDelete(uri);
                break;
            case "OPTIONS":
                rawRequest = new HttpOptions(uri);
                break;
            case "HEAD":
                rawRequest = new HttpHead(uri);
                break;
            case "TRACE":
                rawRequest = new HttpTrace(uri);
                break;
            default:
                rawRequest = new HttpEntityEnclosingRequestBase() {

                    @Override
                    public String getMethod() {
                        return caseSafeMethodName;
                    }

                    @Override
                    public URI getURI() {
                        try {
                            return new URI(uri);
                        } catch (URISyntaxException e) {
                            throw new RuntimeException(e);
                        }
                    }

                };
                break;
        }
        return rawRequest;
    }

    /**
     * Scans each ';'-separated segment for "boundary=" and strips that key, e.g.
     * "multipart/form-data;boundary=abc" yields "abc"; with no such segment a fresh random
     * boundary is returned.
     */
    private String getOrCreateBoundary(String contentType) {
        final String[] split = contentType.split(";");
        for (final String s : split) {
            if (s.contains("boundary=")) {
                return s.replace("boundary=", "");
            }
        }
        return generateBoundary();
    }

    /**
     * Turns each Apache header into a RequestHeaderTo, for request and response headers alike,
     * keeping their order.
     */
    private List<MessageHeaderTo> adapt(List<Header> headers) {
        List<MessageHeaderTo> returnValue = new ArrayList<>();
        for (Header header : headers) {
            RequestHeaderTo requestHeaderTo = new RequestHeaderToImpl();
            requestHeaderTo.setName(header.getName());
            requestHeaderTo.setValue(header.getValue());
            returnValue.add(requestHeaderTo);
        }
        return returnValue;
    }

    /**
     * Under XHR emulation, Accept, Accept-Encoding, Accept-Language, User-Agent and matching
     * cookie headers are added only when the user's headers lack them; Host is added the same way
     * in every mode; then each enabled user header is appended after these defaults.
     */
    private void ensureHeaders(URI uri, HttpRequestTo request, HttpRequestBase rawHttpRequest, String boundary) {
        // A null header list is treated as empty here.
        final List<RequestHeaderTo> headers = request.getHeaders() != null ? request.getHeaders() : Collections.emptyList();
        if (isEmulatingXhr) {
            if (!HeaderUtils.hasHeader(headers, ACCEPT, true)) {
                rawHttpRequest.addHeader(ACCEPT, "*/*");
            }
            if (!HeaderUtils.hasHeader(headers, ACCEPT_ENCODING, true)) {
                rawHttpRequest.addHeader(ACCEPT_ENCODING, "gzip");
            }
            if (!HeaderUtils.hasHeader(headers, ACCEPT_LANGUAGE, true)) {
                rawHttpRequest.addHeader(ACCEPT_LANGUAGE, "en,en-US;q=0.8");
            }
            if (!HeaderUtils.hasHeader(headers, USER_AGENT, true)) {
                rawHttpRequest.addHeader(USER_AGENT, DEFAULT_USER_AGENT);
            }
            // Cookie headers are skipped by name when the user already supplied one, so a user
            // Cookie header replaces all matching stored cookies.
            final List<Header> cookieHeaders = getCookieHeaders(uri);
            for (Header cookieHeader : cookieHeaders) {
                if (!HeaderUtils.hasHeader(headers, cookieHeader.getName(), true)) {
                    rawHttpRequest.addHeader(cookieHeader);
                }
            }
        }
        if (!HeaderUtils.hasHeader(request.getHeaders(), HOST, true)) {
            addHostHeader(rawHttpRequest, uri);
        }

        for (final RequestHeaderTo header : headers) {
            if (!header.isEnabled()) {
                // skip entry
                continue;
            }
            // With emulation, a boundary reused or generated for the multipart body is appended to
            // a user Content-Type lacking one, e.g. "multipart/form-data" becomes
            // "multipart/form-data;boundary=abc", so header and body agree.
            if (isEmulatingXhr && HeaderUtils.isContentTypeHeader(header) && boundary != null && !header.getValue().contains("boundary")) {
                rawHttpRequest.addHeader(header.getName(), header.getValue() + ";boundary=" + boundary);
            } else {
                rawHttpRequest.addHeader(header.getName(), header.getValue());
            }

        }
    }

    /**
     * The port goes into Host only when the URI names one explicitly, since getPort returns -1
     * otherwise.
     */
    private void addHostHeader(HttpRequestBase rawHttpRequest, URI uri) {
        if (uri.getPort() > -1) {
            rawHttpRequest.addHeader(HOST, uri.getHost() + ":" + uri.getPort());
        } else {
            rawHttpRequest.addHeader(HOST, uri.getHost());
        }
    }

    /**
     * Picks stored cookies whose domain, path, port and secure flag fit the URI under the default
     * cookie spec, then formats them as request headers.
     */
    private List<Header> getCookieHeaders(URI uri) {
        final List<Cookie> cookiesToUse = new ArrayList<>();
        final CookieOrigin origin = new CookieOrigin(uri.getHost(), getPort(uri), uri.getPath(), isHttpSecured(uri));
        for (final Cookie cookie : basicCookieStore.getCookies()) {
            if (cookieSpec.match(cookie, origin)) {
                cookiesToUse.add(cookie);
            }
        }

        // When nothing matches, an empty list is returned without calling formatCookies.
        if (cookiesToUse.isEmpty()) {
            return Collections.emptyList();
        }
        return cookieSpec.formatCookies(cookiesToUse);
    }

    /**
     * The length falls between 30 and 40 characters, each picked at random from the 64-character
     * alphabet.
     */
    private String generateBoundary() {
        final StringBuilder buffer = new StringBuilder();
        final Random rand = new Random();
        final int count = rand.nextInt(11) + 30; // a random size from 30 to 40
        for (int i = 0; i < count; i++) {
            buffer.append(MULTIPART_CHARS[rand.nextInt(MULTIPART_CHARS.length)]);
        }
        return buffer.toString();
    }

    /**
     * Falls back to 443 for https and 80 otherwise, so the cookie origin always gets a concrete
     * port.
     */
    private static int getPort(final URI uri) {
        final int port;
        if (uri.getPort() > -1) {
            port = uri.getPort();
        } else if (isHttpSecured(uri)) {
            port = HttpProtocol.HTTPS.defaultPort;
        } else {
            port = HttpProtocol.HTTP.defaultPort;
        }
        return port;
    }

    /**
     * The scheme comparison ignores case, and a null scheme counts as not secured.
     */
    private static boolean isHttpSecured(URI uri) {
        return "https".equalsIgnoreCase(uri.getScheme());
    }

}
