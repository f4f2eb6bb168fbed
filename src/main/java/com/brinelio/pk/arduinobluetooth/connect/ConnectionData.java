/*
 * Holds one command frame of type, command and data bytes and turns it into the bytes sent on the
 * wire. getByteData() lays out STX, type, command, data, checksum and ETX. createCrcCode() gives
 * the checksum that both sending and the frame check in ConnectAdapter.read() rely on. The static
 * helpers convert numbers to and from little-endian byte arrays.
 */
package com.brinelio.pk.arduinobluetooth.connect;

import java.nio.ByteBuffer;

public class ConnectionData {
	public static final int RESPONSE_SUCESS = 0x01;
	public static final int RESPONSE_ERROR = 0x02;
	
	/**
	 * Start and end markers that open and close every frame built by getByteData() and scanned for
	 * by read().
	 */
	public static final int STX = 0x02;
	public static final int ETX = 0x03;
	
	public static final int FRONT = 0x03;
	public static final int FRONT_LEFT = 0x04;
	public static final int FRONT_RIGHT = 0x02;
	public static final int RIGHT = 0x01;
	public static final int LEFT = 0x05;
	public static final int BOTTOM_LEFT = 0x06;
	public static final int BOTTOM = 0x07;
	public static final int BOTTOM_RIGHT = 0x08;
	public static final int TURN_LEFT = 0x09;
	public static final int TURN_RIGHT = 0x0a;
	public static final int STOP = 0x00;
	
	public int type;
	public int command;
	public byte[] data;
	
	public short errorCode;
	public int resultCode;
	
	public ConnectionData(){}
	public ConnectionData(int type){
		this.type = type;
	}
	private void initData(){}
	public int getLength(){
		int len = 0;
		if(data != null) len = data.length;
		return len;
	}
	
	
	/**
	 * Little-endian order: 0x01020304 becomes {0x04, 0x03, 0x02, 0x01}; byteArraytoInt reverses
	 * it.
	 */
	public static byte[] intToByteArray(int value) {
		byte[] byteArray = { (byte) (value & 0xFF), (byte) ((value >> 8) & 0xFF),
	              (byte) ((value >> 16) & 0xFF), (byte) ((value >> 24) & 0xFF) };
	    return byteArray;
	}
	
	/**
	 * Keeps only the low 8 bits of each argument, one byte per argument; for example, 0x1FF
	 * becomes 0xFF.
	 */
	public static byte[] intToByte(int ... value) {
		byte[] byteArray = new byte[value.length];
		for(int i = 0; i < value.length; i++){
			byteArray[i] = (byte) (value[i] & 0xFF);
		}
	    return byteArray;
	}
	
	public static byte[] charToByte(char value){
		byte[] byteArray = { (byte) (value & 0xFF) };
		return byteArray;
	}
	
	public static byte[] shortToByteArray(short value){
		byte[] byteArray = { (byte) (value & 0xFF), (byte) ((value >> 8) & 0xFF) };
		return byteArray;
	}
	
	/**
	 * Any length other than 2 returns -1; {0x34, 0x12} gives 0x1234, and {0xFF, 0xFF} gives -1 as
	 * well, because the short is signed.
	 */
	public static short byteArrayToShort(byte[] b) {
		short sValue = -1;
		if(b.length == 2){
			 sValue = (short)((b[0] & 0xFF) | (b[1] & 0xFF) << 8);
		}
		return sValue; 
	}
	
	/**
	 * Reads exactly b[0] to b[3] in little-endian order, so a shorter array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static int byteArraytoInt(byte[] b){
		return (b[0] & 0xFF) | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16 | (b[3] & 0xFF) << 24; 
	}



	public int getStx() {
		return STX;
	}

	public int getEtx() {
		return ETX;
	}
	
	public void setCommand(int command){
		this.command = command;
	}
	public int getCommand(){
		return this.command;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
	
	public short getErrorCode() {
		return errorCode;
	}

	public int getResultCode() {
		if(getLength() == 1){
			// A single byte is sign-extended, so 0xFF yields -1. For lengths other than 1 or 2,
			// the earlier resultCode, initially 0, is returned unchanged.
			resultCode = getData()[0];
		}else if(getLength() == 2){
			resultCode = byteArrayToShort(this.data);
		}
	    return resultCode;
	}
	
	private byte[] createUserData(){
		return null;
	}
	
	public byte[] getByteData(){
		// The checksum is computed before packing, over the same type, command and data written
		// below. With 2 data bytes the frame is 7 bytes, the size read() expects.
		int crcCode = createCrcCode();
		int reqDataLen = getLength();
		//Stx(1) + Type(1) + Command(1) + Data(n) + CRC(1) + Etx(1)
		int reqLen = 5 + reqDataLen;
		ByteBuffer byteBuffer = ByteBuffer.allocate(reqLen);
		byteBuffer.put((byte)getStx());
		byteBuffer.put((byte)getType());
		byteBuffer.put((byte)getCommand());
		if(data != null){
		    byteBuffer.put(data);	
		}
		byteBuffer.put((byte)crcCode);
		byteBuffer.put((byte)getEtx());
		return byteBuffer.array();
		
	}
	/**
	 * CRC 검증 코드 생성
	 * @return CRC 검증 코드
	 */
	public int createCrcCode(){
		// The sum is kept in a byte, so it wraps modulo 256. For example, type 1, command 3 and
		// data {0x10, 0x20} give 52 (0x34), while type 0x80 with command 0x90 gives 0x110, which
		// wraps to 0x10.
		byte crc = 0;
		crc += getType();
		crc += getCommand();
		byte[] bArray = getData();
		if(bArray != null){
			for(byte b : bArray){
				crc += b & 0xFF;
			}
		}
		// The mask returns the wrapped sum as 0 to 255, so it can be compared with the unsigned
		// value that read() gets from the stream.
		return crc & 0XFF;
	}



	
	

}
