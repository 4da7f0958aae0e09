/*
 * Posts an XML body to an HTTP endpoint with HttpURLConnection, directly or through an HTTP proxy,
 * and returns the response body as text. The result starts as the failure constant and is replaced
 * only once a body has been read. Any exception along the way leaves that constant as the answer:
 * a bad URL, an unparsable proxy port, a refused connection, or an error status other than 500.
 * The connection is disconnected in finally whenever it was opened.
 */
package com.garlevel.workflow.ws.client;

import com.garlevel.workflow.util.Constants;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

/**
 * This class contains the method callHTTPWebService to post a request to a plain HTTP web service
 * 
 */
public class ProcessHTTPRequest {
	private static final Logger LOGGER = Logger.getLogger(ProcessHTTPRequest.class);

	private ProcessHTTPRequest() {

	}

	/**
	 * When proxyEnabled equals "true" in any case, proxyPort must parse as an int; otherwise the
	 * NumberFormatException is caught and the failure constant is returned.
	 */
	public static String callHTTPWebService(String endPointUrl, String requestXml, String clientId, String clientSecret, String proxyEnabled,
			String proxyIP, String proxyPort, String proxyUser, String proxyPassword, String soapAction) {
		String responseXML = Constants.FAILURE_CASE;
		HttpURLConnection conn = null;
		try {
			LOGGER.info("HTTP EndPoint=" + endPointUrl);
			URL url = new URL(endPointUrl);
			if (Constants.TRUE.equalsIgnoreCase(proxyEnabled)) {
				LOGGER.info("Proxy enabled set to true");
				Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyIP, Integer.parseInt(proxyPort)));
				conn = (HttpURLConnection) url.openConnection(proxy);
				// The authenticator is set on this connection only, not JVM-wide, so the direct
				// branch carries none.
				conn.setAuthenticator(new WebServiceAuthenticator(proxyUser, proxyPassword, proxyIP, clientId, clientSecret, proxyEnabled));
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
			conn.setRequestProperty("SOAPAction", soapAction);
			conn.setRequestProperty("client_id", clientId);
			conn.setRequestProperty("client_secret", clientSecret);
			try (OutputStream out = conn.getOutputStream()) {
				out.write(requestXml.getBytes(StandardCharsets.UTF_8));
			}
			// The body must be fully written and closed before this call, which sends the request
			// and waits for the status.
			int responseCode = conn.getResponseCode();
			LOGGER.info("HTTP response code=" + responseCode);
			// a 500 carries the service's fault, as SAAJ reads it on the SOAP branch
			InputStream fault = responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR ? conn.getErrorStream() : null;
			// A 500 with no error body falls back to getInputStream, which throws for that status,
			// so the failure constant comes back.
			try (InputStream in = fault != null ? fault : conn.getInputStream()) {
				responseXML = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			LOGGER.error("Exception : ", e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return responseXML;
	}
}
