package com.brinelio.pk.arduinobluetooth.connect;

import android.os.Handler;
import android.os.Message;

import com.brinelio.pk.arduinobluetooth.BaseActivity;

import java.io.BufferedInputStream;
import java.io.IOException;

/**
 * Base connection thread. instance always points to the most recently constructed adapter of any
 * subclass.
 */
public class ConnectAdapter extends Thread{
	private static ConnectAdapter instance;
	private boolean isStop = false;
	protected Handler handler;
	public ConnectAdapter(Handler handler, Object object){
		this.handler = handler;
		instance = this;
	}
	public void disconnect(){
		// interrupt() alone does not wake a blocked stream read. Subclasses close their streams
		// for that.
		interrupt();
	}
	
	public void sendCommand(byte[] cmd){}

	/**
	 * UI 메시지 전송
	 * @param msg 전송 메시지
	 */
	protected void sendMessage(Message msg){
	   handler.sendMessage(msg);
	}

	public static ConnectAdapter getInstance(){
		return instance;
	}

	public boolean isConnect(){
		return false;
	}
	
	public Handler getHandler() {
		return handler;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * 데이터 읽기
	 * @param bis 데이터 입력 스트림
	 * @throws IOException
	 */
	protected void read(BufferedInputStream bis) throws IOException{
		// A frame is 7 bytes: STX, type, command, len1, len2, code, ETX. Bytes before STX are
		// skipped. A frame is posted as RESPONSE_DEVICE_COMMAND_RECIVE only when ETX is in place
		// and the checksum matches. Otherwise it is dropped and scanning resumes with the next byte.
		while(!isStop){
			int data = bis.read();
			if(data != -1){
				if(data == ConnectionData.STX){
					int type = bis.read();
					int command = bis.read();
					int len1 = bis.read();
					int len2 = bis.read();
					int code = bis.read();
					if(bis.read() == ConnectionData.ETX){
						ConnectionData cData = new ConnectionData(type);
						cData.setCommand(command);
						// len1 and len2 become the two data bytes, so getResultCode reads them as
						// a little-endian short.
						cData.setData(ConnectionData.intToByte(len1,len2));
						int crcCode = cData.createCrcCode();
						if(code == crcCode){
							Message msg = Message.obtain(handler, BaseActivity.RESPONSE_DEVICE_COMMAND_RECIVE, cData);
							handler.sendMessage(msg);
						}
					}
				}
			} else {
				// end of stream: the peer closed the connection
				break;
			}
		}

	}

	@Override
	public void interrupt() {
		isStop = true;
		super.interrupt();
	}

	public boolean isStop() {
		return isStop;
	}

}
