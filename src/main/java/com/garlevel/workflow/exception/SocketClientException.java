/*
 * Checked exception that only forwards a message and a cause to Exception through the four
 * standard constructors, adding no state of its own.
 */
package com.garlevel.workflow.exception;

public class SocketClientException extends Exception {

	private static final long serialVersionUID = 1L;

	public SocketClientException() {
		super();
	}

	public SocketClientException(String message) {
		super(message);
	}

	public SocketClientException(String message, Throwable e) {
		super(message, e);
	}

	public SocketClientException(Throwable e) {
		super(e);
	}

}
