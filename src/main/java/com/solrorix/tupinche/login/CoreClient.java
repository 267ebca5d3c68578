/*
 * Adapts the Java-WebSocket client callbacks to a smaller listener interface: each open, message,
 * close and error event is passed straight to the listener given at construction. The three
 * constructors mirror the base class overloads and differ only in draft, headers and connect
 * timeout.
 */
package com.solrorix.tupinche.login;

import java.net.URI;
import java.util.Map;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.handshake.ServerHandshake;

public class CoreClient extends WebSocketClient {
	/**
	 * Must be non-null, because every callback calls it without a check.
	 */
	private CoreClientListener mListener;
	
	public CoreClient(URI serverURI, CoreClientListener listener) {
		super(serverURI);
		mListener = listener;
	}
	public CoreClient(URI serverUri, Draft draft, CoreClientListener listener) {
		super(serverUri, draft);
		mListener = listener;
	}
	public CoreClient(URI serverUri, Draft draft,
			Map<String, String> headers, int connecttimeout, CoreClientListener listener) {
		super(serverUri, draft, headers, connecttimeout);
		mListener = listener;
	}
	public interface CoreClientListener {
		public void onConnect();
		public void onMessage(String message);
		public void onDisconnect(int code, String reason, boolean remote);
		public void onError(Exception ex);
	}
	
	@Override
	public void onOpen(ServerHandshake handshakedata) {
		mListener.onConnect();		
	}

	@Override
	public void onMessage(String message) {
		mListener.onMessage(message);
	}

	@Override
	public void onClose(int code, String reason, boolean remote) {
		mListener.onDisconnect(code, reason, remote);
	}

	@Override
	public void onError(Exception ex) {
		mListener.onError(ex);
	}

}
