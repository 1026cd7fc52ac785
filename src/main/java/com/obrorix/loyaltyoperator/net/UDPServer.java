/*
 * Listens for UDP datagrams on a fixed port in a background thread and turns each one into a box
 * command, an IMEI lookup or a badge event. run() binds the shared static socket and passes each
 * copied payload to handlerRequest, which broadcasts an "IdBoxAction" intent and replies over a
 * short-lived socket. IMEIs are resolved by an HTTP GET to a host read from preferences.
 * stopThread() closes the socket, which is what unblocks receive() and ends the loop.
 */
package com.obrorix.loyaltyoperator.net;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.obrorix.loyaltyoperator.targets.Mobile;
import com.obrorix.smartLib.util.ObrorixUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class UDPServer extends Thread {
	
    private static final int PORT_NUM = 9876;
	private static final String SERVER_PATH = "/loyaltyoperator/japplet/";
	private static final String GET_MEMBER_URL = "imei.jsp";
	private static final String LOG_TAG = "UDPServer";
	/**
	 * Static so that a new instance's run() can close a socket left open by an earlier one, and so
	 * testPort() can recognise the port as already held.
	 */
	private static DatagramSocket serverSocket;
    /**
     * Only checked between packets; a blocked receive() is ended by closing the socket, not by
     * this flag.
     */
    private boolean run = true;
    
    private Context context = null;
    private Handler handler = null;
    
    public UDPServer(Handler handler, Context context){
    	this.handler = handler;
    	this.context = context;
    }
    
    /**
     * Matching is exact: "open" and "close" get "OK", 15 characters means an IMEI answered with
     * the lookup result, and anything else is a UID with no reply. Exceptions are logged and
     * swallowed so one bad packet does not end the receive loop.
     */
    private void handlerRequest(byte[] data, int port, InetAddress address){
    	Log.d(LOG_TAG, "Data received on UDP server. Source IP=" + address.getHostAddress() + ", port=" + port);
        Log.d(LOG_TAG, "Data: " + new String(data));
        try{
            if (data.length==0){
            	Log.d(LOG_TAG, "Empty data from UDP");
            	return;
            }
            
            // Decoded with the platform default charset, so "open\n" (5 characters) falls through
            // to the UID branch.
            String dataStr = new String(data);
            Log.d(LOG_TAG, "IMEI/UID received: " + dataStr);
            
            // Open/Close commands
            if ("open".equals(dataStr)){
    		    handleIdBoxAction("open");
    		    sendUDPResponse("OK", address, port);
            } else if ("close".equals(dataStr)){
            	handleIdBoxAction("close");
            	sendUDPResponse("OK", address, port);
            } else{
            	if (dataStr.length()==15){
            		// A 15-character value is an IMEI
	    		    handleIdBoxAction("date");
	                String responseStr = handleImei(dataStr, port, address).trim();
	                Log.d(LOG_TAG, "Value to send to the box: " + responseStr);
	    		    sendUDPResponse(responseStr, address, port);
            	} else {
            		// Anything else is treated as a UID
            		handleUid(dataStr);
            	}
            }
        }catch(Exception e){Log.e(LOG_TAG, "Unknown error in handlerRequest(...)", e);}
    }
    
    /**
     * Joins all response lines without separators and keeps the first two ';'-separated fields;
     * returns null if the request throws.
     */
    private String handleImei(String imei, int port, InetAddress address){
        String result = null;
    	try {
    		Log.v(LOG_TAG, "Handle IMEI=" + imei);
    		String url = ObrorixUtil.getPreferences(this.context, "serverurl", "server.example");
    		
    		URL idOnline = new URL("http://"+url+ SERVER_PATH + GET_MEMBER_URL + "?imei=" + URLEncoder.encode(imei, "UTF-8"));
    		Log.v(LOG_TAG, "imei url=" + idOnline.toString());
    		URLConnection yc = idOnline.openConnection();
    		BufferedReader in = new BufferedReader(new InputStreamReader(yc.getInputStream()));
    		String inputLine;
    		StringBuilder strBuilder = new StringBuilder();
    		while ((inputLine = in.readLine()) != null)
    		    strBuilder.append(inputLine);
    		in.close();
    		
    		String datas = strBuilder.toString();
    		Log.d(LOG_TAG, "result:"+datas);
    		// A body of "42;7;x" gives "42;7;", while "42;" or an empty body yields fewer than two
    		// fields and gives "NO_MEMBER;".
    		if (!"".equals(datas) && datas.split(";").length>1){
    			String id = datas.split(";")[0];
    			String operatorId = datas.split(";")[1];
    			result = id+";"+operatorId+";";
    		}else{
    			Log.d(LOG_TAG, "nothing from imei.jsp");
    			result = "NO_MEMBER;";
    		}
    		
    		// The IMEI is badged even when no member was found.
    		badgeMember(imei);
    		return result;
        } catch (Exception e) {Log.e(LOG_TAG, "Unknown error in handleImei(...)", e);}
    	return result;
	}
    
    private void handleIdBoxAction(String action){
    	Log.d(LOG_TAG, "ID Box action: " + action);
	    Intent intent = new Intent(); 
	    intent.setAction("IdBoxAction"); 
	    intent.putExtra("IdBoxAction", action);
	    context.sendBroadcast(intent);
    }
    
    private void handleUid(String id){
    	Log.v(LOG_TAG, "Handle UID=" + id);
    	badgeMember(id);
    }

	public void setHandler(Handler handler) {
		this.handler  = handler;
	}
	
	/**
	 * Posts a what=0 Message carrying a Mobile for the id, handled on the handler's thread;
	 * nothing is sent without a handler or with an empty id.
	 */
	private void badgeMember(String id){
    	if (handler==null){
        	Log.d(LOG_TAG, "No UDP handler");
    	}else if (id==null || "".equals(id)){
        	Log.d(LOG_TAG, "Handler, no UID");
    	}else{
    		Message msg = Message.obtain(); 
            msg.what = 0;
            msg.obj = new Mobile(id);
            handler.sendMessage(msg);
    	}
    }
	
	@Override
	public void run() {
		try {
			// Releases any earlier server's socket so the port can be bound again.
			if (serverSocket!=null){
				if (!serverSocket.isClosed()){
					serverSocket.close();
				}
				serverSocket = null;
			}
			serverSocket = new DatagramSocket(PORT_NUM);
			Log.i(LOG_TAG, "Listening UDP data on port " + PORT_NUM);
		} catch (SocketException e) {
			Log.w(LOG_TAG, "Unable to listen on port " + PORT_NUM);
			return;
		}
		
		try{
			run = true;
		    // One 256-byte buffer is reused for every packet; longer datagrams are truncated.
		    byte[] data = new byte[256];
		    
		    while (run) {
		        DatagramPacket packet = new DatagramPacket(data, data.length);
		        serverSocket.receive(packet);
		        Log.d(LOG_TAG, "UDP packet received");
		        
				// Copies only the received length from the packet offset, so bytes left over from
				// a longer earlier packet are not passed on.
				byte[] packetData = packet.getData();
				byte[] input = new byte[packet.getLength()];
				for (int i = 0; i < input.length; i++) {
					input[i] = packetData[packet.getOffset() + i];
				}
				
				handlerRequest(input, packet.getPort(), packet.getAddress());
		    }
		    Log.i(LOG_TAG, "UDP server end run...");
		} catch (SocketException se){
			Log.i(LOG_TAG, "UDP server stopped");
		} catch (Exception e) {
			Log.e(LOG_TAG, "Unknown error", e);
		}
	}
	
	private void sendUDPResponse(String response, InetAddress address, int port){
	     DatagramSocket soc = null;
	     try {
	    	// Open a random port to send the package
	    	 Log.d(LOG_TAG, "address " + address.getHostAddress() + " port " + port);
	         // Response goes back to the sender
	         DatagramPacket packet = new DatagramPacket(response.getBytes(), response.getBytes().length, address, port);
	         // The reply therefore leaves from a port other than PORT_NUM; the socket is closed in
	         // finally even if send fails.
	         soc = new DatagramSocket();
	         soc.send(packet);
	     } catch (Exception ex) {
	    	 Log.e(LOG_TAG, "sendUDPResponse error", ex);
	     } finally {
	    	 if (soc!=null){
	    		 soc.close();
	    	 }
	     }
	}
	
	/**
	 * Closing the shared socket makes the pending receive() in run() throw SocketException; if no
	 * socket was bound yet, the error is only logged.
	 */
	public void stopThread(){
		try{
			this.run = false;
			serverSocket.close();
			Log.i(LOG_TAG, "UDP Server stopped");
		} catch(Exception e){
			Log.e(LOG_TAG, "Unknown error in stopThread()", e);
		}
	}
    
    /**
     * True when this server's socket already holds the port or the port can be bound and released
     * at once; false if binding fails.
     */
    public static boolean testPort(int port){
    	DatagramSocket serverSocket = null;
    	boolean result = true;
    	try {
    		serverSocket = UDPServer.serverSocket;
    		if (!(serverSocket!=null && serverSocket.getLocalPort()==port)){
    			serverSocket = new DatagramSocket(port);
    			serverSocket.close();
    		}
    	} catch (Exception e) {
    		result = false;
    		Log.e(LOG_TAG, e.getMessage(), e);
    	}
    	
    	return result;
    }
    
    /**
     * Returns an empty string when the local host address cannot be resolved.
     */
    public static String getIpAddress(Context context){
    	String ipStr = "";
   	 	try {
   	 		ipStr = InetAddress.getLocalHost().getHostAddress();
       	} catch (Exception e){}
       	return ipStr;
    }
}
