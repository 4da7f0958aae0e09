/*
 * Runs the relay end to end in one JVM. A loopback ServerSocket hands each connection to a
 * RequestProcessThread, requests enter through WebServiceClientSoapImpl, and an HttpServer plays
 * the target service and, when built as a proxy, the HTTP proxy. Each test builds a
 * WebServiceSoapClientInfo, sends it and checks the trimmed reply. It also checks what the fake
 * service recorded of the last request it saw: URI, headers and body. The socket server lives for
 * the whole class; the endpoint is rebuilt before each test.
 */
package com.garlevel.workflow.socket.ws.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garlevel.workflow.socket.server.RequestProcessThread;
import com.garlevel.workflow.ws.client.WebServiceConsume;
import com.garlevel.workflow.ws.schema.WebServiceSoapClientInfo;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The relay jobs: the real WebServiceClientSoapImpl sends each request to a ServerSocket that hands every
 * connection to a RequestProcessThread as SocketServerService does; a web service on 127.0.0.1 answers.
 */
public class WebServiceRelayTest {

	/**
	 * Both envelopes carry "ping" so the service's "pong" answer proves a full round trip; they
	 * differ only in the SOAP 1.1 and 1.2 envelope namespaces.
	 */
	private static final String SOAP11 = "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><q>ping</q></S:Body></S:Envelope>";
	private static final String SOAP12 = "<S:Envelope xmlns:S=\"http://www.w3.org/2003/05/soap-envelope\"><S:Body><q>ping</q></S:Body></S:Envelope>";

	private static ServerSocket serverSocket;
	private WebService endpoint;

	@BeforeClass
	public static void startSocketServer() throws IOException {
		// Port 0 picks a free port; binding to loopback keeps the listener local to this machine.
		serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread listener = new Thread(() -> {
			try {
				while (true) {
					// Each connection gets its own thread; closing the socket after the class
					// makes accept throw, which ends this loop.
					new Thread(new RequestProcessThread(serverSocket.accept())).start();
				}
			} catch (IOException closed) {
				// the tests are over
			}
		});
		// Daemon, so a listener still blocked in accept never keeps the JVM alive.
		listener.setDaemon(true);
		listener.start();
	}

	@AfterClass
	public static void stopSocketServer() throws IOException {
		serverSocket.close();
	}

	@Before
	public void startEndpoint() throws IOException {
		// A fresh endpoint per test means the URI, headers and body it records come from this test
		// alone.
		endpoint = new WebService(false);
	}

	@After
	public void stopEndpoint() {
		endpoint.server.stop(0);
	}

	@Test
	public void soapRequestIsPostedToTheEndpointAndItsAnswerComesBack() {
		assertEquals(SOAP11.replace("ping", "pong"), send(request("SOAP", SOAP11, endpoint.url())));
		assertEquals("urn:act", endpoint.headers.getFirst("SOAPAction"));
		// The SOAP path sends HTTPUSERID and HTTPPASSWORD as Basic auth: "Basic " plus base64 of
		// "huser:hpass".
		assertEquals(basic("huser:hpass"), endpoint.headers.getFirst("Authorization"));
		assertTrue(endpoint.headers.getFirst("Content-Type").startsWith("text/xml"));
	}

	@Test
	public void soapVersionTwoPostsSoap12() {
		WebServiceSoapClientInfo info = request("SOAP", SOAP12, endpoint.url());
		info.setSOAPVERSION("2");
		assertEquals(SOAP12.replace("ping", "pong"), send(info));
		assertTrue(endpoint.headers.getFirst("Content-Type").startsWith("application/soap+xml"));
	}

	@Test
	public void soapRequestWithProxyGoesThroughTheJvmProxyWithTheProxyCredentials() throws IOException {
		WebService proxy = new WebService(true);
		// The SOAP path uses the JVM proxy properties, which stay set for the rest of this test.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(proxy.server.getAddress().getPort()));
		// Empty, so loopback addresses, which the JDK bypasses by default, go through the proxy.
		System.setProperty("http.nonProxyHosts", "");
		try {
			assertEquals(SOAP11.replace("ping", "pong"), send(throughProxy(request("SOAP", SOAP11, endpoint.url()), proxy)));
			assertProxied(proxy);
			assertEquals(basic("huser:hpass"), proxy.headers.getFirst("Authorization"));
			// a later request without the proxy flag is given no credentials of the one before
			assertEquals("FAIL", send(request("SOAP", SOAP11, endpoint.url())));
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			System.clearProperty("http.nonProxyHosts");
			proxy.server.stop(0);
		}
	}

	@Test
	public void appendedCredentialsAreEncodedInTheQuery() {
		WebServiceConsume.callSoapWebServiceWithProxy(SOAP11, endpoint.url(), "false", null, null, null, "true", "u+1", "p&w d#1", "true", "urn:act", "1");
		// Form encoding of the credentials: '+' becomes %2B, '&' %26, '#' %23 and the space '+'.
		assertEquals("/service?UserName=u%2B1&Password=p%26w+d%231", endpoint.uri);
	}

	@Test
	public void httpRequestIsPostedWithTheClientHeaders() {
		assertEquals(SOAP11.replace("ping", "pong"), send(request("HTTP", SOAP11, endpoint.url())));
		// The HTTP path posts the envelope unchanged as the body.
		assertEquals(SOAP11, endpoint.body);
		assertEquals("text/xml; charset=UTF-8", endpoint.headers.getFirst("Content-Type"));
		assertEquals("urn:act", endpoint.headers.getFirst("SOAPAction"));
		assertEquals("cid", endpoint.headers.getFirst("client_id"));
		assertEquals("csecret", endpoint.headers.getFirst("client_secret"));
	}

	@Test
	public void httpFaultAnsweredWith500ComesBack() {
		// The word "Fault" makes the service answer 500; with no "ping" the body echoes back
		// unchanged, so this checks that the error stream is read.
		String fault = SOAP11.replace("<q>ping</q>", "<S:Fault>fault</S:Fault>");
		assertEquals(fault, send(request("HTTP", fault, endpoint.url())));
	}

	@Test
	public void httpRequestWithProxyGoesThroughItWithTheProxyCredentials() throws IOException {
		WebService proxy = new WebService(true);
		try {
			assertEquals(SOAP11.replace("ping", "pong"), send(throughProxy(request("HTTP", SOAP11, endpoint.url()), proxy)));
		} finally {
			proxy.server.stop(0);
		}
		// The recorded fields are volatile and were set before the stop, so they can still be
		// checked afterwards.
		assertProxied(proxy);
		assertEquals("cid", proxy.headers.getFirst("client_id"));
	}

	@Test
	public void endpointThatDoesNotAnswerGivesFail() throws IOException {
		// Nothing listens on this port, so both paths get a refused connection and must report
		// FAIL.
		String silent = "http://127.0.0.1:" + freePort() + "/service";
		assertEquals("FAIL", send(request("SOAP", SOAP11, silent)));
		assertEquals("FAIL", send(request("HTTP", SOAP11, silent)));
	}

	@Test
	public void clientGivesFailWhenNoServerListens() throws IOException {
		// The client itself points at a closed port here, so the failure comes before any relay is
		// involved.
		WebServiceClient client = new WebServiceClientSoapImpl("127.0.0.1", String.valueOf(freePort()));
		assertEquals("FAIL", client.execute(request("SOAP", SOAP11, endpoint.url())));
	}

	private static String send(WebServiceSoapClientInfo info) {
		// The reply is trimmed before the exact-match checks.
		return new WebServiceClientSoapImpl("127.0.0.1", String.valueOf(serverSocket.getLocalPort())).execute(info).trim();
	}

	private static WebServiceSoapClientInfo request(String type, String envelope, String url) {
		WebServiceSoapClientInfo info = new WebServiceSoapClientInfo();
		info.setREQUESTTYPE(type);
		info.setENDPOINTURL(url);
		info.setSOAPENVELOPEXML(envelope);
		info.setSOAPACTION("urn:act");
		info.setHTTPUSERID("huser");
		info.setHTTPPASSWORD("hpass");
		info.setCLIENTID("cid");
		info.setCLIENTSECRET("csecret");
		return info;
	}

	private static WebServiceSoapClientInfo throughProxy(WebServiceSoapClientInfo info, WebService proxy) {
		info.setISPROXYENABLED(true);
		info.setPROXYIP("127.0.0.1");
		info.setPROXYPORT(String.valueOf(proxy.server.getAddress().getPort()));
		info.setPROXYUSERID("puser");
		info.setPROXYPASSWORD("ppass");
		return info;
	}

	private void assertProxied(WebService proxy) {
		assertTrue("the proxy did not challenge", proxy.challenged);
		// Through a proxy the request line carries the endpoint's absolute URL, so the recorded
		// URI is the whole endpoint URL.
		assertEquals(endpoint.url(), proxy.uri);
		assertEquals(basic("puser:ppass"), proxy.headers.getFirst("Proxy-Authorization"));
	}

	private static String basic(String credentials) {
		return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
	}

	private static int freePort() throws IOException {
		try (ServerSocket free = new ServerSocket(0)) {
			return free.getLocalPort();
		}
	}

	/**
	 * A web service on 127.0.0.1 that answers the body with ping turned to pong, a Fault with 500; as a proxy it answers
	 * in the endpoint's place, after a 407 to a request without proxy credentials.
	 */
	private static class WebService implements HttpHandler {
		/**
		 * Volatile fields, because the handler runs on the HttpServer's threads while the test
		 * thread reads them.
		 */
		private final HttpServer server;
		private final boolean proxy;
		private volatile boolean challenged;
		private volatile String uri;
		private volatile Headers headers;
		private volatile String body;

		WebService(boolean proxy) throws IOException {
			this.proxy = proxy;
			// Backlog 0 leaves the queue length to the system default.
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			server.createContext("/", this);
			server.start();
		}

		String url() {
			return "http://127.0.0.1:" + server.getAddress().getPort() + "/service";
		}

		@Override
		public void handle(HttpExchange exchange) throws IOException {
			uri = exchange.getRequestURI().toString();
			headers = exchange.getRequestHeaders();
			body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// A first request without proxy credentials gets a 407 and a Basic challenge; the
			// client must retry with Proxy-Authorization.
			if (proxy && !headers.containsKey("Proxy-Authorization")) {
				challenged = true;
				exchange.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"proxy\"");
				// Length -1 sends the 407 with no body.
				exchange.sendResponseHeaders(407, -1);
			} else {
				byte[] answer = body.replace("ping", "pong").getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().add("Content-Type", headers.getFirst("Content-Type"));
				// 500 if the body mentions "Fault", else 200; the answer's byte length is sent as
				// a fixed Content-Length.
				exchange.sendResponseHeaders(body.contains("Fault") ? 500 : 200, answer.length);
				exchange.getResponseBody().write(answer);
			}
			exchange.close();
		}
	}
}
