/*
 * Turns a WebServiceSoapClientInfo into XML with JAXB and sends it, using the socket framing of
 * WebServiceClientImpl, to the address given at construction. Any failure, whether in marshalling
 * or on the socket, is logged and yields Constants.FAILURE_CASE ("FAIL") instead of an exception.
 */
package com.garlevel.workflow.socket.ws.client;

import com.garlevel.workflow.util.Constants;
import com.garlevel.workflow.ws.schema.WebServiceSoapClientInfo;

import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;

public class WebServiceClientSoapImpl extends WebServiceClientImpl{

	private static final Logger LOGGER = Logger.getLogger(WebServiceClientSoapImpl.class);
	private String socketIP;
	private String socketPort;

	public WebServiceClientSoapImpl (String socketIP, String socketPort){
		this.socketIP=socketIP;
		this.socketPort=socketPort;
	}
	@Override
	public String execute(WebServiceSoapClientInfo webServiceSoapClientInfo) {
		// Stays "FAIL" unless executeResponse returns, because any exception skips the assignment.
		String clientResponse = Constants.FAILURE_CASE;
		try {
			LOGGER.info("WebServiceSoapClientInfo object "+webServiceSoapClientInfo);
			StringWriter stringWriter=new StringWriter();
            // A new JAXB context is built on each call; the marshaller writes into the
            // StringWriter, whose text becomes the request.
            JAXBContext jc = JAXBContext.newInstance(WebServiceSoapClientInfo.class);
            jc.createMarshaller().marshal(webServiceSoapClientInfo, new StreamResult(stringWriter));
            String soapRequestString = stringWriter.toString();
			LOGGER.info("soapRequestString object "+soapRequestString);
			clientResponse = executeResponse(soapRequestString, socketIP, socketPort);
			LOGGER.info("clientResponse "+clientResponse);
		} catch (Exception e) {
			LOGGER.error("Exception : ", e);
		}
		return clientResponse;
	}
}
