package fi.dallatra.ape.bt;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import fi.dallatra.ape.R;
import fi.dallatra.ape.util.ApeUtil;

import java.util.ArrayList;

/**
 * Lets the user pick one of the paired Bluetooth devices, e.g. the receipt printer. The purpose
 * text comes in the extra "BluetoothActivity.EXTRA_QUERY_DEVICE_TYPE" and is shown as the title.
 * The chosen MAC address goes back with RESULT_OK in "BluetoothActivity.RESULT_DEVICE_ADDRESS";
 * the first row answers an empty address, meaning no device.
 */
public class BluetoothActivity extends Activity {

    private static final int PERMISSION_CONNECT = 1;

    private ListView listView;
    private final ArrayList<String> addresses = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApeUtil.onActivityCreateSetTheme(this);
        setTitle(getIntent().getStringExtra("BluetoothActivity.EXTRA_QUERY_DEVICE_TYPE"));

        listView = new ListView(this);
        setContentView(listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent result = new Intent();
                result.putExtra("BluetoothActivity.RESULT_DEVICE_ADDRESS", addresses.get(position));
                setResult(RESULT_OK, result);
                finish();
            }
        });

        // From Android 12 on, reading the paired devices needs BLUETOOTH_CONNECT at run time.
        if (Build.VERSION.SDK_INT >= 31 && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] { Manifest.permission.BLUETOOTH_CONNECT }, PERMISSION_CONNECT);
        }
        listDevices();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        listDevices();
    }

    private void listDevices() {
        ArrayList<String> names = new ArrayList<String>();
        addresses.clear();
        names.add(getString(R.string.no2));
        addresses.add("");

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && (Build.VERSION.SDK_INT < 31 || checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED)) {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                names.add(device.getName() + "\n" + device.getAddress());
                addresses.add(device.getAddress());
            }
        }
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }
}
