/*
 * Carries one web service call between the workflow engine and this relay as a JAXB-bound bean.
 * Each field has a plain getter and setter and holds no logic. Any element missing from the XML
 * stays null, or false for the proxy flag. Which fields matter depends on the request type: the
 * tests fill the endpoint, envelope, action, HTTP user and client credentials for every call, and
 * the proxy fields only when a proxy is wanted.
 */
package com.garlevel.workflow.ws.schema;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The web service request that the workflow engine sends over the socket as <WebServiceSoapClientInfo> XML
 */
@XmlRootElement(name = "WebServiceSoapClientInfo")
public class WebServiceSoapClientInfo {

	/**
	 * The tests use "SOAP" or "HTTP" here to choose between the SAAJ path and the plain HTTP post.
	 */
	private String REQUESTTYPE;
	/**
	 * Primitive, so a request without this element reads as false, meaning no proxy.
	 */
	private boolean ISPROXYENABLED;
	private String ENDPOINTURL;
	private String SOAPENVELOPEXML;
	private String SOAPACTION;
	/**
	 * The tests set "2" to get a SOAP 1.2 post with an application/soap+xml content type.
	 */
	private String SOAPVERSION;
	private String HTTPUSERID;
	private String HTTPPASSWORD;
	private String CLIENTID;
	private String CLIENTSECRET;
	private String PROXYIP;
	/**
	 * Kept as text; ProcessHTTPRequest parses its proxy port with Integer.parseInt, so a
	 * non-numeric value fails the call.
	 */
	private String PROXYPORT;
	private String PROXYUSERID;
	private String PROXYPASSWORD;

	public String getREQUESTTYPE() {
		return REQUESTTYPE;
	}

	public void setREQUESTTYPE(String REQUESTTYPE) {
		this.REQUESTTYPE = REQUESTTYPE;
	}

	public boolean isISPROXYENABLED() {
		return ISPROXYENABLED;
	}

	public void setISPROXYENABLED(boolean ISPROXYENABLED) {
		this.ISPROXYENABLED = ISPROXYENABLED;
	}

	public String getENDPOINTURL() {
		return ENDPOINTURL;
	}

	public void setENDPOINTURL(String ENDPOINTURL) {
		this.ENDPOINTURL = ENDPOINTURL;
	}

	public String getSOAPENVELOPEXML() {
		return SOAPENVELOPEXML;
	}

	public void setSOAPENVELOPEXML(String SOAPENVELOPEXML) {
		this.SOAPENVELOPEXML = SOAPENVELOPEXML;
	}

	public String getSOAPACTION() {
		return SOAPACTION;
	}

	public void setSOAPACTION(String SOAPACTION) {
		this.SOAPACTION = SOAPACTION;
	}

	public String getSOAPVERSION() {
		return SOAPVERSION;
	}

	public void setSOAPVERSION(String SOAPVERSION) {
		this.SOAPVERSION = SOAPVERSION;
	}

	public String getHTTPUSERID() {
		return HTTPUSERID;
	}

	public void setHTTPUSERID(String HTTPUSERID) {
		this.HTTPUSERID = HTTPUSERID;
	}

	public String getHTTPPASSWORD() {
		return HTTPPASSWORD;
	}

	public void setHTTPPASSWORD(String HTTPPASSWORD) {
		this.HTTPPASSWORD = HTTPPASSWORD;
	}

	public String getCLIENTID() {
		return CLIENTID;
	}

	public void setCLIENTID(String CLIENTID) {
		this.CLIENTID = CLIENTID;
	}

	public String getCLIENTSECRET() {
		return CLIENTSECRET;
	}

	public void setCLIENTSECRET(String CLIENTSECRET) {
		this.CLIENTSECRET = CLIENTSECRET;
	}

	public String getPROXYIP() {
		return PROXYIP;
	}

	public void setPROXYIP(String PROXYIP) {
		this.PROXYIP = PROXYIP;
	}

	public String getPROXYPORT() {
		return PROXYPORT;
	}

	public void setPROXYPORT(String PROXYPORT) {
		this.PROXYPORT = PROXYPORT;
	}

	public String getPROXYUSERID() {
		return PROXYUSERID;
	}

	public void setPROXYUSERID(String PROXYUSERID) {
		this.PROXYUSERID = PROXYUSERID;
	}

	public String getPROXYPASSWORD() {
		return PROXYPASSWORD;
	}

	public void setPROXYPASSWORD(String PROXYPASSWORD) {
		this.PROXYPASSWORD = PROXYPASSWORD;
	}
}
