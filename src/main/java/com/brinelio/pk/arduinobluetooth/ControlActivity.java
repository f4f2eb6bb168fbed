/*
 * Control screen that turns joystick moves and button taps into single-byte commands sent through
 * BaseActivity.sendCommand. Each joystick move picks a letter from the four straight directions,
 * and low power or a release sends 'q'. The LED button toggles between 'l' and 'k' and swaps its
 * icon. The settings button opens SettingDialog for a result and reconnects the socket when it
 * returns 'Y'.
 */
package com.brinelio.pk.arduinobluetooth;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.brinelio.pk.arduinobluetooth.connect.ConnectionData;
import com.brinelio.pk.arduinobluetooth.widget.JoystickView;

public class ControlActivity extends BaseActivity
        implements JoystickView.OnJoystickMoveListener{

    private JoystickView joystickViewLeft;
    private JoystickView joystickViewRight;

    private int curruntAngle        = 0;
    private int curruntPower        = 0;
    private int curruntDirection    = 0;
    /**
     * Holds the last chosen letter, which onValueChanged keeps when a diagonal arrives, so the
     * previous straight command is sent again.
     */
    private char currentCommand = 'e';
    private char oldCommand = 'z';

    private ImageButton button_led;
    private boolean statas_led = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_control);
        init();
    }

    @Override
    public void init () {
        joystickViewLeft = findViewById(R.id.joystickViewLeft);
        joystickViewRight = findViewById(R.id.joystickViewRight);
        button_led = findViewById(R.id.btn_contol_led);

        joystickViewLeft.setTouchLock(true);
        joystickViewRight.setTouchLock(true);

        // Both joysticks report to this one listener, so the left and right sticks produce the
        // same commands.
        joystickViewLeft.setOnJoystickMoveListener(this, 200);
        joystickViewRight.setOnJoystickMoveListener(this, 200);
    }

    @Override
    public void mOnClick(View v) {
        switch (v.getId()) {
            case R.id.btn_contol_led:
                // The icon and state flip even when sendCommand sends nothing, for example with no
                // connected adapter; 'l' goes with the on icon and 'k' with the off icon.
                if(statas_led) {
                    sendCommand(ConnectionData.charToByte('k'));
                        button_led.setImageDrawable(getResources().getDrawable(R.drawable.light_off));
                        statas_led = false;
                }else if(!statas_led){
                        sendCommand(ConnectionData.charToByte('l'));
                        button_led.setImageDrawable(getResources().getDrawable(R.drawable.light_on));
                        statas_led = true;
                }
                break;
            case R.id.btn_bluetooth:
                connectBluetooth();
                break;
            case R.id.btn_connect:
                Intent intent = new Intent(this, SettingDialog.class);
                startActivityForResult(intent, 1);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 matches startActivityForResult above; SettingDialog returns RESULT_OK for
        // both of its buttons, so only the 'Y' extra separates OK from cancel.
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            String okMsg = data.getStringExtra("OK");
            if ("Y".equals(okMsg)) {
                connectDevice();
            }

        }
    }

    @Override
    public void onValueChanged(View view, int angle, int power, int direction) {
        // Maps RIGHT to 'w', LEFT to 's', BOTTOM to 'a' and UP to 'd'; the diagonals 2, 4, 6 and 8
        // match no branch. For example, direction 3 at power 50 sends 'w', and a direction 2 event
        // right after it sends 'w' again.
        if(direction == DIRECTION_RIGHT){
            currentCommand = 'w';
        }else if(direction == DIRECTION_LEFT){
            currentCommand = 's';
        }else if(direction == DIRECTION_BOTTOM){
            currentCommand = 'a';
        }else if(direction == DIRECTION_UP){
            currentCommand = 'd';
        }

        // Power below 20 overrides any direction, so direction 3 at power 10 sends 'q'.
        if(power < 20)
            currentCommand = 'q';

        sendCommand(ConnectionData.charToByte(currentCommand));
    }



    @Override
    public void onPointValueChanged(View view, int x, int y, int power) {
        switch (view.getId()) {
            case R.id.joystickViewLeft:
                break;
            case R.id.joystickViewRight:
                break;
        }
    }

    @Override
    public void onTurn(int turnDirection) {
    }

    /**
     * UP 버튼 떼어었을 경우.
     * @param view
     * @param angle
     * @param power
     * @param direction
     */
    @Override
    public void onValueUp(View view, int angle, int power, int direction) {
        // Releasing a joystick sets 'q' and passes it to sendCommand whatever the last direction
        // was.
        currentCommand = 'q';
        sendCommand(ConnectionData.charToByte(currentCommand));
    }

    /**
     * 포인트 버튼 Down
     * @param view
     * @param x
     * @param y
     * @param power
     */
    @Override
    public void onPointDown(View view, int x, int y, int power) {
    }

    /**
     * 포인트 버틈 Up
     * @param view
     * @param x
     * @param y
     * @param power
     */
    @Override
    public void onPointUp(View view, int x, int y, int power) {
        // Releasing a point sends 'q' as well, the same as onValueUp.
        currentCommand = 'q';
        sendCommand(ConnectionData.charToByte(currentCommand));
    }

    /**
     * 버튼 Down
     * @param view
     * @param angle
     * @param power
     * @param direction
     */
    @Override
    public void onValueDown(View view, int angle, int power, int direction) {
    }
}
