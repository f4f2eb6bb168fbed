/*
 * Keeps the Bluetooth devices the user has picked in one SQLite table of address and name, and
 * rebuilds them as BluetoothDevice objects through the default adapter when they are read back.
 * insert and delete write through the writable database and getAll reads through the readable one.
 * cleanup closes the helper once a caller is done with it.
 */
package com.brinelio.pk.arduinobluetooth.connect;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 사용자가 선택한 블루투스 디바이스를 저장하는 DB
 */
public class DBHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "bluetooth_devices.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "devices";

    public DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The table has no key or unique constraint, so every insert adds a row, and storing a
        // device only once per address is left to callers.
        db.execSQL("CREATE TABLE " + TABLE + " (address TEXT NOT NULL, name TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * 저장된 디바이스 목록을 조회
     * @return List<BluetoothDevice> 저장된 순서의 디바이스 목록
     */
    public List<BluetoothDevice> getAll() {
        List<BluetoothDevice> devices = new ArrayList<>();
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        // Only the address column is read, and rows come back ordered by rowid. The stored name
        // plays no part in rebuilding the devices.
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"address"},
                null, null, null, null, "rowid");
        while (cursor.moveToNext()) {
            devices.add(btAdapter.getRemoteDevice(cursor.getString(0)));
        }
        cursor.close();
        return devices;
    }

    public void insert(BluetoothDevice device) {
        ContentValues values = new ContentValues();
        values.put("address", device.getAddress());
        values.put("name", device.getName());
        getWritableDatabase().insert(TABLE, null, values);
    }

    public void delete(BluetoothDevice device) {
        // Removes every row with this address, so repeated rows for one device all go at once.
        getWritableDatabase().delete(TABLE, "address = ?", new String[]{device.getAddress()});
    }

    public void cleanup() {
        close();
    }
}
