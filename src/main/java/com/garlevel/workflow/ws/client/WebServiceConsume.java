/*
 * Sends a SOAP envelope, given as a string, to an HTTP or HTTPS endpoint through SAAJ and returns
 * the response message as a string, or "FAIL" when something goes wrong.
 * callSoapWebServiceWithProxy decides whether to build a WebServiceAuthenticator and whether to
 * put the credentials into the query string, then hands off to the private callSoapWebService. The
 * public overloads reach the same method with SOAP version "1" and no authenticator. Each call
 * first replaces the JVM-wide default HTTPS socket factory, then builds a SOAP 1.1 or 1.2 message
 * with SOAPAction and Basic Authorization headers and posts it. The call methods log exceptions
 * instead of throwing them.
 */
package com.garlevel.workflow.ws.client;

import com.garlevel.workflow.util.Constants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;

import java.util.Base64;

/**
 * This class contains the methods  callSoapWebServiceWithProxy and callSoapWebService to call the actual web services
 * 
 */
public class WebServiceConsume {
	 private static final Logger LOGGER = Logger.getLogger(WebServiceConsume.class);
	    /**
	     * Only "2" selects SOAP 1.2, so this value means the SAAJ default factory.
	     */
	    private static final String DEFAULT_SOAP_VERSION="1";


	    private WebServiceConsume(){
	    	
	    }
	    
	    public static String callSoapWebServiceWithProxy(String envelopeXml, String endPoint,String proxyEnabled, String proxyIP, String proxyUser, String proxyPassword,
	            String httpAuthentication, String httpUser,String httpPassword, String appendUrl, String sSOAPAction, String soapVersion){
	        // Returned as "FAIL" if any step below throws before a response is assigned.
	        String responseXML = Constants.FAILURE_CASE;
	        try {
	             LOGGER.info("**********************Start processing a new request");
	             LOGGER.info("Inside executews_proxy_http method"); 
	            WebServiceAuthenticator auth = null;
	            // An authenticator is built when either flag is "true". Its proxy check is driven
	            // by httpAuthentication, which is passed as its last argument, not by
	            // proxyEnabled.
	            if (Constants.TRUE.equalsIgnoreCase(proxyEnabled) || Constants.TRUE.equalsIgnoreCase(httpAuthentication)) {
	            	LOGGER.info("Proxy enabled set to true or httpAuthentication true");
	        		auth = new WebServiceAuthenticator(proxyUser, proxyPassword,proxyIP, httpUser, httpPassword,httpAuthentication);
	        			   
	        	}
	        String endPointUrl = endPoint;
	        if (Constants.TRUE.equalsIgnoreCase(appendUrl) && Constants.TRUE.equalsIgnoreCase(httpAuthentication)) {
	        	LOGGER.info("Append url set to true");
                
		        	if (endPointUrl.indexOf("?")> -1 ){
		        		endPointUrl =endPointUrl+ "&UserName="+ URLEncoder.encode(httpUser, StandardCharsets.UTF_8) + "&Password=" + URLEncoder.encode(httpPassword, StandardCharsets.UTF_8);
		        	}
		        	else {
		        		endPointUrl =endPointUrl+ "?UserName="+ URLEncoder.encode(httpUser, StandardCharsets.UTF_8) + "&Password=" + URLEncoder.encode(httpPassword, StandardCharsets.UTF_8);
		        	}
			}
	        // The same user and password also feed the Basic header in the callee, whether or not
	        // they were appended to the URL.
	        responseXML =callSoapWebService(envelopeXml,endPointUrl,sSOAPAction,httpUser,httpPassword,soapVersion,auth);
	        LOGGER.info("++++++++End processing a request+++++++++++++");
	        } catch (Exception e) {
	             LOGGER.error("Exception : ", e);
	            }
	        
	        return responseXML;
	    }
		
	    
	    public static String callSoapWebService(String envelopeXml, String endPoint, String sSOAPAction,String httpUser,String httpPassword){
	        // Default soapVersion=1	
	       return callSoapWebService(envelopeXml, endPoint, sSOAPAction,httpUser,httpPassword,DEFAULT_SOAP_VERSION);
	    }
	    
	    
	    public static String callSoapWebService(String envelopeXml, String endPoint, String sSOAPAction,String httpUser,String httpPassword, String soapVersion){
	       // Passing null makes the call use the plain endpoint string, with no per-connection
	       // authenticator.
	       return callSoapWebService(envelopeXml, endPoint, sSOAPAction,httpUser,httpPassword,soapVersion,null);
	    }
	    
	    // the authenticator answers this call's challenges alone, not those of other requests
	    private static String callSoapWebService(String envelopeXml, String endPoint, String sSOAPAction,String httpUser,String httpPassword, String soapVersion, Authenticator authenticator){
	        LOGGER.info("Inside execute ExecuteWs");
	        String strOutXml= Constants.FAILURE_CASE;
	        SOAPConnectionFactory scf = null;
	        SOAPConnection conn = null;
	        MessageFactory mf = null;
	        try{
	        	
	        	// Runs on every call and replaces the default socket factory for all later
	        	// HttpsURLConnections in the JVM. If this or any factory step throws, conn or mf
	        	// stays null, message creation below fails, and the method returns "FAIL".
	        	installDefaultTrustManager();
	            scf = SOAPConnectionFactory.newInstance();
	            conn = scf.createConnection(); 
		        // Exactly "2" picks SOAP 1.2; any other value, null included, gets the SOAP 1.1
		        // default factory.
		        if (Constants.TWO.equals(soapVersion)){
		        	mf = MessageFactory.newInstance("SOAP 1.2 Protocol");
		        }
		        else{
		        	mf = MessageFactory.newInstance();
		        }
	          LOGGER.info("Message factory initialization done");
	        }catch (Exception ex){
	           LOGGER.error("Error in Message factory initialization",ex);
	       }
	        LOGGER.info("Soap inXml=" +envelopeXml);
	        // the endpoint may carry an appended password
	        LOGGER.info("Soap EndPoint=" +(endPoint == null ? null : endPoint.replaceAll("Password=[^&]*", "Password=****")));
	        LOGGER.info("Soap SOAPAction=" +sSOAPAction);
	        
	        try{
	            SOAPMessage msg = mf.createMessage();
	            MimeHeaders headers = msg.getMimeHeaders();
	            headers.addHeader("SOAPAction", sSOAPAction);
	            // Sent on every request, even without http authentication. The bytes use the
	            // platform charset, so "u:p" encodes to "dTpw", and null values become the text
	            // "null".
	            String authorization = Base64.getEncoder().encodeToString(
	                            (httpUser + ":" + httpPassword).getBytes());
	            headers.addHeader("Authorization", "Basic " + authorization);
	            SOAPPart sp = msg.getSOAPPart();
	            StreamSource prepMsg = new StreamSource(new StringReader( envelopeXml));
	            sp.setContent(prepMsg);
	            // Commits the headers and envelope into the message before it is sent.
	            msg.saveChanges();
	            LOGGER.info("Soap Message prepared");
	            // With an authenticator, the endpoint is wrapped in a URL whose handler opens the
	            // connection, so the authenticator is attached to that connection instead of being
	            // set as the JVM default.
	            SOAPMessage rp = conn.call(msg, authenticator == null ? endPoint : new URL(null, endPoint, new AuthenticatingHandler(authenticator)));
	            LOGGER.info("Soap Message Executed");
	            ByteArrayOutputStream out = new ByteArrayOutputStream();
	            rp.writeTo(out);
	            // The response bytes are decoded with the platform default charset.
	            strOutXml = new String(out.toByteArray());
	            LOGGER.info("strOutXml "+strOutXml );
	        }catch (Exception ex){
	        	LOGGER.error("Error in SOAP Message execution ",ex);
	            
	        }finally{
	        	try{
	                 // Setting scf and mf to null only clears locals. A null conn makes close
	                 // throw, and that exception is logged here.
	                 conn.close();
	                 scf = null;
	                 mf = null;
	            }catch (Exception ex){
	            	LOGGER.error("Exception: ",ex);
	            }
	        }            
	        return strOutXml;
	    }

	    /**
	     * Builds an "SSL" context whose only trust manager is DefaultTrustManager and sets its
	     * socket factory as the default for HttpsURLConnection. Any failure, including no X509
	     * manager being found, is wrapped in WebServiceClientException.
	     */
	    public static void installDefaultTrustManager() throws WebServiceClientException {
	    	// create a trust manager backed by the platform's default truststore
	    	try {
				TrustManager[] trustManagers = {new DefaultTrustManager()};
		    	// Install the trust manager; host names are checked by the default verifier
	            
	            SSLContext sc = SSLContext.getInstance("SSL");
	            sc.init(null, trustManagers, new SecureRandom());
	            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
	            
			} catch (Exception e) {
				LOGGER.error("Exception ",e);
				throw new WebServiceClientException("Error in installing the default trust manager", e);
			}
	    }

	    
	    /**
	     * Passes every certificate check and the issuer list to the first X509TrustManager
	     * returned by the default TrustManagerFactory.
	     */
	    static class DefaultTrustManager implements X509TrustManager {
	        private final X509TrustManager defaultTrustManager;

	        DefaultTrustManager() throws GeneralSecurityException {
	            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
	            // A null KeyStore makes the factory load the JVM's default trust store.
	            tmf.init((KeyStore) null);
	            X509TrustManager found = null;
	            for (TrustManager candidate : tmf.getTrustManagers()) {
	                if (candidate instanceof X509TrustManager) {
	                    found = (X509TrustManager) candidate;
	                    break;
	                }
	            }
	            // Fails construction rather than leaving a null delegate for the check methods.
	            if (found == null) {
	                throw new KeyStoreException("No X509TrustManager available");
	            }
	            this.defaultTrustManager = found;
	        }

	        @Override
	        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
	            defaultTrustManager.checkClientTrusted(chain, authType);
	        }

	        @Override
	        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
	            // Throws CertificateException when the server chain does not lead to a trusted
	            // root, which fails the handshake.
	            defaultTrustManager.checkServerTrusted(chain, authType);
	        }

	        @Override
	        public X509Certificate[] getAcceptedIssuers() {
	            return defaultTrustManager.getAcceptedIssuers();
	        }
	    }

	    /**
	     * Opens the endpoint's connection with one request's authenticator
	     */
	    static class AuthenticatingHandler extends URLStreamHandler {
	        private final Authenticator authenticator;

	        AuthenticatingHandler(Authenticator authenticator) {
	            this.authenticator = authenticator;
	        }

	        @Override
	        protected URLConnection openConnection(URL url) throws IOException {
	            // Re-parsing the text without a handler gives the JVM's standard http or https
	            // handler. The cast needs one of those schemes, and https connections pick up the
	            // default socket factory set above.
	            HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
	            connection.setAuthenticator(authenticator);
	            return connection;
	        }
	    }

}
