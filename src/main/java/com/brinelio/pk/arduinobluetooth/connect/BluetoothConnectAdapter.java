/*
 * Runs a Bluetooth RFCOMM connection to one device on its own thread. run() opens the socket,
 * wraps its streams and posts progress and connection messages to the handler. It then blocks in
 * the inherited read() loop until the stream ends, the stop flag is set or an IOException occurs.
 * sendCommand() writes through the same output stream from the caller's thread, and disconnect()
 * closes everything so that the blocked read returns.
 */
package com.brinelio.pk.arduinobluetooth.connect;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;

import com.brinelio.pk.arduinobluetooth.BaseActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.UUID;

public class BluetoothConnectAdapter extends ConnectAdapter{
	private BluetoothSocket btSocket;
	private BluetoothDevice device;
	
	/**
	 * Fixed service record UUID handed to createRfcommSocketToServiceRecord; connect() succeeds
	 * only if the device offers a service under it.
	 */
	private static UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    
    private BufferedOutputStream bos = null;
    private BufferedInputStream bis = null;
    /**
     * Set true only after both streams exist, so sendCommand() never reaches a null bos while it
     * holds; volatile because other threads read it.
     */
    public volatile boolean isConnect = false;
    
    public BluetoothConnectAdapter(Handler handler, Object object){
    	super(handler, object);
    	this.device = (BluetoothDevice) object;
    }
	
	@Override
    public void run() {
        try {
        	sendMessage(Message.obtain(handler, BaseActivity.RESPONSE_PROGRESS_START));
            btSocket = device.createRfcommSocketToServiceRecord(MY_UUID);
            btSocket.connect();
            bis = new BufferedInputStream(btSocket.getInputStream());
            bos = new BufferedOutputStream(btSocket.getOutputStream());
            isConnect = true;
            sendMessage(Message.obtain(handler, BaseActivity.RESPONSE_PROGRESS_STOP));
            handler.sendMessage(Message.obtain(handler, BaseActivity.RESPONSE_DEVICE_CONNECTED));

            read(bis);
        } catch (IOException connectException) {
        	connectException.printStackTrace();
        }finally {
			// The finally block runs on every exit, including a failed
			// createRfcommSocketToServiceRecord or connect(), so the UI always ends with
			// PROGRESS_STOP and RESPONSE_DEVICE_DISCONNECTED, even when no connection was made.
			isConnect = false;
			sendMessage(Message.obtain(handler, BaseActivity.RESPONSE_PROGRESS_STOP));
			sendMessage(Message.obtain(handler, BaseActivity.RESPONSE_DEVICE_DISCONNECTED));
		}
    }

	@Override
	public void disconnect() {
		super.disconnect();
        try {
        	if(bos != null)bos.close();
			if(bis != null)bis.close();
			// Closing the socket aborts a read blocked in run(), which lets run() reach its
			// finally block.
			if(btSocket != null) btSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		} 
	}
	
	@Override
	public boolean isConnect(){
		return isConnect;
	}
	
	@Override
	public void sendCommand(byte[] cmd){
		if(isConnect() && !isStop()){
			try {
				bos.write(cmd, 0, cmd.length);
				bos.flush();
		        handler.sendMessage(Message.obtain(handler, BaseActivity.RESPONSE_DEVICE_COMMAND_SEND));
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		
		}
	}
	
	

}
