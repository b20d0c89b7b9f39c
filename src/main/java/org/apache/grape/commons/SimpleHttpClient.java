/*
 * Wraps a commons-httpclient HttpClient that holds one current HttpMethod at a time, so a request
 * is sent once and its status and body are read back afterwards. Either send overload makes its
 * method the current one and releases the connection of the one it replaces. The getters for
 * status and body read from that current method, so they are meant to follow a send. The
 * underlying HttpClient is created lazily on the first send and then reused by every later call.
 */
package org.apache.grape.commons;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthPolicy;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SimpleHttpClient {

	public static enum HttpMethodType {
		GET, POST, DELETE, PUT
	}

	private static final Log logger = LogFactory.getLog(SimpleHttpClient.class);

	protected static final int HTTP_TIMEOUT = 5000;
	protected static final int CONNECTION_TIMEOUT = 5000;

	private String _userName = null;
	private String _password = null;
	private int _httpTimeout = HTTP_TIMEOUT;
	private int _connectionTimeout = CONNECTION_TIMEOUT;

	/**
	 * The current request; replaced by setHttpMethod or send, and cleared by releaseConnection.
	 */
	private HttpMethod _httpMethod = null;

	private HttpClient hc = null;

	public SimpleHttpClient() {
	}

	public SimpleHttpClient(String userName, String password) {
		this();
		this._userName = userName;
		this._password = password;
	}

	public void finalize() throws Throwable {
		releaseConnection();
		super.finalize();
	}

	public void releaseConnection() {
		if (_httpMethod != null) {
			_httpMethod.releaseConnection();
			_httpMethod = null;
		}
	}

	public int getHttpTimeout() {
		return _httpTimeout;
	}

	public void setHttpTimeout(int httpTimeout) {
		this._httpTimeout = httpTimeout;
	}

	public int getConnectionTimeout() {
		return _connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this._connectionTimeout = connectionTimeout;
	}

	public HttpMethod getHttpMethod() {
		return _httpMethod;
	}

	public void setHttpMethod(HttpMethod httpMethod) {
		// Frees the previous method's connection before it is dropped, so it is not left held.
		this.releaseConnection();
		this._httpMethod = httpMethod;
	}

	/**
	 * Executes the current method again; since it is the same object, send keeps it and releases
	 * nothing first.
	 */
	public void refresh() throws IOException {
		send(_httpMethod);
	}

	public String getResponseBodyAsString() throws IOException {
		return _httpMethod.getResponseBodyAsString();
	}

	public byte[] getResponseBody() throws IOException {
		return _httpMethod.getResponseBody();
	}

	public int getStatusCode() {
		return _httpMethod.getStatusCode();
	}

	public void send(HttpMethod httpMethod) throws IOException {

		if (logger.isDebugEnabled()) {
			logger.debug("begin");
		}

		// Compared by reference, so passing the current method (as refresh does) keeps it without
		// releasing its connection.
		if (httpMethod != _httpMethod) {
			setHttpMethod(httpMethod);
		}

		// Timeouts are copied into the client only here, so setHttpTimeout or setConnectionTimeout
		// after the first send no longer change the client-wide values.
		if (hc == null) {
			hc = new HttpClient();
			hc.getParams().setSoTimeout(this.getHttpTimeout());
			hc.getHttpConnectionManager().getParams()
					.setConnectionTimeout(this.getConnectionTimeout());
		}

		// Credentials are applied only when both name and password are set; they match any host,
		// realm and scheme, and digest is tried before basic.
		if (_userName != null && _password != null) {
			// Prefer digest, then basic authentication
			List<String> authPrefs = new ArrayList<String>(2);
			authPrefs.add(AuthPolicy.DIGEST);
			authPrefs.add(AuthPolicy.BASIC);
			hc.getParams().setParameter(AuthPolicy.AUTH_SCHEME_PRIORITY,
					authPrefs);

			Credentials defaultcreds = new UsernamePasswordCredentials(
					_userName, _password);
			hc.getState().setCredentials(AuthScope.ANY, defaultcreds);
		}

		if (logger.isDebugEnabled()) {
			logger.debug("before executeMethod");
		}
		this.hc.executeMethod(this.getHttpMethod());
		if (logger.isDebugEnabled()) {
			logger.debug("after executeMethod");

			logger.debug("end");
		}
	}

	public void send(final HttpMethodType methodType, final String url,
			final String requestBody, final HashMap<String, Object> requestParams)
			throws HttpException, IOException {

		if (logger.isDebugEnabled()) {
			logger.debug("begin");
		}

		// Drops the previous method's connection before a new method object overwrites the field.
		releaseConnection();

		switch (methodType) {
		case GET:
			_httpMethod = new GetMethod(url);
			break;
		case POST:
			PostMethod postMethod = new PostMethod(url);
			// Only POST and PUT carry a body, encoded as UTF-8 bytes; a null body sends none.
			if (requestBody != null) {
				postMethod.setRequestEntity(new ByteArrayRequestEntity(
						requestBody.getBytes("utf-8")));
			}
			_httpMethod = postMethod;
			break;
		case DELETE:
			_httpMethod = new DeleteMethod(url);
			break;
		case PUT:
			PutMethod putMethod = new PutMethod(url);
			if (requestBody != null) {
				putMethod.setRequestEntity(new ByteArrayRequestEntity(
						requestBody.getBytes("utf-8")));
			}
			_httpMethod = putMethod;
			break;

		default:
			throw new UnsupportedOperationException("Unsupported method type: '"
					+ methodType.toString() + "'");
		}

		// Entries become HttpMethodParams parameters of the method, not query or form fields.
		if (requestParams != null) {
			for (String key : requestParams.keySet()) {
				_httpMethod.getParams().setParameter(key,
						requestParams.get(key));
			}
		}

		_httpMethod.getParams().setContentCharset("utf-8");

		_httpMethod.getParams().setHttpElementCharset("utf-8");

		// The per-method socket timeout reads the current getHttpTimeout, so a later
		// setHttpTimeout still applies to requests built here.
		_httpMethod.getParams().setSoTimeout(this.getHttpTimeout());

		send(_httpMethod);

		if (logger.isDebugEnabled()) {
			logger.debug("end");
		}
	}

}
