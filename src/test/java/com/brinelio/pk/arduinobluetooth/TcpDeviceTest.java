/*
 * Drives ControlActivity against a local TCP server that plays the device. Each test enters the
 * server's address and port through SettingDialog, then checks what the app writes, reads and
 * shows. A background thread accepts connections and gives each one a reader thread that collects
 * the bytes written to it. The test thread polls that shared state through waitFor, which also
 * runs the main looper so the app's handler messages and toasts get delivered. tearDown pauses the
 * activity before closing the server and sockets so every thread can end.
 */
package com.brinelio.pk.arduinobluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.brinelio.pk.arduinobluetooth.connect.ConnectionData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The device is a ServerSocket on 127.0.0.1; its address reaches the app through SettingDialog.
 */
@RunWith(RobolectricTestRunner.class)
public class TcpDeviceTest {
    /** One accepted connection and what the app wrote on it. */
    static class Connection {
        final Socket socket;
        /**
         * Appended by the reader thread and read by the test thread, hence the synchronized
         * StringBuffer. Each byte becomes one char.
         */
        final StringBuffer received = new StringBuffer();
        /**
         * Set by the reader thread once read returns end of stream or throws, that is, once either
         * side has closed the socket.
         */
        volatile boolean closed;

        Connection(Socket socket) {
            this.socket = socket;
        }
    }

    /**
     * The accept thread adds to this list while tests iterate it, so a copy-on-write list keeps
     * iteration free of concurrent changes.
     */
    private final List<Connection> connections = new CopyOnWriteArrayList<>();
    private ServerSocket server;
    private ActivityController<ControlActivity> controller;
    private ControlActivity activity;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which is read back with getLocalPort. Binding
        // to loopback keeps the device on this machine.
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                // The loop only ends when server.close() in tearDown makes accept throw.
                while (true) {
                    Connection connection = new Connection(server.accept());
                    connections.add(connection);
                    new Thread(() -> {
                        try {
                            InputStream in = connection.socket.getInputStream();
                            for (int b; (b = in.read()) != -1; ) {
                                connection.received.append((char) b);
                            }
                        } catch (IOException ignored) {
                        }
                        connection.closed = true;
                    }).start();
                }
            } catch (IOException ignored) {
            }
        }).start();
        // setup() brings the activity to the resumed state. Its adapter stays null, and nothing
        // connects, until a device is set.
        controller = Robolectric.buildActivity(ControlActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() throws IOException {
        // Pausing first lets the activity close its own connection. Closing the server then ends
        // the accept thread, and closing each socket ends its reader thread.
        controller.pause();
        server.close();
        for (Connection connection : connections) {
            connection.socket.close();
        }
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 250 times at 20 ms each, about 5 seconds, idling the main looper every round
        // so messages posted by the app are handled. The final assert fails the test if the
        // condition never held.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    static int iconOf(BaseActivity activity) {
        ImageButton led = activity.findViewById(R.id.btn_contol_led);
        // Returns the resource id the LED's drawable was created from, which tells light_on from
        // light_off. ControlActivityTest uses it too.
        return shadowOf(led.getDrawable()).getCreatedFromResId();
    }

    private boolean toastShown(int id) {
        return activity.getString(id).equals(ShadowToast.getTextOfLatestToast());
    }

    private SettingDialog openSettings() {
        activity.findViewById(R.id.btn_connect).performClick();
        // peek leaves the request queued so that close() can take it later with
        // getNextStartedActivityForResult.
        Intent intent = shadowOf(activity).peekNextStartedActivityForResult().intent;
        // The dialog is built as its own activity from the same intent the control screen started.
        return Robolectric.buildActivity(SettingDialog.class, intent).setup().get();
    }

    /** Presses a button of the settings and hands its result back as the system does. */
    private String close(SettingDialog dialog, int button) {
        dialog.findViewById(button).performClick();
        assertTrue(dialog.isFinishing());
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Hands the dialog's result code and intent to the control screen the way the system
        // delivers onActivityResult.
        shadowOf(activity).receiveResult(request, shadowOf(dialog).getResultCode(),
                shadowOf(dialog).getResultIntent());
        // The OK extra is Y after the OK button and N after cancel.
        return shadowOf(dialog).getResultIntent().getStringExtra("OK");
    }

    private void setDevice(String ip, String port) {
        SettingDialog dialog = openSettings();
        ((EditText) dialog.findViewById(R.id.edit_tcp_ip)).setText(ip);
        ((EditText) dialog.findViewById(R.id.edit_port)).setText(port);
        // OK returns Y even for invalid input; the refusal only shows afterwards, as a toast.
        assertEquals("Y", close(dialog, R.id.btn_ok));
    }

    /** Connects and returns the connection the app speaks on, found by a press of the LED. */
    private Connection connect() throws InterruptedException {
        setDevice("127.0.0.1", "" + server.getLocalPort());
        // Waiting for isConnect before pressing the LED makes sure its byte goes out on the new
        // connection.
        waitFor(() -> activity.adapter.isConnect());
        activity.findViewById(R.id.btn_contol_led).performClick();
        waitFor(() -> connections.stream().anyMatch(c -> c.received.length() > 0));
        // The app's connection is the one that received the LED's byte, so the returned Connection
        // already holds "l".
        return connections.stream().filter(c -> c.received.length() > 0).findFirst().get();
    }

    @Test
    public void settingsShowSavedValuesCancelKeepsThemAndOkConnects() throws Exception {
        SettingDialog dialog = openSettings();
        // Before anything is saved, the dialog shows SettingDialog.DEFAULT_IP and port 5000.
        assertEquals(SettingDialog.DEFAULT_IP,
                ((EditText) dialog.findViewById(R.id.edit_tcp_ip)).getText().toString());
        assertEquals("5000", ((EditText) dialog.findViewById(R.id.edit_port)).getText().toString());
        assertEquals("N", close(dialog, R.id.btn_cancel));
        shadowOf(Looper.getMainLooper()).idle();
        // Cancel creates no connection adapter at all.
        assertNull(activity.adapter);

        setDevice("127.0.0.1", "" + server.getLocalPort());
        waitFor(() -> toastShown(R.string.str_connection_complate));
        assertTrue(activity.adapter.isConnect());
        dialog = openSettings();
        // After a successful OK, the dialog shows the address and port that were last entered.
        assertEquals("127.0.0.1",
                ((EditText) dialog.findViewById(R.id.edit_tcp_ip)).getText().toString());
        assertEquals(String.valueOf(server.getLocalPort()),
                ((EditText) dialog.findViewById(R.id.edit_port)).getText().toString());
    }

    @Test
    public void connectingShowsProgressThenToastsAndTheDeviceClosingIsReported() throws Exception {
        setDevice("127.0.0.1", "" + server.getLocalPort());
        waitFor(() -> toastShown(R.string.str_connection_complate));
        // The progress dialog shown while connecting is the latest dialog, and it is hidden once
        // the connection completes.
        assertSame(activity.connectingDialog, ShadowDialog.getLatestDialog());
        assertFalse(activity.connectingDialog.isShowing());

        // Closing the device's end of the socket is what the app must notice and report with the
        // finish toast.
        for (Connection connection : connections) {
            connection.socket.close();
        }
        waitFor(() -> toastShown(R.string.str_connection_finish));
    }

    @Test
    public void emptyIpOrABadPortIsRefusedWithoutConnecting() throws Exception {
        // An empty IP, an empty port and a port above 65535 must each be refused.
        String[][] devices = {{"", "" + server.getLocalPort()}, {"127.0.0.1", ""}, {"127.0.0.1", "70000"}};
        for (String[] device : devices) {
            ShadowToast.reset();
            setDevice(device[0], device[1]);
            // setDevice has already asserted that OK returned Y; the refusal arrives as a fixed
            // toast message.
            assertEquals("접속정보가 잘못되었습니다.", ShadowToast.getTextOfLatestToast());
        }
        // Gives any connection that was started by mistake time to reach the server before
        // checking that none was accepted.
        Thread.sleep(200);
        assertTrue(connections.isEmpty());
    }

    @Test
    public void ledSendsLThenK() throws Exception {
        Connection device = connect();
        // connect() already pressed the LED once, sending 'l' and turning the icon on. The second
        // press sends 'k' and turns it off.
        assertEquals(R.drawable.light_on, iconOf(activity));
        activity.findViewById(R.id.btn_contol_led).performClick();
        waitFor(() -> device.received.toString().equals("lk"));
        assertEquals(R.drawable.light_off, iconOf(activity));
    }

    /**
     * Offsets are measured from the view's centre, so large values land outside the pad and
     * JoystickView clamps them to its rim.
     */
    private static void touch(View stick, int action, float dx, float dy) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action,
                stick.getWidth() / 2f + dx, stick.getHeight() / 2f + dy, 0);
        stick.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void joysticksDriveTheDevice() throws Exception {
        Connection device = connect();
        View stick = activity.findViewById(R.id.joystickViewRight);
        touch(stick, MotionEvent.ACTION_DOWN, 1000, 0);
        // Holding the press for 200 ms lets the stick's repeat timer run before the moves.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        touch(stick, MotionEvent.ACTION_MOVE, 0, -1000);
        touch(stick, MotionEvent.ACTION_MOVE, 0, 1000);
        touch(stick, MotionEvent.ACTION_MOVE, -1000, 0);
        touch(stick, MotionEvent.ACTION_MOVE, 1, 0);
        touch(stick, MotionEvent.ACTION_UP, 1, 0);
        // The expected text starts with the 'l' sent by connect(). The rest is what the activity
        // writes, in order, for the press, the hold, the three full-strength moves, the move near
        // the centre and the lift.
        waitFor(() -> device.received.toString().equals("lwdasqqq"));
    }

    @Test
    public void framesWithTheRightCrcReachTheScreenAsMessage10() throws Exception {
        List<ConnectionData> frames = new CopyOnWriteArrayList<>();
        Handler screen = activity.handler;
        // Wraps the screen's handler so it records every received-frame message and still forwards
        // all messages, leaving the screen's behaviour unchanged. It is swapped in before
        // connecting.
        activity.handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == BaseActivity.RESPONSE_DEVICE_COMMAND_RECIVE) {
                    frames.add((ConnectionData) msg.obj);
                }
                screen.handleMessage(msg);
            }
        };
        Connection device = connect();
        // Each frame is STX 0x02, type, command, two data bytes, a CRC and ETX 0x03, where the CRC
        // is the low byte of the sum of type, command and data. The first frame sums to 1 + 3 + 5
        // + 0 = 0x09 and the last to 2 + 4 + 1 + 1 = 0x08. The second frame has a wrong CRC and
        // the third a wrong end byte.
        device.socket.getOutputStream().write(new byte[]{
                0x02, 0x01, 0x03, 0x05, 0x00, 0x09, 0x03,   // good
                0x02, 0x01, 0x03, 0x05, 0x00, 0x0A, 0x03,   // wrong CRC
                0x02, 0x01, 0x03, 0x05, 0x00, 0x09, 0x04,   // no ETX
                0x02, 0x02, 0x04, 0x01, 0x01, 0x08, 0x03}); // good
        waitFor(() -> frames.size() == 2);
        assertEquals(1, frames.get(0).getType());
        assertEquals(3, frames.get(0).getCommand());
        assertEquals(5, frames.get(0).getResultCode());
        assertEquals(2, frames.get(1).getType());
        assertEquals(4, frames.get(1).getCommand());
        // The two data bytes 0x01 0x01, read little-endian, give 0x0101.
        assertEquals(0x0101, frames.get(1).getResultCode());
        // Waits and idles again to show that the two bad frames never arrive late.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, frames.size());
    }

    @Test
    public void leavingTheScreenClosesTheConnectionAsANormalClose() throws Exception {
        Connection device = connect();
        ShadowToast.reset();
        // Pausing alone must close the socket, which the server sees as end of stream. It must
        // also be reported with the same finish toast as a close from the device side.
        controller.pause();
        waitFor(() -> device.closed);
        waitFor(() -> toastShown(R.string.str_connection_finish));
    }
}
