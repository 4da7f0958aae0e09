/*
 * Runs the listening side of the socket service: main binds a ServerSocket on the configured port
 * and loops forever, handing each accepted connection to a new RequestProcessThread on its own
 * thread. The loop ends only when an exception escapes, after which the listener is closed.
 */
package com.garlevel.workflow.socket.server;

import com.garlevel.workflow.util.Constants;

import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class SocketServerService {

	private static final Logger LOGGER = Logger.getLogger(SocketServerService.class);
	private static int port;
	static {
		// Configures log4j when the class loads, before main logs anything.
		PropertyConfigurator.configure(Constants.LOGGER_FILE_PATH);
	}

	private SocketServerService() {
	}

	@SuppressWarnings("resource")
	public static void main(String[] args) {
		int requestCount = 0;
		ServerSocket serverSocket = null;
		Socket server = null;
		try {
			// A non-numeric port ends main right after logging.
			port = Integer.parseInt(Constants.SOCKET_SERVER_PORT);
			serverSocket = new ServerSocket(port);
			LOGGER.info(serverSocket.isBound());
			
			while (true) {
				requestCount = requestCount + 1;
				LOGGER.info("Waiting for Request Count--" + requestCount);
				// accept blocks until a client connects; each connection gets its own new thread
				// with no pool.
				server = serverSocket.accept();
				RequestProcessThread threadConnetion = new RequestProcessThread(server);
				Thread t = new Thread(threadConnetion);
				t.start();
			}
		} catch (NumberFormatException ex) {
			LOGGER.error("", ex);
		} catch (Exception e) {
			LOGGER.error("", e);
		} finally {
			try {
				if (serverSocket != null) {
					serverSocket.close();
					serverSocket = null;
					LOGGER.info("Closing Listener");
				}
				if (server != null) {
					server.close();
					server = null;
					LOGGER.info("Closing Server Socket");
				}
			} catch (Exception e) {
				LOGGER.error("", e);
			}
		}
	}
}
