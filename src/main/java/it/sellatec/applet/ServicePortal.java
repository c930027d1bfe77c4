/*
 * Sends XML-RPC commands to a server whose address is stored statically by setServer, and turns
 * failures into exceptions. execute connects on first use and then forwards the command and
 * parameters. URL, connection and certificate failures become plain Exceptions with dictionary
 * messages. Server faults become XmlMessages. parseError reads a response table and throws
 * XmlMessages when its ErrorCode is not zero.
 */
package it.sellatec.applet;

import java.io.IOException;
import java.net.MalformedURLException;
import java.security.cert.CertificateException;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.xmlrpc.XmlRpcClient;
import org.apache.xmlrpc.XmlRpcException;

public class ServicePortal {
	private static XmlRpcClient client = null;
	private static String address = null;
	
	private static void connect() throws Exception {
		trace("Connecting to XML-RPC server...");
		// The client is built once and then reused, so a later setServer has no effect on an
		// existing client.
		if(client == null) {
			if(address == null) throw new Exception(ActApplet.dictionary.getString("ServicePortal.error.NoAddress"));
			try {
				client = new XmlRpcClient(address);		
			} catch (MalformedURLException e) {
				if(SaveOutput.isLogginActive())
					e.printStackTrace();
				throw new Exception(ActApplet.dictionary.getString("ServicePortal.error.malformedURL"));
			} catch (IOException e) {
				if(SaveOutput.isLogginActive())
					e.printStackTrace();
				throw new Exception(ActApplet.dictionary.getString("ServicePortal.error.connection"));
			}
			trace("Done.");
		}
	}
	
	protected static void setServer(String address) {
		ServicePortal.address = address;
	}
	
	protected static Object execute(String command, Vector params) throws Exception {
		try {
			connect();
			trace("Executing command: " + command);
			return client.execute(command, params);
		} catch (MalformedURLException e) {
			if(SaveOutput.isLogginActive())
				e.printStackTrace();
			throw new Exception(ActApplet.dictionary.getString("ServicePortal.error.malformedURL"));
		} catch (IOException e) {
			if(SaveOutput.isLogginActive())
				e.printStackTrace();
			throw new Exception(ActApplet.dictionary.getString("ServicePortal.error.connection"));
		} catch (CertificateException e) {
			throw new Exception(ActApplet.dictionary.getString("ServicePortal.error.security"));
		} catch (XmlRpcException e) {
			if(SaveOutput.isLogginActive())
				e.printStackTrace();
			// The fault code and message fill both the main and the extended fields of
			// XmlMessages.
			throw new XmlMessages(e.code, e.getMessage(), e.code, e.getMessage());
		}
	}
	
	protected static void parseError(Hashtable response) throws XmlMessages {
		String errorCode = (String)response.get("ErrorCode");
		// ErrorCode must be a numeric string: a missing or non-numeric value throws
		// NumberFormatException. A value of 0 returns at once, without reading the other fields.
		int errCode = Integer.parseInt(errorCode);
        if(errCode == 0) 
			return;
        String errorMsg = (String)response.get("ErrorMsg");
        trace("Errore: " + errorCode + ": " + errorMsg);
		String errorExtCode = (String)response.get("ErrorExtCode");
		String errorExtMsg = (String)response.get("ErrorExtMsg");
		trace("Errore esteso: " + errorExtCode + ".\n" + errorExtMsg);
        // ErrorExtCode must also parse as an int. Otherwise NumberFormatException is thrown in
        // place of XmlMessages.
        throw new XmlMessages(Integer.parseInt(errorCode), errorMsg, Integer.parseInt(errorExtCode), errorExtMsg);
    }
	
	private static void trace(String message)
	{
		SaveOutput.println("[ServicePortal]" + message);
	}
}
