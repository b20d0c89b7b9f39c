/*
 * Publishes an RPC-style JAX-WS endpoint on a free loopback port and calls it through the proxy
 * that SoapUtils builds from the WSDL address. It then checks that SoapUtils.setTimeout makes a
 * slower call fail.
 */
package org.apache.grape.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.ServerSocket;

import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Endpoint;
import javax.xml.ws.WebServiceException;

import org.junit.Test;

public class SoapUtilsTest {

    private static final String NS = "http://grape.apache.org/test";

    @WebService(targetNamespace = NS)
    @SOAPBinding(style = SOAPBinding.Style.RPC)
    public interface Greeter {
        String greet(String name);
    }

    /**
     * The serviceName and portName here must match the names passed to getRpcDynamicProxy, or the
     * proxy cannot find the port in the WSDL.
     */
    @WebService(endpointInterface = "org.apache.grape.commons.SoapUtilsTest$Greeter", targetNamespace = NS,
            serviceName = "GreeterService", portName = "GreeterPort")
    public static class SlowGreeter implements Greeter {
        public String greet(String name) {
            if (name.equals("late")) {
                try {
                    // The "late" call takes 2000 ms, four times the 500 ms timeout set below; an
                    // interrupt only cuts the wait short.
                    Thread.sleep(2000);
                } catch (InterruptedException ex) {
                }
            }
            return "Hello " + name;
        }
    }

    @Test
    public void callsAPublishedServiceThroughADynamicProxyWithinTheTimeout() throws Exception {
        int port;
        // Opening and closing a socket on port 0 yields a port number that is free at that moment
        // for the endpoint to use.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        String address = "http://127.0.0.1:" + port + "/greeter";
        Endpoint endpoint = Endpoint.publish(address, new SlowGreeter());
        try {
            Greeter greeter = SoapUtils.getRpcDynamicProxy(Greeter.class, NS, "GreeterService", "GreeterPort", address + "?wsdl");
            assertEquals("Hello grape", greeter.greet("grape"));
            // With a 500 ms timeout, the 2000 ms call must end in WebServiceException.
            SoapUtils.setTimeout((BindingProvider) greeter, 500);
            try {
                greeter.greet("late");
                fail();
            } catch (WebServiceException ex) {
            }
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            endpoint.stop();
        }
    }
}
