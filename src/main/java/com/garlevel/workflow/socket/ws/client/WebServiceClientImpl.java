/*
 * Sends an XML string to a socket server and reads back the whole reply as text. The request is
 * framed as a four-byte big-endian length followed by the UTF-16LE bytes. The reply is read as
 * UTF-16LE until the server closes its side. Subclasses turn their input into the XML and then
 * call executeResponse.
 */
package com.garlevel.workflow.socket.ws.client;

import com.garlevel.workflow.exception.SocketClientException;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.log4j.Logger;

public abstract class WebServiceClientImpl implements WebServiceClient {
	private static final Logger LOGGER = Logger.getLogger(WebServiceClientImpl.class);
	
protected String executeResponse(String socketInputXML, String socketIP, String socketPort)throws SocketClientException {
		BufferedReader bufferReader = null;
		OutputStream outStream = null;
		InputStream inStream = null;
		DataOutputStream dataOutStream = null;
		InputStreamReader encodingrdr = null;
		Socket clientSocket = null;
		 String resonseXMl="";
		try {
			// Byte count of the UTF-16LE form: each char is one 16-bit unit, so "<a/>" gives 8.
			int length = socketInputXML.length() * 2;
			clientSocket = new Socket(socketIP, Integer.parseInt(socketPort));
			// Each read blocks for at most 180000 ms (three minutes); a timeout surfaces to the
			// caller as SocketClientException.
			clientSocket.setSoTimeout(180000);
			outStream = clientSocket.getOutputStream();
			dataOutStream = new DataOutputStream(outStream);
			dataOutStream.writeInt(length);
			byte[] bytes = socketInputXML.getBytes("UTF-16LE");
			dataOutStream.write(bytes, 0, length);
			dataOutStream.flush();
			inStream = clientSocket.getInputStream();
			encodingrdr = new InputStreamReader(inStream, "UTF-16LE");
			bufferReader = new BufferedReader(encodingrdr);
			String line;
			// readLine drops line ends, so each line gets "\n" added back; the loop ends only when
			// the server closes the stream.
			while ((line = bufferReader.readLine()) != null) {
				resonseXMl += line+"\n";
			}
			return resonseXMl;
		} catch (Exception e) {
			LOGGER.error("", e);
			throw new SocketClientException("Error whiile conneting to Socket server");
		}finally {
			try {
				if (encodingrdr != null) {
					encodingrdr.close();
				}
				if (inStream != null) {
					inStream.close();
				}
				if (dataOutStream != null) {
					dataOutStream.close();
				}
				if (outStream != null) {
					outStream.close();
				}
				if (bufferReader != null) {
					bufferReader.close();
				}
				if (clientSocket != null) {
					clientSocket.close();
				}
			} catch (Exception e) {
				LOGGER.error("", e);
			}
		}
	}

}
