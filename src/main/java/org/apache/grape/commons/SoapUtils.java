/*
 * Builds typed JAX-WS client proxies from a WSDL location plus service and port names in one
 * namespace, and sets a request timeout on them.
 */
package org.apache.grape.commons;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Service;

public class SoapUtils {

	@SuppressWarnings("unchecked")
	public static <T> T getRpcDynamicProxy(Class<T> clazz, String nameSpace,
			String serviceName, String portName, String wsdlURL)
			throws MalformedURLException {
		QName serviceQName = new QName(nameSpace, serviceName);
		QName portQName = new QName(nameSpace, portName);
		// A malformed wsdlURL fails here with MalformedURLException, which is passed to the
		// caller.
		Service s = Service.create(new URL(wsdlURL), serviceQName);
		return s.getPort(portQName, clazz);
	}

	public static void setTimeout(BindingProvider port, int timeout) {
		// The value goes into the proxy's request context under the JAX-WS reference
		// implementation's timeout key.
		port.getRequestContext()
				.put("com.sun.xml.ws.request.timeout", timeout);
	}
}
