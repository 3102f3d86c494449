/*
 * Tests DeviceListActivity under Robolectric with a shadow adapter named "My phone". Paired
 * devices are set before the activity is built, and found devices arrive as ACTION_FOUND
 * broadcasts delivered by idling the main looper. Each list row is a TextView holding the name, a
 * line break and the address. The first test covers the paired list, the discoverable and settings
 * buttons, a scan with duplicates, and picking a found device. The second covers empty lists, a
 * scan that finds nothing, and a device whose name arrives after it is first seen.
 */
package com.zalvavo.sloume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 9: the device picker. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest {
    private BluetoothAdapter adapter;

    @Before
    public void adapter() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        adapter.setName("My phone");
    }

    /**
     * Gives a shadow device a name, possibly null, and a bond state.
     */
    private BluetoothDevice device(String address, String name, int bond) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(bond);
        return device;
    }

    /**
     * Idling the main looper delivers the broadcast to the activity's receiver before the test
     * looks at the lists.
     */
    private void found(Activity activity, BluetoothDevice device) {
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                                       .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Assumes that row i is a TextView.
     */
    private static String textOf(LinearLayout list, int i) {
        return ((TextView) list.getChildAt(i)).getText().toString();
    }

    @Test
    public void pairedAndFoundDevicesArePickedByAddress() {
        HashSet<BluetoothDevice> paired = new HashSet<>();
        paired.add(device("11:22:33:44:55:66", "Paired", BluetoothDevice.BOND_BONDED));
        shadowOf(adapter).setBondedDevices(paired);
        DeviceListActivity activity = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        assertEquals("My phone", ((TextView) activity.findViewById(R.id.my_device)).getText());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.title_paired_devices).getVisibility());
        LinearLayout pairedList = activity.findViewById(R.id.paired_devices);
        // Exactly one paired row, "Paired" on one line and its address on the next.
        assertEquals(Collections.singletonList("Paired\n11:22:33:44:55:66"),
                     Collections.singletonList(textOf(pairedList, 0)));

        activity.findViewById(R.id.button_makedisc).performClick();
        Intent discoverable = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, discoverable.getAction());
        // The discoverable request asks for 300 seconds.
        assertEquals(300, discoverable.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
        activity.findViewById(R.id.blue_sett).performClick();
        assertEquals("com.android.settings.bluetooth.BluetoothSettings",
                     shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        View scan = activity.findViewById(R.id.button_scan);
        // Starting a scan hides the scan button, shows the new-devices title and sets the title to
        // the scanning string.
        scan.performClick();
        assertTrue(adapter.isDiscovering());
        assertEquals(View.GONE, scan.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.title_new_devices).getVisibility());
        assertEquals(activity.getString(R.string.scanning), activity.getTitle().toString());
        BluetoothDevice other = device("AA:BB:CC:DD:EE:FF", "Other", BluetoothDevice.BOND_NONE);
        // The same found device twice and the paired device once still give one new row, so
        // duplicates and paired addresses are not added.
        found(activity, other);
        found(activity, other);
        found(activity, paired.iterator().next()); // already in the paired list
        LinearLayout newList = activity.findViewById(R.id.new_devices);
        assertEquals(1, newList.getChildCount());
        // The end of discovery shows the scan button again and restores the select-device title.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, scan.getVisibility());
        assertEquals(activity.getString(R.string.select_device), activity.getTitle().toString());

        // Clicking a found row finishes with RESULT_OK, puts the row's address in
        // EXTRA_DEVICE_ADDRESS and stops discovery.
        newList.getChildAt(0).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("AA:BB:CC:DD:EE:FF", shadowOf(activity).getResultIntent()
                .getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
        assertFalse(adapter.isDiscovering());
    }

    @Test
    public void noPairedAndNoneFoundAndANameThatComesLater() {
        shadowOf(adapter).setBondedDevices(new HashSet<>());
        DeviceListActivity activity = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        LinearLayout pairedList = activity.findViewById(R.id.paired_devices);
        // With no paired device the list holds a placeholder row and the paired title stays
        // hidden; clicking the placeholder does not finish.
        assertEquals(activity.getString(R.string.none_paired), textOf(pairedList, 0));
        assertEquals(View.GONE, activity.findViewById(R.id.title_paired_devices).getVisibility());
        pairedList.getChildAt(0).performClick();
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.button_scan).performClick();
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        // A scan that ends without finding a device is reported in a toast.
        assertEquals(activity.getString(R.string.none_found), ShadowToast.getTextOfLatestToast());

        // A device seen first without its name, then with it, is listed once, by name.
        activity.findViewById(R.id.button_scan).performClick();
        BluetoothDevice later = device("12:34:56:78:9A:BC", null, BluetoothDevice.BOND_NONE);
        // First found with a null name and then with a name, the device still gives one row, which
        // now shows the name.
        found(activity, later);
        shadowOf(later).setName("Named");
        found(activity, later);
        LinearLayout newList = activity.findViewById(R.id.new_devices);
        assertEquals(1, newList.getChildCount());
        assertEquals("Named\n12:34:56:78:9A:BC", textOf(newList, 0));
    }
}
