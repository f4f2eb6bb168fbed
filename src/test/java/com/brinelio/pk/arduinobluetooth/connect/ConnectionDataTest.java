/*
 * Unit tests for how ConnectionData builds frames, converts little-endian values and reads a
 * result code from its data bytes.
 */
package com.brinelio.pk.arduinobluetooth.connect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ConnectionDataTest {

    @Test
    public void outgoingFrameCarriesDataAndCrc() {
        ConnectionData data = new ConnectionData(0x01);
        data.setCommand(0x03);
        // With no data, a frame is STX 0x02, type, command, CRC and ETX 0x03, and the CRC here is
        // 1 + 3 = 0x04.
        assertArrayEquals(new byte[]{0x02, 0x01, 0x03, 0x04, 0x03}, data.getByteData());
        // intToByte keeps the low byte of each argument, so the data is 0xFF 0x02. The sum 1 + 3 +
        // 0xFF + 2 = 0x105 then leaves a CRC of 0x05.
        data.setData(ConnectionData.intToByte(0xFF, 0x02));
        // the CRC keeps only the low byte of the sum
        assertArrayEquals(new byte[]{0x02, 0x01, 0x03, (byte) 0xFF, 0x02, 0x05, 0x03},
                data.getByteData());
    }

    @Test
    public void byteAndShortConversionsAreLittleEndian() {
        assertArrayEquals(new byte[]{0x78, 0x56, 0x34, 0x12}, ConnectionData.intToByteArray(0x12345678));
        assertEquals(0x12345678, ConnectionData.byteArraytoInt(new byte[]{0x78, 0x56, 0x34, 0x12}));
        assertArrayEquals(new byte[]{(byte) 0xFF, 0x01}, ConnectionData.intToByte(0x1FF, 0x01));
        assertArrayEquals(new byte[]{0x34, 0x12}, ConnectionData.shortToByteArray((short) 0x1234));
        assertEquals(0x1234, ConnectionData.byteArrayToShort(new byte[]{0x34, 0x12}));
        // A one-byte array gives -1 instead of a short.
        assertEquals(-1, ConnectionData.byteArrayToShort(new byte[]{0x01}));
        assertArrayEquals(new byte[]{'w'}, ConnectionData.charToByte('w'));
    }

    @Test
    public void resultCodeReadsOneOrTwoBytes() {
        ConnectionData data = new ConnectionData(1);
        assertEquals(0, data.getResultCode());
        // A single byte is read as a signed value, so 0xFF gives -1; two bytes are read
        // little-endian.
        data.setData(new byte[]{(byte) 0xFF});
        assertEquals(-1, data.getResultCode());
        data.setData(new byte[]{0x34, 0x12});
        assertEquals(0x1234, data.getResultCode());
        data.setData(new byte[]{1, 2, 3});
        assertEquals(0x1234, data.getResultCode());
    }
}
