// Stand-in for the casting SDK (com.connectsdk), which no registry here serves: only the members
// that com.solvolia.casting calls.
// The picker dialog lists the discovered devices as ConnectableDevice items.
package com.connectsdk.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.connectsdk.discovery.DiscoveryManager;

public class DevicePicker {
    private final Activity activity;
    private AlertDialog dialog;
    private ConnectableDevice pickedDevice;

    public DevicePicker(Activity activity) {
        this.activity = activity;
    }

    public AlertDialog getPickerDialog(String title, final AdapterView.OnItemClickListener listener) {
        ListView list = new ListView(activity);
        // Shows only the devices found before this call and never refreshes, whereas the SDK's
        // picker listens to discovery and updates its list as devices appear or leave.
        list.setAdapter(new ArrayAdapter<ConnectableDevice>(activity, android.R.layout.simple_list_item_1,
                DiscoveryManager.getInstance().getCompatibleDevices()));
        dialog = new AlertDialog.Builder(activity).setTitle(title).setView(list).create();
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();
                listener.onItemClick(parent, view, position, id);
            }
        });
        return dialog;
    }

    public void pickDevice(ConnectableDevice device) {
        pickedDevice = device;
    }

    public void cancelPicker() {
        if (pickedDevice != null) pickedDevice.cancelPairing();
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }
}
