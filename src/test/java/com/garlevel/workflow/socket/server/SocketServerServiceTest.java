/*
 * Starts SocketServerService as a separate JVM with this test's classpath and reads its merged
 * stdout and stderr. With SOCKET_SERVER_PORT set, the child must log that it is waiting. It must
 * then answer a frame of non-XML text with the unmarshalling error, both when the frame length is
 * exact and when it is far too large. Without the variable, the child must print a
 * NumberFormatException and exit. Frames are a 4-byte big-endian length followed by UTF-16LE text;
 * the reply is read as UTF-16LE until the server closes.
 */
package com.garlevel.workflow.socket.server;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Starts SocketServerService as its own program, from the project root, as the README does.
 */
public class SocketServerServiceTest {

	@Test(timeout = 60000)
	public void servesAConnectionOnThePortFromTheEnvironment() throws Exception {
		int port;
		// Binding to port 0 lets the OS pick a free port, which is released before the child binds
		// it.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Process server = start(String.valueOf(port));
		try {
			BufferedReader log = new BufferedReader(new InputStreamReader(server.getInputStream()));
			String line;
			// A null line means the child ended before logging that it listens.
			do {
				line = log.readLine();
			} while (line != null && !line.contains("Waiting for Request Count--1"));
			assertNotNull("the server did not listen", line);
			// 14 is the exact byte length of "not xml" in UTF-16LE: 7 chars times 2 bytes.
			String answer = exchange(port, 14, "not xml");
			assertTrue(answer, answer.startsWith("unmarshellling exception for input xml: "));
			// a length far beyond the message, which the peer then ends: what came is read, no more is set aside
			answer = exchange(port, Integer.MAX_VALUE, "not xml");
			assertTrue(answer, answer.startsWith("unmarshellling exception for input xml: "));
		} finally {
			server.destroy();
		}
	}

	@Test(timeout = 60000)
	public void withoutThePortItLogsTheErrorAndEnds() throws Exception {
		Process server = start(null);
		// Reads until the child closes its output, so this returns only once the child has exited.
		String log = new String(server.getInputStream().readAllBytes());
		assertTrue(server.waitFor(30, TimeUnit.SECONDS));
		assertTrue(log, log.contains("NumberFormatException"));
	}

	private static String exchange(int port, int length, String text) throws IOException {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			out.writeInt(length);
			out.write(text.getBytes(StandardCharsets.UTF_16LE));
			// Half-closing sends EOF, so a server reading past the given length stops instead of
			// waiting.
			socket.shutdownOutput();
			return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_16LE);
		}
	}

	private static Process start(String port) throws IOException {
		ProcessBuilder builder = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), SocketServerService.class.getName());
		builder.redirectErrorStream(true);
		// Removes any inherited value, so the no-port test really starts without one.
		builder.environment().remove("SOCKET_SERVER_PORT");
		if (port != null) {
			builder.environment().put("SOCKET_SERVER_PORT", port);
		}
		return builder.start();
	}
}
