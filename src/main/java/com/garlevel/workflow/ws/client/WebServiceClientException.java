/*
 * Checked exception that keeps a message together with the failure that caused it.
 */
package com.garlevel.workflow.ws.client;

public class WebServiceClientException extends Exception {

	private static final long serialVersionUID = 1L;

	public WebServiceClientException(String message, Throwable e) {
		super(message, e);
	}

}
