/*
 * Contract for sending one SOAP client info object and getting the response text back.
 */
package com.garlevel.workflow.socket.ws.client;

import com.garlevel.workflow.ws.schema.WebServiceSoapClientInfo;

public interface WebServiceClient {
	
	String execute(WebServiceSoapClientInfo webServiceSoapClientInfo);

}
