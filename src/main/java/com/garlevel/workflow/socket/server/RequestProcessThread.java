/*
 * Serves one accepted socket connection on its own thread. It reads a length-prefixed UTF-16LE XML
 * request and unmarshals it with JAXB into a WebServiceSoapClientInfo. It then forwards the
 * request to ProcessHTTPRequest or WebServiceConsume, chosen by request type and proxy flag. The
 * returned text, or an error description if any step throws, is written back as UTF-16LE bytes
 * with no length prefix. run relies on readData and writeData; writeData closes the output stream,
 * and run's finally block closes the socket if it is still open.
 */
package com.garlevel.workflow.socket.server;

import com.garlevel.workflow.exception.SocketServerException;
import com.garlevel.workflow.util.CommonFunctionUtil;
import com.garlevel.workflow.ws.client.ProcessHTTPRequest;
import com.garlevel.workflow.ws.client.WebServiceConsume;
import com.garlevel.workflow.ws.schema.WebServiceSoapClientInfo;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.Socket;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.UnmarshalException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;

import org.apache.log4j.Logger;

public class RequestProcessThread implements Runnable {

	private static final Logger LOGGER = Logger.getLogger(RequestProcessThread.class);

	/**
	 * Socket accepted by the listener; this object owns it and closes it at the end of run.
	 */
	private final Socket server;

	public RequestProcessThread(Socket server) {
		this.server = server;
	}

	/**
	 * Writes the message to the client as UTF-16LE bytes and closes the output stream.
	 */
	private void writeData(String returnMessage) throws IOException {
		DataOutputStream dout = null;
		try {
			// Closing this stream in the finally block also closes the socket, so after a write
			// the socket is already closed when run's finally checks isClosed.
			dout = new DataOutputStream(server.getOutputStream());
			// When isValidStr rejects the message nothing is sent, but the stream is still closed,
			// so the client sees end of stream with no data.
			if (CommonFunctionUtil.isValidStr(returnMessage)) {
				dout.write(returnMessage.getBytes("UTF-16LE"));
				dout.flush();
			}
		} catch (Exception e) {
			// Write failures are only logged, so run cannot tell whether the reply reached the
			// client; only an IOException from close escapes.
			LOGGER.error("", e);
		} finally {
			if (dout != null) {
				dout.close();
			}
		}
	}

	/**
	 * Reads a message prefixed by its byte length and decodes it as UTF-16LE.
	 */
	private static String readData(DataInputStream xmlDataInputStream) throws SocketServerException {
		String recvedMessage = "";
		try {
			// The prefix is a 4-byte big-endian int giving the byte count, not the character
			// count: the request <a/> is 4 chars, so 8 bytes in UTF-16LE and a prefix of 8.
			int dataReadLength = xmlDataInputStream.readInt();
			// readNBytes returns fewer bytes if the stream ends early; a negative prefix makes it
			// throw, which lands in the catch below.
			byte[] inputBuffer = xmlDataInputStream.readNBytes(dataReadLength);
			recvedMessage = new String(inputBuffer, "UTF-16LE");
		} catch (Exception e) {
			LOGGER.error("", e);
			// The cause is only logged; the caller gets just this fixed message, which run sends
			// back to the client.
			throw new SocketServerException("Error while Reading Data");
		}
		return recvedMessage;
	}

	@Override
	public void run() {

		String inputString = "";
		// Set by every catch block; the finally block uses it to decide whether inputString now
		// holds an error text to send back.
		boolean isExceptionOuccured = false;

		LOGGER.info("==========Start Listening for local Port==========:" + server.getRemoteSocketAddress());

		DataInputStream in = null;

		try {
			in = new DataInputStream(new BufferedInputStream(server.getInputStream()));
			LOGGER.info("Socket Input XML : " + inputString);
			inputString = readData(in);
			WebServiceSoapClientInfo webServiceSoapClientInfo = null;

			JAXBContext jaxbContext = JAXBContext.newInstance(WebServiceSoapClientInfo.class);
			Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();

			XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
			// DTD processing and external entities are switched off before parsing, so the request
			// XML cannot load a DTD or resolve external entities.
			xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			webServiceSoapClientInfo = (WebServiceSoapClientInfo) unmarshaller.unmarshal(xmlInputFactory.createXMLStreamReader(new StringReader(inputString)));

			LOGGER.info("Socket Input XML : " + webServiceSoapClientInfo);

			String soapRespnseXML = "";

			String sRequestType = webServiceSoapClientInfo.getREQUESTTYPE();
			LOGGER.info("[RequestProcessThread.java]: sRequestType"+sRequestType);
			// Only "HTTP" in any letter case takes this branch; every other value, including null,
			// goes to the SOAP branch, since equalsIgnoreCase on the literal accepts null.
			if("HTTP".equalsIgnoreCase(sRequestType)){

				LOGGER.info("[RequestProcessThread.java]: sRequestType inside HTTP part1"+sRequestType);
				// The two calls differ only in the proxy flag, passed as the string "true" or
				// "false"; the proxy fields are passed in both cases.
				if (webServiceSoapClientInfo.isISPROXYENABLED()) {
					soapRespnseXML = ProcessHTTPRequest.callHTTPWebService(webServiceSoapClientInfo.getENDPOINTURL(),
							webServiceSoapClientInfo.getSOAPENVELOPEXML(),
							webServiceSoapClientInfo.getCLIENTID(),
							webServiceSoapClientInfo.getCLIENTSECRET(),
							"true",
							webServiceSoapClientInfo.getPROXYIP(),
							webServiceSoapClientInfo.getPROXYPORT(),
							webServiceSoapClientInfo.getPROXYUSERID(),
							webServiceSoapClientInfo.getPROXYPASSWORD(),
							webServiceSoapClientInfo.getSOAPACTION());

				} else {
					soapRespnseXML = ProcessHTTPRequest.callHTTPWebService(webServiceSoapClientInfo.getENDPOINTURL(),
							webServiceSoapClientInfo.getSOAPENVELOPEXML(),
							webServiceSoapClientInfo.getCLIENTID(),
							webServiceSoapClientInfo.getCLIENTSECRET(),
							"false",
							webServiceSoapClientInfo.getPROXYIP(),
							webServiceSoapClientInfo.getPROXYPORT(),
							webServiceSoapClientInfo.getPROXYUSERID(),
							webServiceSoapClientInfo.getPROXYPASSWORD(),
							webServiceSoapClientInfo.getSOAPACTION());
				}
			} else {
				LOGGER.info("[RequestProcessThread.java]: sRequestType inside SOAP part1"+sRequestType);
				if (webServiceSoapClientInfo.isISPROXYENABLED()) {
					// With a proxy the SOAP call goes through callSoapWebServiceWithProxy with
					// fixed literal arguments; the direct call below takes no proxy fields at all.
					soapRespnseXML = WebServiceConsume.callSoapWebServiceWithProxy(
							webServiceSoapClientInfo.getSOAPENVELOPEXML(),
							webServiceSoapClientInfo.getENDPOINTURL(), "true",
							webServiceSoapClientInfo.getPROXYIP(), webServiceSoapClientInfo.getPROXYUSERID(),
							webServiceSoapClientInfo.getPROXYPASSWORD(), "true",
							webServiceSoapClientInfo.getHTTPUSERID(), webServiceSoapClientInfo.getHTTPPASSWORD(), "",
							webServiceSoapClientInfo.getSOAPACTION(), webServiceSoapClientInfo.getSOAPVERSION());

				} else {
					soapRespnseXML = WebServiceConsume.callSoapWebService(
							webServiceSoapClientInfo.getSOAPENVELOPEXML(),
							webServiceSoapClientInfo.getENDPOINTURL(), webServiceSoapClientInfo.getSOAPACTION(),
							webServiceSoapClientInfo.getHTTPUSERID(), webServiceSoapClientInfo.getHTTPPASSWORD(),
							webServiceSoapClientInfo.getSOAPVERSION());
				}
			}
			LOGGER.info("soapRespnseXML> " + soapRespnseXML);
			// On success the reply is written here and the flag stays false, so the finally block
			// does not write a second time.
			writeData(soapRespnseXML);

		} catch (SocketServerException ex) {
			// Only reading failures reach this catch; their fixed message becomes the reply.
			inputString = ex.getMessage();
			LOGGER.error("", ex);
			isExceptionOuccured = true;
		}

		catch (UnmarshalException ue) {
			// UnmarshalException has to be caught before Exception because it is a subclass; the
			// reply names the parse error.
			inputString = "unmarshellling exception for input xml: " + ue;
			LOGGER.error("unmarshellling exception ", ue);
			isExceptionOuccured = true;
		} catch (Exception ioe) {
			LOGGER.error("", ioe);
			// Any other failure, including errors from the web service calls, gets this reply text
			// even when it is not an IOException.
			inputString = "IOException on socket listen: " + ioe;
			isExceptionOuccured = true;
		} finally {

			try {
				if (isExceptionOuccured) {
					// Errors are sent back over the same connection before it closes; if writing
					// fails here, the catch below only logs it.
					writeData(inputString);
				}

				// writeData has always run by now, and closing its stream closes the socket, so
				// this close only happens if that stream could not be opened or closed.
				if (!server.isClosed()) {
					LOGGER.info("====Closing local Cient Socket=======" + server.getRemoteSocketAddress());
					server.close();
					LOGGER.info("====Successfuly Closed=======");
				}
			} catch (Exception ex) {
				LOGGER.error("", ex);
				inputString = ex.getMessage();
			}

		}

	}
}
