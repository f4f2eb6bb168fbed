/*
 * Runs a TCP connection on its own thread with the same message flow and frame reader as the
 * Bluetooth adapter. run() connects, posts progress and connection messages, then blocks in read()
 * until the stream ends, the stop flag is set or an IOException occurs. An IOException is reported
 * as a connection error unless disconnect() had already been called, in which case it is reported
 * as a normal disconnect. The static instance tracks the current connection and is cleared on
 * disconnect.
 */
package com.brinelio.pk.arduinobluetooth.connect;

import android.os.Handler;
import android.os.Message;

import com.brinelio.pk.arduinobluetooth.BaseActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SocketConnectAdapter extends ConnectAdapter {
	private boolean isConnect = false;
	private Socket socket;

	private InetSocketAddress inetAddress;


	private BufferedInputStream bis;
	private BufferedOutputStream bos;

	/**
	 * Separate from ConnectAdapter's own instance: disconnect() clears this one, while
	 * ConnectAdapter.getInstance() still returns the object.
	 */
	public static SocketConnectAdapter instance;
	public SocketConnectAdapter(Handler handler, InetSocketAddress inetAddress) {
		super(handler, inetAddress);
		this.inetAddress = inetAddress;
		instance = this;
	}
	@Override
	public void run() {
		socket = new Socket();
		try {
			sendMessage(Message.obtain(handler, BaseActivity.RESPONSE_PROGRESS_START));
			// The timeout is in milliseconds; a timeout or refusal goes to the catch block, which
			// also posts the PROGRESS_STOP skipped here.
			socket.connect(inetAddress, 50000);
			sendMessage(Message.obtain(handler, BaseActivity.RESPONSE_PROGRESS_STOP));
			if(socket != null && socket.isConnected()){
				sendMessage(Message.obtain(handler, BaseActivity.RESPONSE_DEVICE_CONNECTED));
				isConnect = true;
				bis = new BufferedInputStream(socket.getInputStream());
				bos = new BufferedOutputStream(socket.getOutputStream());
				read(bis);
				// Reached only when read() returns normally. A read failure goes to the catch
				// block, which posts RESPONSE_DEVICE_CONNECT_ERROR instead of
				// RESPONSE_DEVICE_DISCONNECTED unless disconnect() caused it.
				sendMessage(Message.obtain(handler, BaseActivity.RESPONSE_DEVICE_DISCONNECTED));
				isConnect = false;
			}
		} catch (IOException e) {
			// After disconnect() has set the stop flag, a failed read is a normal close.
			int result = isStop() ? BaseActivity.RESPONSE_DEVICE_DISCONNECTED
					: BaseActivity.RESPONSE_DEVICE_CONNECT_ERROR;
			isConnect = false;
			e.printStackTrace();
			// The result above is taken before this call because disconnect() sets the stop flag
			// itself, which would turn every error into a plain disconnect.
			this.disconnect();
			sendMessage(Message.obtain(handler, BaseActivity.RESPONSE_PROGRESS_STOP));
			sendMessage(Message.obtain(handler, result));

		}
	}
	@Override
	public void sendCommand(byte[] cmd) {
		// Writes whenever the output stream exists, without checking the stop flag;
		// RESPONSE_DEVICE_COMMAND_SEND is posted only after a successful flush.
		if(bos != null){
			try {
				bos.write(cmd, 0, cmd.length);
				bos.flush();
				sendMessage(Message.obtain(handler, BaseActivity.RESPONSE_DEVICE_COMMAND_SEND));
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}
	@Override
	public void disconnect(){
		super.disconnect();
		try {
			if(bis != null) bis.close();
			if(bos != null)bos.close();
			if(socket != null) socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// After this, getInstance() returns null until a new SocketConnectAdapter is constructed.
		instance = null;
	}

	@Override
	public boolean isConnect(){
		return isConnect;
	}

	public static SocketConnectAdapter getInstance(){
		return instance;
	}
}
