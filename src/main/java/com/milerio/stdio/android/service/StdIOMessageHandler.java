/*
 * Moves service callbacks onto the thread of this handler's Looper. Each ServiceListener method
 * packs its arguments into a Message and posts it to this handler: what holds the EMessage
 * ordinal, arg1 usually the id, arg2 an index or data length, and obj a Connection, DeviceState or
 * ClientInfo. handleMessage later unpacks the message and calls the same method on the wrapped
 * listener, so callbacks made from any thread arrive on the looper thread in the order they were
 * posted. After clearListener, messages still in the queue are dropped when they are handled.
 */
package com.milerio.stdio.android.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.milerio.commons.logger.LogChannel;
import com.milerio.commons.logger.LogFactory;
import com.milerio.stdio.android.Connection;
import com.milerio.stdio.device.DeviceState;

public class StdIOMessageHandler extends Handler implements ServiceConnector.ServiceListener {

	private static final LogChannel LOG = LogFactory.getLogger("StdIO");

	/**
	 * Target of the dispatched callbacks; when it is null, handleMessage discards messages.
	 */
	private ServiceConnector.ServiceListener listener;

	/* Message constants */
	private enum EMessage {
		/**
		 * Message.what carries the ordinal of one of these constants, and dispatch decodes it with
		 * values().
		 */
		SERVICE_CONNECTED, SERVICE_DISCONNECTED, ERROR, STATE_CHANGED, CONNECTING, CONNECTED, CONNECTION_FAILED, CONNECTION_LOST, CLIENT_CONNECTED, CLIENT_DISCONNECTED, DATA_RECEIVED, DATA_SENT
	}

	/** Structure for the data of a CLIENT_CONNECTED / CLIENT_DISCONNECTED message */
	private class ClientInfo {
		/**
		 * Wrapped in an object because a Message has only two int arguments besides obj.
		 */
		private String clientAddress;

		public ClientInfo(String clientAddress, String unused) {
			this.clientAddress = clientAddress;
		}
	}

	/** Constructor */
	public StdIOMessageHandler(ServiceConnector.ServiceListener listener) {
		// Android's no-argument Handler binds to the Looper of the constructing thread, which must
		// have one.
		super();
		this.listener = listener;
	}

	/** Constructor */
	public StdIOMessageHandler(Looper looper, ServiceConnector.ServiceListener listener) {
		// The given Looper decides which thread runs the listener callbacks.
		super(looper);
		this.listener = listener;
	}

	/** {@inheritDoc} */
	@Override
	public void onServiceConnected() {
		sendMessage2(EMessage.SERVICE_CONNECTED, null, 0, 0);
	}

	/** {@inheritDoc} */
	@Override
	public void onServiceDisconnected() {
		sendMessage2(EMessage.SERVICE_DISCONNECTED, null, 0, 0);
	}

	/** {@inheritDoc} */
	@Override
	public void onError(int id, Connection connection) {
		sendMessage2(EMessage.ERROR, connection, id, 0);
	}

	/** {@inheritDoc} */
	@Override
	public void onStateChanged(int id, DeviceState deviceState) {
		sendMessage2(EMessage.STATE_CHANGED, deviceState, id, 0);
	}

	/** {@inheritDoc} */
	@Override
	public void onConnecting(int id, int index) {
		// The index travels in arg2 and comes back as the second argument of onConnecting.
		sendMessage2(EMessage.CONNECTING, null, id, index);
	}

	/** {@inheritDoc} */
	@Override
	public void onConnected(int id) {
		sendMessage2(EMessage.CONNECTED, null, id, 0);
	}

	/** {@inheritDoc} */
	@Override
	public void onConnectionFailed(int id, Connection connection) {
		sendMessage2(EMessage.CONNECTION_FAILED, connection, id, 0);
	}

	/** {@inheritDoc} */
	@Override
	public void onConnectionLost(int id, Connection connection) {
		sendMessage2(EMessage.CONNECTION_LOST, connection, id, 0);
	}

	/** {@inheritDoc} */
	@Override
	public void onClientConnected(int id, String clientAddress) {
		// The address is wrapped in ClientInfo for obj and unwrapped in dispatch.
		sendMessage2(EMessage.CLIENT_CONNECTED, new ClientInfo(clientAddress, null), id, 0);
	}

	/** {@inheritDoc} */
	@Override
	public void onClientDisconnected(int id, String clientAddress) {
		sendMessage2(EMessage.CLIENT_DISCONNECTED, new ClientInfo(clientAddress, null), id, 0);
	}

	@Override
	public void onDataReceived(int datasourceID, int dataLength) {
		// The data length travels in arg2.
		sendMessage2(EMessage.DATA_RECEIVED, null, datasourceID, dataLength);

	}

	@Override
	public void onDataSent(int datasourceID, int dataLength) {
		sendMessage2(EMessage.DATA_SENT, null, datasourceID, dataLength);

	}

	/** {@inheritDoc} */
	@Override
	public void handleMessage(Message msg) {
		// The field is read once, so the null check and the call use the same reference even if
		// clearListener runs meanwhile.
		ServiceConnector.ServiceListener receiver = listener;
		if (receiver != null) {
			dispatch(msg, receiver);
		}
	}

	/**
	 * Dispatches a message to the receiver.
	 *
	 * @return <code>false</code> if the message type is not handled
	 */
	private static boolean dispatch(Message msg, ServiceConnector.ServiceListener receiver) {
		ClientInfo data;
		// Reverses sendMessage2, which set what to the ordinal.
		EMessage message = EMessage.values()[msg.what];
		switch (message) {
		case CLIENT_CONNECTED:
			// Each cast matches the object type that the matching on* method placed in obj.
			data = (ClientInfo) msg.obj;
			receiver.onClientConnected(msg.arg1, data.clientAddress);
			return true;
		case CLIENT_DISCONNECTED:
			data = (ClientInfo) msg.obj;
			receiver.onClientDisconnected(msg.arg1, data.clientAddress);
			return true;
		case CONNECTED:
			receiver.onConnected(msg.arg1);
			return true;
		case CONNECTING:
			receiver.onConnecting(msg.arg1, msg.arg2);
			return true;
		case CONNECTION_FAILED:
			receiver.onConnectionFailed(msg.arg1, (Connection) msg.obj);
			return true;
		case CONNECTION_LOST:
			receiver.onConnectionLost(msg.arg1, (Connection) msg.obj);
			return true;
		case DATA_RECEIVED:
			receiver.onDataReceived(msg.arg1, msg.arg2);
			return true;
		case DATA_SENT:
			receiver.onDataSent(msg.arg1, msg.arg2);
			return true;
		case ERROR:
			receiver.onError(msg.arg1, (Connection) msg.obj);
			return true;
		case SERVICE_CONNECTED:
			receiver.onServiceConnected();
			return true;
		case SERVICE_DISCONNECTED:
			receiver.onServiceDisconnected();
			return true;
		case STATE_CHANGED:
			receiver.onStateChanged(msg.arg1, (DeviceState) msg.obj);
			return true;
		default:
			// An EMessage constant without a case here ends up on this branch and its message is
			// dropped.
			return false;
		}
	}

	/**
	 * Sends a message to this handler.
	 */
	private void sendMessage2(EMessage message, Object obj, int arg1, int arg2) {
		// Logged on the calling thread at the time of posting, not at delivery.
		LOG.debug("sendMessage(" + message + ")", new Object[0]);
		// obtainMessage reuses a pooled Message and sets this handler as its target, so
		// sendToTarget queues it here.
		Message msg = obtainMessage(message.ordinal());
		msg.obj = obj;
		msg.arg1 = arg1;
		msg.arg2 = arg2;
		msg.sendToTarget();
	}

	/**
	 * Returns the instance of the listener.
	 */
	public ServiceConnector.ServiceListener getListener() {
		return listener;
	}

	/**
	 * Removes the listener.
	 */
	public void clearListener() {
		// Queued messages stay in the queue but are discarded by handleMessage.
		listener = null;
	}
}
