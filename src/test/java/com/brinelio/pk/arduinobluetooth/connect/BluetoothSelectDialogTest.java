/*
 * Exercises the control screen's Bluetooth device picker: searching, picking, connecting, sending,
 * disconnecting, forgetting and storing devices. Each test opens the dialog from the Bluetooth
 * button and feeds discovery results in as broadcasts. It then checks the list views, the toasts
 * and the rows DBHelper holds. pickAndDisconnect waits out each connection thread so the next pick
 * starts with none running.
 */
package com.brinelio.pk.arduinobluetooth.connect;

import static com.brinelio.pk.arduinobluetooth.TcpDeviceTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.brinelio.pk.arduinobluetooth.ControlActivity;
import com.brinelio.pk.arduinobluetooth.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.UUID;

/**
 * Robolectric's Bluetooth shadows stand in for the radio and the remote device.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothSelectDialogTest {
    private static final String ADDRESS = "00:11:22:33:AA:BB";
    private ControlActivity activity;

    @Before
    public void setUp() {
        // Both permissions are granted up front, so the permission check passes and no request is
        // made.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // The radio reports itself enabled before the activity starts.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        activity = Robolectric.setupActivity(ControlActivity.class);
    }

    private BluetoothSelectDialog openDialog() {
        activity.findViewById(R.id.btn_bluetooth).performClick();
        return (BluetoothSelectDialog) ShadowDialog.getLatestDialog();
    }

    private void pick(ListView list, int position) {
        // A fresh row view is built for the click, and the looper is idled so the work the click
        // posts gets run.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void broadcast(Intent intent) {
        // sendBroadcast only queues the intent; idling the main looper delivers it to the dialog's
        // receivers.
        activity.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent found(String address) {
        return new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, ShadowBluetoothDevice.newInstance(address));
    }

    /** Picks a device and, once its connection is up (or has failed), presses Bluetooth to end it. */
    private void pickAndDisconnect(ListView list, int position) throws InterruptedException {
        pick(list, position);
        ConnectAdapter thread = activity.adapter;
        // A connection thread either reports connected or ends when the connection fails, and
        // either outcome ends this first wait.
        waitFor(() -> thread.isConnect() || !thread.isAlive());
        if (thread.isConnect()) {
            // Pressing Bluetooth while connected ends the connection, as the first test checks.
            activity.findViewById(R.id.btn_bluetooth).performClick();
        }
        // Waiting for the thread to end keeps a later pick from overlapping this connection.
        waitFor(() -> !thread.isAlive());
    }

    /** Searches, lets the radio find the device and picks it from the search list. */
    private void findAndPick(String address) throws InterruptedException {
        BluetoothSelectDialog dialog = openDialog();
        dialog.findViewById(R.id.btn_search).performClick();
        broadcast(found(address));
        pickAndDisconnect(dialog.searchedListView, 0);
    }

    private int stored() {
        // A separate helper reads the same database file and is closed straight after counting.
        DBHelper dbHelper = new DBHelper(activity);
        int count = dbHelper.getAll().size();
        dbHelper.cleanup();
        return count;
    }

    @Test
    public void searchPickConnectSendAndDisconnect() throws Exception {
        BluetoothSelectDialog dialog = openDialog();
        dialog.findViewById(R.id.btn_search).performClick();
        // While searching, the button reads stop, the progress area is visible and the adapter is
        // discovering.
        assertEquals(activity.getString(R.string.stop),
                ((Button) dialog.findViewById(R.id.btn_search)).getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.search_progress_container).getVisibility());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());

        BluetoothDevice device = ShadowBluetoothDevice.newInstance(ADDRESS);
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // One found device gives one row. The finish broadcast restores the button text and hides
        // the progress area.
        assertEquals(1, dialog.searchedListView.getCount());
        assertEquals(activity.getString(R.string.search),
                ((Button) dialog.findViewById(R.id.btn_search)).getText().toString());
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.search_progress_container).getVisibility());

        pick(dialog.searchedListView, 0);
        // Picking closes the dialog and stores the device before the connection completes.
        assertFalse(dialog.isShowing());
        assertEquals(1, stored());
        waitFor(() -> activity.getString(R.string.str_connection_complate)
                .equals(ShadowToast.getTextOfLatestToast()));

        activity.findViewById(R.id.btn_contol_led).performClick();
        // The shadow socket for this device and UUID exposes what the app wrote, so the LED's 'l'
        // can be read back from its sink.
        InputStream sink = shadowOf(device.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).getOutputStreamSink();
        assertEquals('l', sink.read());

        activity.findViewById(R.id.btn_bluetooth).performClick();
        waitFor(() -> activity.getString(R.string.str_connection_finish)
                .equals(ShadowToast.getTextOfLatestToast()));
        // After the finish toast, the adapter reports that it is not connected.
        assertFalse(activity.adapter.isConnect());
    }

    @Test
    public void aRepeatSearchEmptiesTheListAndItsBlankRowPicksNothing() throws Exception {
        BluetoothSelectDialog dialog = openDialog();
        View search = dialog.findViewById(R.id.btn_search);
        search.performClick();
        broadcast(found(ADDRESS));
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertEquals(1, dialog.searchedListView.getCount());

        search.performClick();
        // Starting a second search clears the earlier results.
        assertEquals(0, dialog.searchedListView.getCount());

        // nothing found leaves a blank row, shown once another device turns up
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        broadcast(found("00:11:22:33:AA:CC"));
        // The count of 2 is the blank row plus the new device, with the blank row first.
        assertEquals(2, dialog.searchedListView.getCount());
        // Picking the blank row keeps the dialog open and stores nothing.
        pick(dialog.searchedListView, 0);
        assertTrue(dialog.isShowing());
        assertEquals(0, stored());
    }

    @Test
    public void deleteForgetsAStoredDevice() throws Exception {
        findAndPick(ADDRESS);
        BluetoothSelectDialog dialog = openDialog();
        // The earlier pick left one row in the list of used devices.
        assertEquals(1, dialog.usededListView.getCount());

        View row = dialog.usededListView.getAdapter().getView(0, null, dialog.usededListView);
        Button delete = row.findViewById(R.id.list_with_button_button);
        // Rows of the stored list carry a visible delete button, and clicking it removes both the
        // row and the database entry.
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        assertEquals(0, dialog.usededListView.getCount());
        assertEquals(0, stored());
    }

    @Test
    public void aDeviceIsStoredOnceByAddress() throws Exception {
        findAndPick(ADDRESS);
        // Finding and picking the same address again adds no second row.
        findAndPick(ADDRESS);
        assertEquals(1, stored());

        // picked from the stored list: not stored again
        pickAndDisconnect(openDialog().usededListView, 0);
        assertEquals(1, stored());

        // A different address is stored as a new row.
        findAndPick("00:11:22:33:AA:CC");
        assertEquals(2, stored());
    }
}
