/*
 * Lets the user pick a Bluetooth device and returns its address to the calling activity as a
 * result. onCreate lists bonded devices, registers one receiver for found-device and
 * discovery-finished broadcasts, and wires buttons that request discoverability, start a scan, or
 * open the system Bluetooth settings. Found devices that are not bonded collect in an adapter, and
 * every broadcast rebuilds the new-devices list through updateOptions, which turns each entry into
 * a clickable OptionView. Clicking an entry cancels discovery, takes the last 17 characters of its
 * text as the address, and finishes with RESULT_OK; leaving any other way keeps the
 * RESULT_CANCELED set in onCreate.
 */
package com.zalvavo.sloume;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Set;

public class DeviceListActivity extends Activity {
	/**
	 * Points at the most recently created instance; assigned in onCreate.
	 */
	public static DeviceListActivity ctx;
	/**
	 * Intent extra key under which the chosen address is returned.
	 */
	public static String EXTRA_DEVICE_ADDRESS = "device_address";
	private LinearLayout newDevicesListView;
	private BluetoothAdapter mBtAdapter;
	private ArrayAdapter<String> mNewDevicesArrayAdapter;
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
					// Entries read "name\naddress", or just the address when the device reports no
					// name, so addressOf works on both forms.
					String item = device.getName()!=null?device.getName()+"\n"+device.getAddress():device.getAddress();
					boolean hasItem = false;
					for (int i=0;i<mNewDevicesArrayAdapter.getCount();i++) {
						if (mNewDevicesArrayAdapter.getItem(i).equals(item)) {
							hasItem=true;
							break;
						}
					}
					if (!hasItem) {
						// Drops an address-only entry for this device before adding, so a device
						// first seen without a name, such as "00:11:22:33:44:55", is replaced by
						// "Phone\n00:11:22:33:44:55" once its name arrives.
						if (device.getAddress()!=null)
							mNewDevicesArrayAdapter.remove(device.getAddress());
						mNewDevicesArrayAdapter.add(item);
					}
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				setProgressBarIndeterminateVisibility(false);
				setTitle(R.string.select_device);
				if (mNewDevicesArrayAdapter.getCount() == 0) {
					Toast.makeText(DeviceListActivity.this,R.string.none_found,Toast.LENGTH_SHORT).show();
				}
				// Brings back the scan button hidden when the scan started.
				findViewById(R.id.button_scan).setVisibility(View.VISIBLE);
			}
			// Runs for both actions, so the list shows each newly found device and the final
			// state.
			updateOptions(newDevicesListView,mNewDevicesArrayAdapter);
		}
	};
	
	/**
	 * Takes the last 17 characters, the length of a colon-separated address such as
	 * "AA:BB:CC:DD:EE:FF"; a string shorter than that throws StringIndexOutOfBoundsException.
	 */
	public static String addressOf(String device) {
		return device.substring(device.length()-17);
	}

	private void doDiscovery() {
		mNewDevicesArrayAdapter.clear();
		setProgressBarIndeterminateVisibility(true);
		setTitle(R.string.scanning);
		findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
		// Cancelling first makes a second tap restart the scan rather than leave the old one
		// running.
		if (mBtAdapter.isDiscovering())
			mBtAdapter.cancelDiscovery();		
		mBtAdapter.startDiscovery();
	}
	
	private void ensureDiscoverable() {
		
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter.getScanMode() !=
				BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
			Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			// Asks for 300 seconds of discoverability.
			discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
			startActivity(discoverableIntent);
		}
	}
	
	/**
	 * Clears and refills the layout from the adapter; each call rebuilds every view, so it is
	 * cheap only for short lists.
	 */
	private void updateOptions(LinearLayout listView,final ArrayAdapter<String> deviceList) {
		listView.removeAllViews();
		OnClickListener ocl = new OnClickListener() {
			@Override
			public void onClick(View arg) {
				mBtAdapter.cancelDiscovery();

				String info = ((TextView)arg).getText().toString();
				String address = addressOf(info);
				Intent intent = new Intent();
				intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
			
		};
		for (int i=0;i<deviceList.getCount();i++) {
			OptionView device = new OptionView(this);
			device.setText(deviceList.getItem(i));
			// The "none paired" placeholder gets a no-op listener so a tap never passes its text
			// to addressOf.
			if (getResources().getText(R.string.none_paired).equals(device.getText()))
				device.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {}
				});
			else
				device.setOnClickListener(ocl);
			device.setPadding(5,5,5,5);
			listView.addView(device);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ctx = this;
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_device_list);
		// Default result, so backing out reports cancellation.
		setResult(Activity.RESULT_CANCELED);
		findViewById(R.id.button_makedisc).setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				ensureDiscoverable();
			}
		});
		findViewById(R.id.button_scan).setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				doDiscovery();
				// Hides the scan button until discovery finishes.
				arg0.setVisibility(View.GONE);
			}
		});
		findViewById(R.id.blue_sett).setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				Intent i = new Intent(Intent.ACTION_MAIN, null);
				i.addCategory(Intent.CATEGORY_LAUNCHER);
				ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.bluetooth.BluetoothSettings");
				i.setComponent(cn);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
			}
		});
		ArrayAdapter<String> pairedDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
		mNewDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
		LinearLayout pairedListView = findViewById(R.id.paired_devices);
		updateOptions(pairedListView,pairedDevicesArrayAdapter);
		newDevicesListView = findViewById(R.id.new_devices);
		// The paired adapter is still empty here, so the new-devices list starts empty.
		updateOptions(newDevicesListView,pairedDevicesArrayAdapter);
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		this.registerReceiver(mReceiver, filter);
		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		this.registerReceiver(mReceiver, filter);
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		TextView myName = findViewById(R.id.my_device);
		myName.setText(mBtAdapter.getName());
		myName.setVisibility(View.VISIBLE);
		Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
		if (pairedDevices.size() > 0) {
			findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
			for (BluetoothDevice device : pairedDevices) {
				pairedDevicesArrayAdapter.add(device.getName() +("\n"+device.getAddress()));
			}
		} else {
			String noDevices = getResources().getText(R.string.none_paired).toString();
			pairedDevicesArrayAdapter.add(noDevices);
		}
		// Rebuilds the paired list now that the adapter holds the bonded devices or the
		// placeholder.
		updateOptions(pairedListView,pairedDevicesArrayAdapter);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mBtAdapter != null) {
			mBtAdapter.cancelDiscovery();
		}
		// Pairs with the two registerReceiver calls in onCreate.
		this.unregisterReceiver(mReceiver);
	}
}
