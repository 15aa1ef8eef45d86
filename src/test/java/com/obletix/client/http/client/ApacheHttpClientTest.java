/*
 * Sends requests through the Apache-based client to a local test server and checks what arrives
 * and what comes back. It covers the method, path and enabled headers, a UTF-8 text body, response
 * headers and status, response decoding by the Content-Type charset, form bodies built from
 * enabled items only, and rejection on a refused connection. When a repository is passed, the
 * client also stores the response as the request's last response.
 */
package com.obletix.client.http.client;

import com.obletix.client.BlobReaderImpl;
import com.obletix.client.TestHttpServer;
import com.obletix.client.async.Promises;
import com.obletix.client.dao.RepositoryDaoMaven;
import com.obletix.client.html.form.FormItemTo;
import com.obletix.client.model.impl.FormItemToImpl;
import com.obletix.client.model.impl.FormToImpl;
import com.obletix.client.model.impl.HttpRequestToImpl;
import com.obletix.client.net.MessageHeaderTo;
import com.obletix.client.net.http.HttpClientResultTo;
import com.obletix.client.net.http.request.impl.HttpMethodDefinitionImpl;
import com.obletix.client.net.request.RequestBodyType;
import com.obletix.client.net.request.impl.RequestBodyToImpl;
import com.obletix.client.net.request.impl.RequestHeaderToImpl;
import com.obletix.client.net.uri.impl.UriSchemeToImpl;
import com.obletix.client.net.uri.impl.UriToImpl;
import com.obletix.client.platform.blob.BlobReader;
import com.obletix.client.utils.BlobUtils;

import java.net.ConnectException;
import java.net.ServerSocket;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ApacheHttpClientTest {

    /**
     * Builds a request whose id is "request-" plus the method; the host field holds host and port
     * together, as returned by the server.
     */
    static HttpRequestToImpl request(String method, String hostAndPort, String path) {
        HttpRequestToImpl request = new HttpRequestToImpl();
        request.setId("request-" + method);
        HttpMethodDefinitionImpl methodDefinition = new HttpMethodDefinitionImpl();
        methodDefinition.setName(method);
        request.setMethod(methodDefinition);
        UriToImpl uri = new UriToImpl();
        uri.setScheme(UriSchemeToImpl.HTTP_SCHEME);
        uri.setHost(hostAndPort);
        uri.setPath(path);
        request.setUri(uri);
        return request;
    }

    /**
     * Header names are matched case-insensitively, and the first match wins; null means the
     * response has no such header.
     */
    private static String header(HttpClientResultTo result, String name) {
        for (MessageHeaderTo header : result.getResponse().getHeaders()) {
            if (header.getName().equalsIgnoreCase(name)) {
                return header.getValue();
            }
        }
        return null;
    }

    @Test
    public void sendsTheRequestAsUtf8AndReadsTheAnswer() throws Exception {
        try (TestHttpServer server = new TestHttpServer((exchange, body) -> {
            exchange.getResponseHeaders().set("X-Answer", "yes");
            // The reply has an empty body and a Latin-1 content type, so this test checks the
            // status and headers only.
            TestHttpServer.respond(exchange, 201, "text/plain; charset=iso-8859-1", "");
        })) {
            RepositoryDaoMaven dao = new RepositoryDaoMaven();
            HttpRequestToImpl request = request("PUT", server.hostAndPort(), "/prices");
            request.getHeaders().add(new RequestHeaderToImpl("Content-Type", "application/json"));
            // A disabled header must not be sent at all.
            RequestHeaderToImpl disabled = new RequestHeaderToImpl("X-Disabled", "1");
            disabled.setEnabled(false);
            request.getHeaders().add(disabled);
            RequestBodyToImpl body = new RequestBodyToImpl();
            body.setBodyType(RequestBodyType.Text);
            // The euro sign has a multi-byte UTF-8 encoding, so the body only arrives unchanged if
            // the client encodes it that way.
            body.setTextBody("{\"price\": \"5 \u20ac\"}");
            request.setBody(body);

            HttpClientResultTo result = Promises.get(new ApacheHttpClient(dao).send(request));

            TestHttpServer.Received received = server.last();
            assertEquals("PUT", received.method);
            assertEquals("/prices", received.uri);
            assertEquals("application/json", received.headers.getFirst("Content-Type"));
            assertTrue(!received.headers.containsKey("X-disabled"));
            assertEquals("{\"price\": \"5 \u20ac\"}", received.body);
            assertEquals(Integer.valueOf(201), result.getResponse().getStatus().getCode());
            assertEquals("yes", header(result, "X-Answer"));
            // The response must also be stored in the repository under the request's id.
            assertEquals(result.getResponse(), Promises.get(dao.findLastResponse(request.getId())));
        }
    }

    @Test
    public void theBodyIsDecodedWithTheCharsetOfItsContentType() throws Exception {
        try (TestHttpServer server = new TestHttpServer((exchange, body) -> {
            // é is a single byte in ISO-8859-1, so decoding it with a different charset would not
            // give back "café".
            byte[] latin1 = "caf\u00e9".getBytes("ISO-8859-1");
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=iso-8859-1");
            exchange.sendResponseHeaders(200, latin1.length);
            exchange.getResponseBody().write(latin1);
        })) {
            // A null repository is accepted; the response is simply not stored.
            HttpClientResultTo result = Promises.get(new ApacheHttpClient(null).send(request("GET", server.hostAndPort(), "/menu")));

            BlobReader reader = new BlobReaderImpl();
            assertEquals("caf\u00e9", Promises.get(BlobUtils.read(reader, result.getResponse().getBody().getBlob())));
        }
    }

    @Test
    public void aFormBodyIsUrlEncodedWithItsEnabledItems() throws Exception {
        try (TestHttpServer server = new TestHttpServer()) {
            HttpRequestToImpl request = request("POST", server.hostAndPort(), "/login");
            FormToImpl form = new FormToImpl();
            FormItemTo user = new FormItemToImpl();
            user.setName("user");
            user.setValue("a b");
            FormItemTo off = new FormItemToImpl();
            off.setName("off");
            off.setValue("1");
            // Disabled form items are left out, so only "user" is sent, and its space is encoded
            // as "+".
            off.setEnabled(false);
            form.getItems().add(user);
            form.getItems().add(off);
            RequestBodyToImpl body = new RequestBodyToImpl();
            body.setBodyType(RequestBodyType.Form);
            body.setFormBody(form);
            request.setBody(body);

            Promises.get(new ApacheHttpClient(null).send(request));

            assertEquals("user=a+b", server.last().body);
            assertTrue(server.last().headers.getFirst("Content-Type").startsWith("application/x-www-form-urlencoded"));
        }
    }

    @Test
    public void aRefusedConnectionRejects() throws Exception {
        int freePort;
        // Binding port 0 and closing the socket yields a port with no listener, so the connection
        // is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            freePort = socket.getLocalPort();
        }
        // The error is read from the deferred rather than through Promises.get, which would throw
        // and wrap it; it is the ConnectException itself.
        Throwable error = new ApacheHttpClient(null).send(request("GET", "127.0.0.1:" + freePort, "/"))
                .getDeferred().getError();

        assertTrue(error instanceof ConnectException);
    }
}
