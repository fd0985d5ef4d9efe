/*
 * Singleton that drives the casting UI. It builds a ConnectSDK picker dialog, connects the device
 * the user chooses, runs pairing prompts, and keeps the cast menu icon in step with
 * CastingController. setupPicker creates the picker and pairing dialogs against mActivityContext,
 * so it must run before any of them is shown; showDevicePicker stores the activity and then calls
 * it. The shared device listener closes the dialogs and hands teardown to CastingController on
 * ready, failure and disconnect events. showCastingIcon may itself connect a preferred device when
 * the app's own caster is selected.
 */
package com.solvolia.casting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.text.InputType;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.device.ConnectableDeviceListener;
import com.connectsdk.device.DevicePicker;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.DeviceService.PairingType;
import com.connectsdk.service.command.ServiceCommandError;
import com.solvolia.casting.CastingController.State;
import com.solvolia.core.AppInfo;
import com.solvolia.core.PLog;
import com.solvolia.droidtv2.R;
import com.solvolia.utils.Utilities;

import java.util.ArrayList;
import java.util.List;

public class CastingDevicePicker {
	
	private static final String TAG = PLog.makeLogTag(CastingDevicePicker.class);
	
	/**
	 * The three dialogs are null until setupPicker runs and are rebuilt on every call, which is
	 * why the dismiss paths check for null first.
	 */
	AlertDialog pickerDialog;
    AlertDialog pairingAlertDialog;
    AlertDialog pairingCodeDialog;
    
    DevicePicker devicePicker;
    MenuItem mCastingMenuItem;
    Activity mActivityContext;
    
    /**
     * Added to each device picked in the dialog; its callbacks act on whichever dialogs the latest
     * setupPicker created.
     */
    private ConnectableDeviceListener mConnectableDeviceListener = new ConnectableDeviceListener() {

        @Override
        public void onPairingRequired(ConnectableDevice device, DeviceService service, PairingType pairingType) {
            Log.d(TAG, "Connected to " + CastingController.getInstance().getConnectedDevice().getConnectableDevice().getFriendlyName());
        
            // FIRST_SCREEN only needs an on-TV confirmation, so the plain alert is shown. PIN_CODE
            // and MIXED both ask for a code, which the OK button forwards to
            // CastingController.setPairingPin.
            switch (pairingType) {
                case FIRST_SCREEN:
                    Log.d(TAG, "First Screen");
                    pairingAlertDialog.show();
                    break;
                case PIN_CODE:
                case MIXED:
                    Log.d(TAG, "Pin Code");
                    pairingCodeDialog.show();
                    break;
                case NONE:
                default:
                    break;
            }
        }
       
        @Override
        public void onConnectionFailed(ConnectableDevice device, ServiceCommandError error) {
            Log.d(TAG, "onConnectFailed");
 
            if( device != null) {
                Log.d( TAG, String.format("Failed to connect to %s at %s", device.getFriendlyName(), device.getIpAddress()) );
            }
 
            // After teardown, showCastingIcon(false) can still end up showing the connected icon
            // if the integrated caster is active and a preferred device is available.
            CastingController.getInstance().disconnectCastingDevice();
            showCastingIcon(false);
        }
       
        @Override
        public void onDeviceReady(ConnectableDevice device) {
            Log.d(TAG, "onPairingSuccess: " + device.getFriendlyName());

            // Once the device is ready, any open pairing prompt and the picker are closed.
            if (pairingAlertDialog != null && pairingAlertDialog.isShowing()) {
                pairingAlertDialog.dismiss();
            }
           
            if (pairingCodeDialog != null && pairingCodeDialog.isShowing()) {
                pairingCodeDialog.dismiss();
            }
           
            if (pickerDialog != null && pickerDialog.isShowing()) {
                pickerDialog.dismiss();
            }
        }
       
        @Override
        public void onDeviceDisconnected(ConnectableDevice device) {
            Log.d(TAG, "Device Disconnected");
           
            if (pairingAlertDialog != null && pairingAlertDialog.isShowing()) {
                pairingAlertDialog.dismiss();
            }
           
            if (pairingCodeDialog != null && pairingCodeDialog.isShowing()) {
                pairingCodeDialog.dismiss();
            }
           
            if (pickerDialog != null && pickerDialog.isShowing()) {
                pickerDialog.dismiss();
            }

            // This uses the same teardown and icon reset as a failed connection.
            CastingController.getInstance().disconnectCastingDevice();
            showCastingIcon(false);
        }

        @Override
        public void onCapabilityUpdated(ConnectableDevice device,
                List<String> added, List<String> removed) {
        }

    };
    
    /**
     * The instance is created eagerly, so the dialogs, activity and menu item fields are shared by
     * every caller of getInstance.
     */
    private static final CastingDevicePicker mInstance = new CastingDevicePicker();
    
    private CastingDevicePicker() { }
    
    public static CastingDevicePicker getInstance() {
    	return mInstance;
    }
	
	/**
	 * This is the cast button handler: with a connected device it tears the connection down, and
	 * otherwise it opens the picker.
	 */
	public void toggleCastingConnection(Activity activityContext, MenuItem castingIconMenuItem) {
		if(CastingController.getInstance().getConnectedDevice() != null) {
			cancelDevicePicker();
		} else {
			showDevicePicker(activityContext, castingIconMenuItem);
		}
	}

	public void showDevicePicker(Activity activityContext, MenuItem castingIconMenuItem) {
		//only show the device picker if we have a device to connect to
        if(CastingController.getInstance().castableDevicesAreAvailable()) {
        	mActivityContext = activityContext;
        	setupPicker(castingIconMenuItem);
            pickerDialog.show();
        } else {
            Utilities.ShowToast("No castable devices are currently available.");
        }
    }

	/**
	 * The disconnect path and icon refresh run even if no picker was ever built.
	 */
	public void cancelDevicePicker() {
		if(devicePicker != null) {
			devicePicker.cancelPicker();
			// Clearing devicePicker stops the next setupPicker from disconnecting a second time.
			devicePicker = null;
		}
		disconnectCastingDevice();
	}
	
	public void disconnectCastingDevice() {
		if(CastingController.getInstance().getConnectedDevice() != null) {
		    CastingController cc = CastingController.getInstance();
			// The player is stopped first unless it is already Stopped, so playback ends before
			// the device link is dropped.
			if(cc.isConnected()) {
			    if(cc.getState() != State.Stopped) {
			        cc.stopPlayer();
			    }
			    cc.disconnectCastingDevice();
			}
		}
		// The icon is refreshed in every case, even when nothing was connected.
		showCastingIcon(false);
	}
    
	public void setCastingIcon(Activity activityContext, MenuItem castingIconMenuItem) {
		mActivityContext = activityContext;
		mCastingMenuItem = castingIconMenuItem;
		// Binds the activity and menu item used by later icon updates and shows the controller's
		// current connection state.
		showCastingIcon(CastingController.getInstance().isConnected());
	}
	
	@SuppressWarnings("deprecation")
    private void showCastingIcon(boolean isConnected) {
		// This does nothing until a menu item is bound and some castable device is known, so the
		// icon keeps its old drawable.
		if(mCastingMenuItem != null && CastingController.getInstance().castableDevicesAreAvailable()) {
			String videoCaster = Utilities.GetStringPreference("video_caster", "");
			// An empty video_caster preference, or one equal to this app's package name, selects
			// the integrated caster. For example, "" gives ic_integrated_cast_connected when
			// connected, while any other package gives ic_cast_connected.
			boolean integratedCaster = (videoCaster.equals("") || videoCaster.equals(AppInfo.getAppContext().getPackageName()));
			int castConnected = integratedCaster ? R.drawable.ic_integrated_cast_connected : R.drawable.ic_cast_connected;
			int castDisconnected = R.drawable.ic_cast;
			// For the integrated caster, a false isConnected is rechecked by trying the preferred
			// device. Because || short-circuits, that attempt is skipped when the caller already
			// passed true.
			if (integratedCaster && (isConnected || connectPreferredCastingDevice())) {
			    isConnected = true;
			}
			// Lollipop and later use the themed getDrawable overload; older releases call the
			// deprecated one, hence the warning suppression.
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) { 
			     mCastingMenuItem.setIcon(mActivityContext.getResources().getDrawable(isConnected ? castConnected : castDisconnected, mActivityContext.getTheme()));
			} else {
			     mCastingMenuItem.setIcon(mActivityContext.getResources().getDrawable(isConnected ? castConnected : castDisconnected));
			}
		}
	}
	
	/**
	 * Returns true if the controller is already connected, or if a castable entry's id matches the
	 * preferred id case-insensitively. In the second case the device is set as connected, so a
	 * preference "abc" matches an entry "ABC". A null preference or no castable match returns
	 * false.
	 */
	private boolean connectPreferredCastingDevice() {
	    CastingController castingController = CastingController.getInstance();
        boolean connected = castingController.isConnected();
        if(!connected) {
            String preferredCastingDeviceID = castingController.getPreferredCastingDeviceID();
            if(preferredCastingDeviceID != null) {
                boolean preferredDeviceIsAvailable = false;
                ArrayList<CastableDevice> castableDevices = castingController.getCastableDevices();
                for (CastableDevice castableDevice : castableDevices) {
                    if(castableDevice.getIsCastable() && castableDevice.getId().equalsIgnoreCase(preferredCastingDeviceID)) {
                        preferredDeviceIsAvailable = true;
                        break;
                    }
                }
                if(preferredDeviceIsAvailable) {
                    PLog.d(TAG, "Automatically connecting to preferred casting device: " + preferredCastingDeviceID);
                    castingController.setConnectedDevice(preferredCastingDeviceID);
                    connected = true;
                } else {
                    PLog.d(TAG, String.format("Preferred device %s is not currently available. Can't automatically connect it", preferredCastingDeviceID));
                }
            }
        }
	    return connected;
	}

	private void setupPicker(MenuItem castIconMenuItem) {
	    
	    mCastingMenuItem = castIconMenuItem;
        
        // An earlier picker means a previous session may still hold a device, so the controller is
        // disconnected before the picker is rebuilt.
        if(devicePicker != null) {
            CastingController.getInstance().disconnectCastingDevice();
        }
	    
        devicePicker = new DevicePicker(mActivityContext);
        
        pickerDialog = devicePicker.getPickerDialog(String.format("Cast %s To:", Utilities.getFriendlyAppName()), new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The listener is attached and connect() is started before the controller records
                // the choice. Only when setConnectedDevice accepts the id is the device marked as
                // picked and the icon switched to connected.
                ConnectableDevice device = (ConnectableDevice) parent.getItemAtPosition(position);
                device.addListener(mConnectableDeviceListener);
                device.setPairingType(null);
                device.connect();
                if(CastingController.getInstance().setConnectedDevice(device.getId())) {
                	devicePicker.pickDevice(device);
                	showCastingIcon(true);
                } else {
                	showCastingIcon(false);
                }
            }
        });
        
        pairingAlertDialog = new AlertDialog.Builder(mActivityContext)
            .setTitle("Pairing with TV")
            .setMessage("Please confirm the connection on your TV")
            .setPositiveButton("Okay", null)
            .setNegativeButton("Cancel", new OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Cancelling the on-TV confirmation runs the full cancel path, which
                    // disconnects and resets the icon.
                    cancelDevicePicker();
                }
            })
            .create();
        
        // The PIN dialog uses one EditText: OK trims its text before passing it on, and both
        // buttons hide the soft keyboard through imm.
        final EditText input = new EditText(mActivityContext);
        input.setInputType(InputType.TYPE_CLASS_TEXT); 
        final InputMethodManager imm = (InputMethodManager) mActivityContext.getSystemService(Context.INPUT_METHOD_SERVICE); 
        
        pairingCodeDialog = new AlertDialog.Builder(mActivityContext)
            .setTitle("Enter Pairing Code on TV")
            .setView(input)
            .setPositiveButton(android.R.string.ok, new OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    String value = input.getText().toString().trim();
                    CastingController.getInstance().setPairingPin(value);
                    imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                }
            })
            .setNegativeButton(android.R.string.cancel, new OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    cancelDevicePicker();
                    imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                }
            })
            .create();
    }
}
