/*
 * Settings screen for the device IP and port. It fills two fields from the shared preferences
 * store, using the defaults when nothing is saved. On OK it writes both values back and returns
 * "OK"="Y" to the caller; Cancel writes nothing and returns "N". Saving fires the change listener
 * that each live BaseActivity registered on the same store.
 */
package com.brinelio.pk.arduinobluetooth;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;

public class SettingDialog extends AppCompatActivity {

    private EditText editTcpIp, editPort;
    private LinearLayout connect_edit_layout;


    // 서버 접속시 이용하는 SharedPreferences key와 기본 데이터
    public static final String TAP_PREFERENCES = "tap_preferences";
    public static final String KEY_DEVICE_IP = "key_device_ip";
    public static final String KEY_DEVICE_PORT = "key_device_port";
    public static final String KEY_CONNECT = "key_connect";

    /**
     * These defaults are used both here and by BaseActivity.connectDevice when no value is stored.
     */
    public static final String DEFAULT_IP = "192.168.12.101";
    public static final int DEFAULT_PORT = 5000;

    public SharedPreferences preferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 다이얼로그의  타이틀 바를 제거한다.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.setting_dialog);

        // 에디트 텍스트 필드 초기화
        editTcpIp = findViewById(R.id.edit_tcp_ip);
        editPort = findViewById(R.id.edit_port);

        connect_edit_layout = findViewById(R.id.connect_edit_layout);

        preferences = getSharedPreferences(TAP_PREFERENCES, MODE_PRIVATE);

        if (preferences != null) {
            editTcpIp.setText(preferences.getString(KEY_DEVICE_IP, DEFAULT_IP));
            editPort.setText(Integer.toString(preferences.getInt(KEY_DEVICE_PORT, DEFAULT_PORT)));
        }
    }

    public void onClickOk(View v) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_DEVICE_IP, editTcpIp.getText().toString());
        int port = -1;
        try {
            port = Integer.parseInt(editPort.getText().toString());
        } catch (NumberFormatException e) {
            // Empty or non-numeric text is stored as -1, which connectDevice refuses.
        }
        editor.putInt(KEY_DEVICE_PORT, port);

        // commit notifies registered listeners once for each key that changed, so changing both IP
        // and port calls each BaseActivity's onSharedPreferenceChanged twice; the caller's
        // onActivityResult then calls connectDevice once more.
        editor.commit();

        // 결과 값을 Intent에 설정
        Intent _intent = getIntent();
        _intent.putExtra("OK", "Y");
        // 데이터를 Activity Result로 보냄
        setResult(RESULT_OK, _intent);
        // 액티비티 종료
        finish();
    }

    public void onClickCancle(View v) {
        // 결과 값을 Intent에 설정
        Intent _intent = getIntent();
        _intent.putExtra("OK", "N");
        // Cancel also reports RESULT_OK, with "N", so callers must check the extra rather than the
        // result code.
        setResult(RESULT_OK, _intent);

        // 액티비티 종료
        finish();
    }
}
