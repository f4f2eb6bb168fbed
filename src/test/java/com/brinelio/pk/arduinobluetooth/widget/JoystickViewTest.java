/*
 * Checks JoystickView's values through the left stick of a real ControlActivity, with the test
 * itself as the listener recording each callback as a string. Touches are placed relative to the
 * stick's centre. moveTo turns an angle and a share of the pad's radius into such a touch, so the
 * recorded angle, power and direction can be compared sector by sector.
 */
package com.brinelio.pk.arduinobluetooth.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.brinelio.pk.arduinobluetooth.BaseActivity;
import com.brinelio.pk.arduinobluetooth.ControlActivity;
import com.brinelio.pk.arduinobluetooth.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JoystickViewTest implements JoystickView.OnJoystickMoveListener {
    private final List<String> values = new ArrayList<>();
    private JoystickView stick;
    private float padRadius;

    @Before
    public void setUp() {
        stick = Robolectric.setupActivity(ControlActivity.class).findViewById(R.id.joystickViewLeft);
        // Repeats every 200 ms while the stick is held.
        stick.setOnJoystickMoveListener(this, 200);
        // Mirrors onSizeChanged: the pad is the half-size minus a quarter for the knob, which is
        // three quarters of half the shorter side.
        padRadius = Math.min(stick.getWidth(), stick.getHeight()) / 2f * 3 / 4;
    }

    private void touch(int action, double dx, double dy) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, (float) (stick.getWidth() / 2f + dx),
                (float) (stick.getHeight() / 2f + dy), 0);
        stick.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Moves the knob to the angle (degrees clockwise from up) at a share of the pad's radius. */
    private String moveTo(int angle, double share) {
        double r = padRadius * share, rad = Math.toRadians(angle);
        // Screen y grows downward, so up is a negative y. Angle 90 at share 1 puts the touch at
        // (padRadius, 0).
        touch(MotionEvent.ACTION_MOVE, r * Math.sin(rad), -r * Math.cos(rad));
        // onPointValueChanged records nothing, so the last entry is the changed value from this
        // move.
        return values.get(values.size() - 1);
    }

    @Test
    public void angleGivesTheDirectionInEachSectorAndPowerIsHeldTo100() {
        touch(MotionEvent.ACTION_DOWN, 0, 0);
        // A press at the exact centre reports angle 0, power 0 and direction 0.
        assertEquals("down 0 0 0", values.get(0));
        assertEquals("changed 0 100 " + BaseActivity.DIRECTION_UP, moveTo(0, 1));
        // 22 and 23 degrees sit on either side of the 22.5 degree boundary between UP and
        // RIGHT_UP.
        assertEquals("changed 22 50 " + BaseActivity.DIRECTION_UP, moveTo(22, 0.5));
        assertEquals("changed 23 50 " + BaseActivity.DIRECTION_RIGHT_UP, moveTo(23, 0.5));
        // Three times the radius is clamped to the rim, so power is held at 100.
        assertEquals("changed 90 100 " + BaseActivity.DIRECTION_RIGHT, moveTo(90, 3));
        assertEquals("changed 135 25 " + BaseActivity.DIRECTION_RIGHT_BOTTOM, moveTo(135, 0.25));
        assertEquals("changed 180 100 " + BaseActivity.DIRECTION_BOTTOM, moveTo(180, 1));
        assertEquals("changed 225 100 " + BaseActivity.DIRECTION_LEFT_BOTTOM, moveTo(225, 1));
        assertEquals("changed 270 100 " + BaseActivity.DIRECTION_LEFT, moveTo(270, 1));
        assertEquals("changed 315 100 " + BaseActivity.DIRECTION_LEFT_UP, moveTo(315, 1));
        // 338 lies past 337.5 and wraps back to UP.
        assertEquals("changed 338 100 " + BaseActivity.DIRECTION_UP, moveTo(338, 1));
    }

    @Test
    public void heldValueRepeatsUntilTheStickIsLifted() {
        touch(MotionEvent.ACTION_DOWN, padRadius, 0);
        // With a 200 ms interval, 450 ms covers repeats at 200 and 400 ms, which gives the two
        // changed entries.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450));
        assertEquals(List.of("down 90 100 3", "point down", "changed 90 100 3", "changed 90 100 3"),
                values);
        values.clear();
        touch(MotionEvent.ACTION_UP, padRadius, 0);
        // The lift removes the pending repeat, so a further second adds nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(List.of("up 90 100 3", "point up"), values);
    }

    @Override
    public void onValueDown(View view, int angle, int power, int direction) {
        values.add("down " + angle + " " + power + " " + direction);
    }

    @Override
    public void onValueChanged(View view, int angle, int power, int direction) {
        values.add("changed " + angle + " " + power + " " + direction);
    }

    @Override
    public void onValueUp(View view, int angle, int power, int direction) {
        values.add("up " + angle + " " + power + " " + direction);
    }

    @Override
    public void onPointDown(View view, int x, int y, int power) {
        values.add("point down");
    }

    @Override
    public void onPointValueChanged(View view, int x, int y, int power) {
    }

    @Override
    public void onPointUp(View view, int x, int y, int power) {
        values.add("point up");
    }

    @Override
    public void onTurn(int turnDirection) {
    }
}
