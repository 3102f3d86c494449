/*
 * Drives Main against a simulated peer through BluetoothTestBase's helpers: peerConnects hands a
 * shadow socket to the listening service, send writes JSON as the peer and idles, and next waits
 * for a matching message from Main. One test walks the two-player menu to a connected game and
 * back. Another grants a denied permission and turns Bluetooth on, then covers a refused
 * invitation and a lost link. The last connects through the device picker and then reports a
 * failed connection.
 */
package com.zalvavo.sloume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 8: two players over Bluetooth. */
public class BluetoothTest extends BluetoothTestBase {
    @Test
    public void connectAcceptInvitationPlayAndLeave() throws Exception {
        openMenu();
        tap(Main.twoPlayers);
        assertEquals(Main.MenuMode.SELECTING_BLUETOOTH, field("menuMode"));
        assertTrue(texts().contains("%2 Not connected"));
        tap(Main.bluetoothSettings);
        // Tapping bluetoothSettings opens the system Bluetooth settings, and tapping connectDevice
        // opens the picker.
        assertEquals("com.android.settings.bluetooth.BluetoothSettings",
                     shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        tap(Main.connectDevice);
        assertEquals(DeviceListActivity.class.getName(),
                     shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        peerConnects();
        idle(40);
        assertTrue(texts().contains("%2 Connected to Peer"));
        assertTrue(shows(Main.playMulti));
        // The peer invites with m 0 and t 0, and Main must answer with an acknowledgement that
        // carries the same t, which is what ack(0) matches.
        send("{\"m\":0,\"r\":1,\"q\":2,\"t\":0,\"s\":1}");
        next(ack(0));
        idle(40);
        assertTrue(texts().contains("Play with Peer ?"));
        tap(Main.connectYes);
        // After connectYes, Main sends its own invitation with r 1 and s 1; echoing its t in the
        // peer's acknowledgement starts the game, as the mode check shows.
        JSONObject answer = next(invitation(1));
        assertEquals(1, answer.getInt("s"));
        send("{\"a\":1,\"t\":" + answer.getInt("t") + "}");
        assertEquals(Main.Mode.GAME, Main.mode);
        idle(40);
        assertTrue(texts().contains("Peer"));
        // The peer's q (2) is higher: it hosts the ball, and this device sends its player.
        assertFalse((boolean) field("host"));
        JSONObject sync = next(sync());
        assertTrue(sync.has("p"));
        // The expected lefts are 1 minus the peer's x values: 0.2 gives 0.8 for player two, and
        // 0.25 gives 0.75 for the ball, which is checked with a wider tolerance.
        send("{\"m\":1,\"p\":{\"x\":0.2,\"y\":0,\"d\":0,\"e\":0},"
             + "\"b\":{\"x\":0.25,\"y\":0.3,\"d\":0,\"e\":0,\"n\":0,\"o\":0},\"z\":0,\"t\":1}");
        idle(40);
        Game game = field("game");
        assertEquals(0.8f, game.playerTwo().getLeft(), 0.001f);
        assertEquals(0.75f, game.getBall().getLeft(), 0.05f);

        // The first back only warns with a toast; the second returns to the menu and leaves the
        // service in STATE_NONE.
        main.onBackPressed();
        assertEquals("Press once again to exit game.", ShadowToast.getTextOfLatestToast());
        assertEquals(Main.Mode.GAME, Main.mode);
        main.onBackPressed();
        assertEquals(Main.Mode.MENU, Main.mode);
        assertEquals(BluetoothService.STATE_NONE, ((BluetoothService) field("mChatService")).getState());
    }

    @Test
    public void permissionsEnableRequestRefusedPlayAndLostLink() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                android.Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        openMenu();
        tap(Main.twoPlayers);
        // With BLUETOOTH_CONNECT denied, the two-player tap asks for it with request code 4.
        assertEquals(4, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.BLUETOOTH_CONNECT);
        // A result of 0 is PackageManager.PERMISSION_GRANTED; with the adapter off, Main then asks
        // to enable Bluetooth.
        main.onRequestPermissionsResult(4, new String[0], new int[]{0});
        Intent enable = shadowOf(main).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        // The user turns Bluetooth on and comes back: the service listens.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Pausing around the result for request 3 mirrors coming back from the enable screen.
        controller.pause();
        main.onActivityResult(3, Activity.RESULT_OK, null);
        controller.resume();
        peerConnects();

        tap(Main.playMulti);
        assertTrue(texts().contains("%2 Waiting for Peer..."));
        JSONObject invitation = next(invitation(1));
        send("{\"a\":1,\"t\":" + invitation.getInt("t") + "}");
        // Once Main's invitation is acknowledged, the peer's own invitation with r 0 ends in the
        // refusal toast while the link stays connected.
        send("{\"m\":0,\"r\":0,\"q\":0.5,\"t\":0,\"s\":1}");
        next(ack(0));
        assertEquals("Sorry, Peer doesn't want to play", ShadowToast.getTextOfLatestToast());
        assertEquals(Main.BluetoothState.CONNECTED, field("bluetoothState"));

        // The other device drops: its writing thread ends and the read fails.
        dropLink(toMain);
        // Up to 200 rounds of 25 ms plus idling, enough for the read failure of about 2 s that the
        // drop causes.
        for (int i = 0; i < 200 && !"Device connection was lost".equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(25); // the read fails after about 2 s
            idle(40);
        }
        assertEquals("Device connection was lost", ShadowToast.getTextOfLatestToast());
        idle(40);
        assertTrue(texts().contains("%2 Not connected"));
    }

    @Test
    public void pickedDeviceIsConnectedAndThePickerCloses() throws Exception {
        openMenu();
        tap(Main.twoPlayers);
        tap(Main.connectDevice);
        Intent pick = shadowOf(main).getNextStartedActivity();
        // The picker is built with no paired devices.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new java.util.HashSet<>());
        DeviceListActivity picker = Robolectric.buildActivity(DeviceListActivity.class, pick).setup().get();
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PEER_ADDRESS)).setName("Peer");
        // Request code 2 with the address extra is the picker's result; the loop then waits up to
        // 200 rounds for CONNECTED.
        main.onActivityResult(2, Activity.RESULT_OK,
                              new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, PEER_ADDRESS));
        for (int i = 0; i < 200 && field("bluetoothState") != Main.BluetoothState.CONNECTED; i++) {
            Thread.sleep(10);
            idle(40);
        }
        assertTrue(picker.isFinishing());
        assertTrue(texts().contains("%2 Connected to Peer"));
        // A connection that cannot be made is told to the player.
        BluetoothService service = field("mChatService");
        ((BluetoothService.ConnectionListener) org.robolectric.util.ReflectionHelpers.getField(
                service, "connectListener")).connectionFailed();
        // Idling lets the toast from the listener's connectionFailed call appear.
        idle(40);
        assertEquals("Unable to connect device. Please try again", ShadowToast.getTextOfLatestToast());
    }
}
