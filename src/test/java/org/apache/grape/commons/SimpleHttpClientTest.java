/*
 * Runs SimpleHttpClient against an in-process JDK HttpServer on an ephemeral loopback port. The
 * /echo handler answers with the request method, a space and the request body, returning 201 for
 * POST and 200 for anything else. /secure serves the same handler behind Basic authentication. The
 * send helper issues a request, formats "status body", and releases the connection in a finally
 * block, so one client object can be reused for the next request.
 */
package org.apache.grape.commons;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.grape.commons.SimpleHttpClient.HttpMethodType;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SimpleHttpClientTest {

    private static HttpServer server;
    private static String url;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port; the real port is read back once the server has
        // started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        HttpHandler echo = exchange -> {
            // The request body is decoded and the reply encoded with the platform default charset;
            // for a GET with no body the reply is "GET " with a trailing space.
            byte[] body = (exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes())).getBytes();
            exchange.sendResponseHeaders(exchange.getRequestMethod().equals("POST") ? 201 : 200, body.length);
            exchange.getResponseBody().write(body);
            // Closing the exchange ends the response so the client sees a complete reply.
            exchange.close();
        };
        server.createContext("/echo", echo);
        server.createContext("/secure", echo).setAuthenticator(new BasicAuthenticator("test") {
            @Override
            public boolean checkCredentials(String user, String password) {
                // Only this one user and password pair passes; any other pair gets 401.
                return user.equals("tester") && password.equals("secret");
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    /**
     * Returns e.g. "201 POST x"; the connection is released even when reading the status or body
     * throws.
     */
    private static String send(SimpleHttpClient client, HttpMethodType type, String path, String body) throws Exception {
        client.send(type, url + path, body, null);
        try {
            return client.getStatusCode() + " " + client.getResponseBodyAsString();
        } finally {
            client.releaseConnection();
        }
    }

    @Test
    public void sendsEachMethodAndGivesStatusAndBody() throws Exception {
        SimpleHttpClient client = new SimpleHttpClient();
        assertEquals("200 GET ", send(client, HttpMethodType.GET, "/echo", null));
        assertEquals("201 POST žluťoučký", send(client, HttpMethodType.POST, "/echo", "žluťoučký"));
        assertEquals("200 PUT x", send(client, HttpMethodType.PUT, "/echo", "x"));
        assertEquals("200 DELETE ", send(client, HttpMethodType.DELETE, "/echo", null));
        // The GET reply here is not read; the DeleteMethod overload then sends a prebuilt Commons
        // HttpClient request on the same client, and the body read afterwards is the DELETE echo.
        client.send(HttpMethodType.GET, url + "/echo", null, null);
        client.send(new DeleteMethod(url + "/echo"));
        assertEquals("DELETE ", client.getResponseBodyAsString());
    }

    @Test
    public void sendsCredentialsWhenGiven() throws Exception {
        // Only the status prefix is compared because the 401 body is not fixed; a request without
        // credentials and one with the wrong password are both refused.
        assertEquals("401", send(new SimpleHttpClient(), HttpMethodType.GET, "/secure", null).substring(0, 3));
        assertEquals("401", send(new SimpleHttpClient("tester", "wrong"), HttpMethodType.GET, "/secure", null).substring(0, 3));
        assertEquals("200 GET ", send(new SimpleHttpClient("tester", "secret"), HttpMethodType.GET, "/secure", null));
    }
}
