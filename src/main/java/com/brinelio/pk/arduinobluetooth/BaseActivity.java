/*
 * Base screen for the controller app. It gives each subclass full-screen setup, a shared settings
 * store, one progress dialog, and a Handler that turns connection status codes into dialog and
 * toast updates. The adapter field holds the current link. connectDevice builds a TCP socket
 * adapter from the stored IP and port, connectBluetooth either drops a live Bluetooth link or
 * opens a device picker, and sendCommand writes bytes through whichever adapter is set. onPause
 * drops the link, and any change to the settings store starts a fresh socket connection through
 * the preference listener.
 */
package com.brinelio.pk.arduinobluetooth;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.brinelio.pk.arduinobluetooth.connect.BluetoothConnectAdapter;
import com.brinelio.pk.arduinobluetooth.connect.BluetoothSelectDialog;
import com.brinelio.pk.arduinobluetooth.connect.ConnectAdapter;
import com.brinelio.pk.arduinobluetooth.connect.SocketConnectAdapter;
import com.brinelio.pk.arduinobluetooth.util.UserPermission;

import java.net.InetSocketAddress;

public class BaseActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Status codes carried in Message.what; the handler built in onCreate acts on 5 to 8 only, so
     * 9, 10 and 11 reach it with no effect.
     */
    public static final int RESPONSE_DEVICE_COMMAND_RECIVE  = 10;
    public static final int RESPONSE_DEVICE_CONNECT_ERROR   = 11;
    public static final int RESPONSE_DEVICE_COMMAND_SEND    = 9;
    public static final int RESPONSE_PROGRESS_START         = 5;
    public static final int RESPONSE_PROGRESS_STOP          = 6;
    public static final int RESPONSE_DEVICE_CONNECTED       = 7;
    public static final int RESPONSE_DEVICE_DISCONNECTED    = 8;

    /**
     * Movement codes; TURN_LEFT and TURN_RIGHT reuse the numbers 9 and 10 of the response codes,
     * so the two sets must not be mixed in one switch.
     */
    public static final int STOP    = 0;
    public static final int TURN_LEFT   = 9;
    public static final int TURN_RIGHT  = 10;

    // JOYSTICK 관련 필드
    public static final int DIRECTION_UP            = 1;
    public static final int DIRECTION_RIGHT_UP      = 2;
    public static final int DIRECTION_RIGHT         = 3;
    public static final int DIRECTION_RIGHT_BOTTOM  = 4;
    public static final int DIRECTION_BOTTOM        = 5;
    public static final int DIRECTION_LEFT_BOTTOM   = 6;
    public static final int DIRECTION_LEFT          = 7;
    public static final int DIRECTION_LEFT_UP       = 8;

    // 각 액티비티별 핸들러
    public Handler handler;
    /**
     * Static, so it refers to whichever BaseActivity ran onCreate most recently, not to this
     * instance once another screen has been created.
     */
    public static Context mContext;
    // 설정된 SF 값을 관리하기 위하여
    public SharedPreferences preferences;

    // 백그라운드 체크 플래그
    private boolean isForground;

    // 각 액티비티별 소켓 정보
    public ConnectAdapter adapter;

    // 각 액티비티 공통 프로그레스 다이얼로그
    public ProgressDialog connectingDialog;

    // 액티비티 관리자에 등록
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 현재 액티비티를 액티비티 관리자에 등록
        SmartSensorActivityManager.addActivity(this);

        mContext = this;

        // 전체 화면 설정
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // 설정값 저장을 위하여 getSharedPreferences 사용
        preferences = getSharedPreferences(SettingDialog.TAP_PREFERENCES, MODE_PRIVATE);

        // 프리퍼런스 리스너를 등록
        preferences.registerOnSharedPreferenceChangeListener(this);

        // Built once per activity and reused; the handler shows and cancels this same instance on
        // the progress messages.
        connectingDialog = this.getProgressDialog(getString(R.string.str_connecting),
                ProgressDialog.STYLE_SPINNER);

        // 핸들러 초기화
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                // Handler() with no Looper binds to the thread that ran onCreate, the UI thread,
                // so status codes posted to it are handled where the dialog and toasts may be
                // touched.
                switch (msg.what) {
                    case RESPONSE_PROGRESS_START:
                        connectingDialog.show();
                        break;
                    case RESPONSE_PROGRESS_STOP:
                        try {
                            // cancel can throw IllegalArgumentException when the dialog's window
                            // is no longer attached; the exception is only printed, so the handler
                            // carries on.
                            connectingDialog.cancel();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                        break;
                    case RESPONSE_DEVICE_CONNECTED:
                        showToastMessage(getString(R.string.str_connection_complate));
                        break;
                    case RESPONSE_DEVICE_DISCONNECTED:
                        showToastMessage(getString(R.string.str_connection_finish));
                        // A drop is also passed to connectComplete(false), which does nothing here
                        // unless a subclass overrides it.
                        connectComplete(false);
                        break;
                }
            }
        };
    }

    protected void init () {

    }

    public void mOnClick(View v) {

    }

    // 백그라운드 플래그를 설정하고 연결을 끊는다
    @Override
    protected void onPause() {
        // 현재 액티비티가 전면부에 있지 않음을 설정
        isForground = false;
        // The link is dropped whenever the screen leaves the foreground, and onResume only sets
        // the flag, so a new link needs connectDevice or connectBluetooth.
        breakConnection();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Matches the registration in onCreate, so a destroyed activity stops reconnecting on
        // preference changes.
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    // 전면부에 있을 경우 백그라운드 체그 플래그를 설정
    @Override
    protected void onResume() {
        isForground = true;
        super.onResume();
    }

    public void connectComplete(boolean success) {

    }

    // 접속한 액티비티를 다이얼로그에서 반환받기 위함
    public BaseActivity getInstance() {
        return this;
    }

    // 백그라운드 체그 함수
    public boolean isForground() {
        return this.isForground;
    }

    // 핸들러를 반환하는 함수
    public Handler getHandler() {
        return this.handler;
    }

    // 메시지 출력을 위한 함수
    Toast toast = null;
    public void showToastMessage(String message) {
        // One Toast is kept and its text replaced, instead of a new Toast being made for every
        // message.
        if (toast == null) {
            toast = Toast.makeText(this,
                    message,
                    Toast.LENGTH_LONG);
        } else {
            toast.setText(message);
        }

        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        toast.show();
    }

    /**
     * The close button's listener is empty, but the button still closes the dialog, because dialog
     * buttons dismiss it after their listener runs.
     */
    public ProgressDialog getProgressDialog(String message, int style) {
        // Progress
        ProgressDialog progress = new ProgressDialog(this);
        progress.setProgressStyle(style);
        progress.setMessage(message);

        // 닫기 버튼 등록
        progress.setButton(getString(R.string.str_close),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }
        );

        return progress;
    }

    // 연결을 끊기 위한 함수
    public void breakConnection() {
        // Only a live adapter is disconnected; the reference is kept, so isConnect remains the
        // test for whether a link exists.
        if (adapter != null && adapter.isConnect()) {
            adapter.disconnect();
        }
    }

    // 설정된 IP와 포트로 장비와 통신하기 위한 소켓을 생성
    public void connectDevice() {
        // Reads the values saved by SettingDialog and falls back to its defaults when a key is
        // missing.
        String ip = preferences.getString(SettingDialog.KEY_DEVICE_IP,
                SettingDialog.DEFAULT_IP);
        int port = preferences.getInt(SettingDialog.KEY_DEVICE_PORT,
                SettingDialog.DEFAULT_PORT);

        // Any live link on the shared socket adapter is closed before a new adapter replaces the
        // field.
        adapter = SocketConnectAdapter.getInstance();
        if (adapter != null && adapter.isConnect()) {
            adapter.disconnect();
        }

        // 접속은 IP 연결과 port 가 모두 적용된 경우이다.
        if (ip != null && !ip.equals("") && port >= 0 && port <= 65535) {
            // Location Access 권한 요청
            UserPermission.GetPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
            UserPermission.GetPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
            adapter = new SocketConnectAdapter(getHandler(), new InetSocketAddress(ip, port));
            // The new adapter is given this activity's handler, so any status message it sends
            // goes through the switch in onCreate.
            adapter.start();
        } else {
            // Reached for a null or empty IP or a port outside 0 to 65535, such as the -1 stored
            // for port text that can't be parsed; no adapter is started, and the earlier link has
            // already been closed.
            showToastMessage("접속정보가 잘못되었습니다.");
        }
    }

    public void connectBluetooth() {
        // Works as a toggle: when the shared Bluetooth adapter is connected, the call only
        // disconnects; otherwise it opens the device picker.
        adapter = BluetoothConnectAdapter.getInstance();
        if (adapter != null && adapter.isConnect()) {
            adapter.disconnect();
        } else {
            // Location Access 권한 요청
            UserPermission.GetPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
            UserPermission.GetPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);

            BluetoothSelectDialog connectListDialog = new BluetoothSelectDialog
                    (getInstance());
            connectListDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Makes the dialog window background fully transparent.
            connectListDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            connectListDialog.show();
        }
    }

    public void sendCommand(byte [] data) {
        // With no braces, this if wraps the whole if-else below. In the background nothing is sent
        // and no toast appears. In the foreground the bytes go out only through a connected
        // adapter; otherwise the not-connected toast shows.
        if (isForground())
        // 소켓이 접속되어 있는 상태에서만 데이터를 전송한다.
        if (adapter != null && adapter.isConnect()) {
            adapter.sendCommand(data);
        } else {
            showToastMessage(getString(R.string.str_devicenotconnected));
        }
    }

    /**
     * Replaces the current adapter without disconnecting the old one.
     */
    public void setAdapter(ConnectAdapter adapter) {
        this.adapter = adapter;
    }

    // 설정창에서 접속 정보가 변경될 경우 리스너를 활용하여
    // 접속을 새로 갱신하기 위하여 변경 리스너 활용
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // 솔켓 접속을 새로히 한다.
        connectDevice();
    }
}
