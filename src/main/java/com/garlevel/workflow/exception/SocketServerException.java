/*
 * Checked exception that only forwards a message and a cause to Exception; the request handler's
 * readData throws it when reading a request fails.
 */
package com.garlevel.workflow.exception;

public class SocketServerException extends Exception {

	private static final long serialVersionUID = 1L;

	public SocketServerException() {
		super();
	}

	public SocketServerException(String message) {
		super(message);
	}

	public SocketServerException(String message, Throwable e) {
		super(message, e);
	}

	public SocketServerException(Throwable e) {
		super(e);
	}

}
