/*
 * Lets the user pick a Bluetooth device and starts a connection to it. Saved devices come from
 * dbHelper and fill one list, and devices found by discovery fill the other. show() registers the
 * broadcast receiver and dismiss() unregisters it, so the two calls must come in that order. The
 * receiver and item clicks post messages to the dialog's own Handler, and onResponse() applies
 * them to the lists and buttons on that handler's thread. Choosing a row stores a newly found
 * device and starts a BluetoothConnectAdapter whose messages go to the activity's handler. The
 * dialog then closes itself.
 */
package com.brinelio.pk.arduinobluetooth.connect;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brinelio.pk.arduinobluetooth.BaseActivity;
import com.brinelio.pk.arduinobluetooth.R;

import java.util.ArrayList;
import java.util.List;

public class BluetoothSelectDialog extends Dialog implements View.OnClickListener, AdapterView.OnItemClickListener{
    /**
     * Message codes handled by onResponse(); they only travel through this dialog's own handler.
     */
    public static final int ADD_BT_DEVICE = 1000;
    public static final int CLOSE_DIALOG = 1001;
    public static final int SEARCH_DONE = 1002;
    /**
     * Request code for the enable-Bluetooth activity result; the result is delivered to the owning
     * activity, not to this dialog.
     */
    public static final int REQUEST_ENABLE_BT = 1;

    private DBHelper dbHelper;

    private Button btn_Search;
    private FrameLayout searchingContainer;

    public Activity context;
    public ListView usededListView;
    public ListView searchedListView;

    /**
     * Devices found in the current search; the same list object is reused across searches and only
     * ever emptied, never replaced.
     */
    public List<BluetoothDevice> BluetoothDevices;

    protected Handler handler;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The getDefaultAdapter() result in this branch is discarded, so a state change has no
            // effect on the dialog.
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                BluetoothAdapter.getDefaultAdapter();
            } else if (action.equals(BluetoothDevice.ACTION_FOUND)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Message msg = Message.obtain(handler, ADD_BT_DEVICE ,device);
                handler.sendMessage(msg);
            } else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                // If discovery found nothing, a single null placeholder goes into the list;
                // onItemClick ignores a null row and getView sets no text for it.
                if(BluetoothDevices.size() ==0) {
                    BluetoothDevices.add(null);
                }
                Message msg = Message.obtain(handler, SEARCH_DONE);
                handler.sendMessage(msg);
            }
        }
    };

    public BluetoothSelectDialog(Activity context) {
        super(context);
        this.context = context;
        this.dbHelper = new DBHelper(context);
        BluetoothDevices = new ArrayList<>();
        // A Handler built with no looper argument is bound to the creating thread's looper, so
        // onResponse() runs on that thread, normally the UI thread.
        this.handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                onResponse(msg);
            }
        };

    }

    protected void onResponse(Message msg) {
        switch (msg.what) {
            case ADD_BT_DEVICE:
                BluetoothDevice device = (BluetoothDevice)msg.obj;
                // Devices are appended in the order ACTION_FOUND arrives, with no check against
                // earlier entries, and the whole adapter is rebuilt each time.
                if(device != null){
                    BluetoothDevices.add(device);
                    setList(BluetoothDevices, searchedListView);
                }
                break;

            case CLOSE_DIALOG:
                // The isShowing() guard keeps dismiss(), and its unregisterReceiver, from running
                // again on a dialog that is already closed.
                if(isShowing()) dismiss();
                break;

            case SEARCH_DONE:
                bluetoothSearchStop();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bluetooth_select_dialog);
        setTitle(context.getString(R.string.str_bluetoothDialog_title));

        List<BluetoothDevice> usedBluetoothDevices = getUsededBluetoothDevice();
        usededListView = findViewById(R.id.list_usededDevices);
        usededListView.setOnItemClickListener(this);
        // The saved list is left without an adapter when the database returns nothing.
        if(!usedBluetoothDevices.isEmpty()){
            setList(usedBluetoothDevices, usededListView);
        }

        searchedListView = findViewById(R.id.list_searchedDevices);
        searchedListView.setOnItemClickListener(this);

        btn_Search = findViewById(R.id.btn_search);
        btn_Search.setOnClickListener(this);
        searchingContainer = findViewById(R.id.search_progress_container);
    }

    /**
     * DB에 저장된 블루투스 디바이스 목록을 조회
     * @return List<BluetoothDevice> 블루투스 디바이스 목록
     */
    protected List<BluetoothDevice> getUsededBluetoothDevice(){
        return dbHelper.getAll();
    }

    @Override
    public void dismiss(){
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        // Discovery is cancelled first so a search does not keep running after the dialog is gone;
        // unregisterReceiver throws if show() never registered the receiver.
        btAdapter.cancelDiscovery();

        dbHelper.cleanup();
        context.unregisterReceiver(receiver);
        super.dismiss();
    }

    @Override
    public void show(){
        super.show();
        // The same receiver is registered once per action; a single unregisterReceiver in
        // dismiss() removes all three.
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(receiver, filter);
        filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        context.registerReceiver(receiver, filter);
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        context.registerReceiver(receiver, filter);
    }

    private void bluetoothSearchStart(){
        btn_Search.setText(context.getString(R.string.stop));
        searchingContainer.setVisibility(View.VISIBLE);
    }

    private void bluetoothSearchStop(){
        // Called only for SEARCH_DONE, which follows ACTION_DISCOVERY_FINISHED, so the UI resets
        // both when discovery ends by itself and after cancelDiscovery().
        btn_Search.setText(context.getString(R.string.search));
        searchingContainer.setVisibility(View.INVISIBLE);
    }



    /**
     * 리스트에 데이터 설정
     * @param list 데이터 목록
     * @param listView 표시할 리스트뷰
     */
    private void setList(List<BluetoothDevice> list, ListView listView){
        // A new adapter is built on every call; showButton is true only for the saved list, so
        // only saved rows can show a Delete button.
        ArrayAdapter adapter = new BluetoothDeviceAdapter(context,
                android.R.layout.simple_list_item_1, list, listView == usededListView);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        ViewGroup.LayoutParams lp = listView.getLayoutParams();
        // With more than one row, the height is fixed at 100 px. Otherwise it is WRAP_CONTENT.
        lp.height = list.size() > 1 ? 100 : ViewGroup.LayoutParams.WRAP_CONTENT;
        listView.setLayoutParams(lp);
    }

    /**
     * 블루투스 디바이스 전환
     * 블루투스가 꺼져있는경우 켜기
     * 검색기능 ON
     * 검색 중이면 검색 OFF
     */
    protected void switchBluetoothDevice(){

        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if(btAdapter != null){
            // When Bluetooth is off, the method only asks to enable it and does not start a
            // search, so the user must press the button again afterwards.
            if(!btAdapter.isEnabled()){
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                context.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }else if(!btAdapter.isDiscovering()){
                bluetoothSearchStart();
                btAdapter.startDiscovery();
            }else{
                // Cancelling triggers ACTION_DISCOVERY_FINISHED, which in turn posts SEARCH_DONE
                // and restores the button text.
                btAdapter.cancelDiscovery();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.btn_search:
                // Every press clears earlier results, even a press that cancels a running search;
                // removeAll with the list itself empties it while keeping the same object.
                if(!BluetoothDevices.isEmpty()){
                    BluetoothDevices.removeAll(BluetoothDevices);
                    setList(BluetoothDevices, searchedListView);
                }
                switchBluetoothDevice();
                break;
        }
    }

    /**
     * 아이템 선택 시 처리
     * 스레드 생성 및 시작
     * @param parent 부모 뷰
     * @param view 뷰
     * @param position 포지션
     * @param id id
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {

        BluetoothDevice item =  (BluetoothDevice) parent.getItemAtPosition(position);
        // The null row that an empty search leaves is not a device.
        if(item == null) return;
        // Only rows picked from the searched list are stored, and only when no saved device has
        // the same address; picks from the saved list go straight to the connection.
        if(parent.getId() == R.id.list_searchedDevices){
            boolean isDuplicate = false;
            for(BluetoothDevice device : getUsededBluetoothDevice()){
                if(item.getAddress().equals(device.getAddress())){
                    isDuplicate = true;
                    break;
                }
            }

            if(!isDuplicate) dbHelper.insert(item);
        }

        // The connection reports to the activity's handler, so context must be a BaseActivity; the
        // activity receives the thread only after it has started.
        BluetoothConnectAdapter thread = new BluetoothConnectAdapter(((BaseActivity)context).getHandler(), item);
        thread.start();
        ((BaseActivity)context).setAdapter(thread);
        // Closing goes through the handler instead of calling dismiss() directly, so it runs in
        // onResponse() with the isShowing() check.
        Message msg = Message.obtain(handler, CLOSE_DIALOG);
        handler.sendMessage(msg);
    }

    public class BluetoothDeviceAdapter extends ArrayAdapter<BluetoothDevice> {

        /**
         * Holds the same list object passed to super, so getView reads the list the adapter
         * displays.
         */
        private List item;
        private boolean showButton;

        public BluetoothDeviceAdapter(Context context, int textViewResourceId, List objects, boolean showButton) {
            super(context, textViewResourceId, objects);
            item = objects;
            this.showButton = showButton;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final BluetoothDevice device = (BluetoothDevice)item.get(position);
            View rowView = convertView;
            // Reuse views
            if (rowView == null) {
                LayoutInflater inflater =
                        (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // A view is inflated only when no recycled row is offered; otherwise the old row
                // is refilled.
                rowView = inflater.inflate(R.layout.button_array_view, null);
            }

            if(device != null){
                TextView name = rowView.findViewById(R.id.list_with_button_text_name);
                TextView address = rowView.findViewById(R.id.list_with_button_text_address);
                Button btn = rowView.findViewById(R.id.list_with_button_button);
                // The button is made non-focusable so that tapping the row still triggers
                // onItemClick on the ListView.
                btn.setFocusable(false);
                // The button is only made visible here, never hidden; a row from the searched list
                // keeps the visibility the layout gives it.
                if(showButton){
                    btn.setVisibility(View.VISIBLE);
                }
                name.setText(device.getName());
                address.setText(" - " + device.getAddress());
                btn.setText("Delete");
                btn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // After the delete, the saved list is reloaded from the database and gets
                        // a fresh adapter.
                        dbHelper.delete(device);
                        List<BluetoothDevice> usedBluetoothDevices = getUsededBluetoothDevice();
                        setList(usedBluetoothDevices, usededListView);

                    }
                });
            }

            return  rowView;
        }

    }
}
