/*
 * Launches the control screen under Robolectric and checks that it runs full screen, that both
 * joysticks are laid out, and what the LED, connect and Bluetooth buttons do while no device is
 * connected.
 */
package com.brinelio.pk.arduinobluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.WindowManager;

import com.brinelio.pk.arduinobluetooth.connect.BluetoothSelectDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ControlActivityTest {

    @Test
    public void controlScreenOpensFullScreenAndEachButtonReachesMOnClick() {
        // setupActivity drives the activity through create, start, resume and visible, so its
        // views have been measured and a width above zero shows that layout ran.
        ControlActivity activity = Robolectric.setupActivity(ControlActivity.class);
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue(activity.findViewById(R.id.joystickViewLeft).getWidth() > 0);
        assertTrue(activity.findViewById(R.id.joystickViewRight).getWidth() > 0);

        // LED with no device: the icon turns on and the user is told nothing is connected
        activity.findViewById(R.id.btn_contol_led).performClick();
        assertEquals(R.drawable.light_on, TcpDeviceTest.iconOf(activity));
        assertEquals(activity.getString(R.string.str_devicenotconnected),
                ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.btn_connect).performClick();
        // The connect button starts SettingDialog, and getNextStartedActivity takes that intent
        // off the queue of started activities.
        assertEquals(SettingDialog.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.btn_bluetooth).performClick();
        // The Bluetooth button shows the device picker as a dialog, not as a new activity.
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog() instanceof BluetoothSelectDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
