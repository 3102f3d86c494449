package com.zalvavo.sloume;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the other device through Robolectric's Bluetooth shadows: a socket connected to Main's
 * listening server socket, whose input the test writes and whose output it reads.
 */
public abstract class BluetoothTestBase extends MainTestBase {
    static final String PEER_ADDRESS = "AA:BB:CC:DD:EE:FF";
    OutputStream toMain;
    final LinkedBlockingQueue<JSONObject> fromMain = new LinkedBlockingQueue<>();

    @Before
    public void bluetoothOn() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("00:11:22:33:44:55");
    }

    /** 2 players, then the other device connects to the listening service. */
    void openBluetoothAndConnect() throws Exception {
        openMenu();
        tap(Main.twoPlayers);
        peerConnects();
    }

    void peerConnects() throws Exception {
        BluetoothService service = field("mChatService");
        idleUntil(2000, () -> ReflectionHelpers.getField(service, "mInsecureAcceptThread") != null);
        Object acceptThread = ReflectionHelpers.getField(service, "mInsecureAcceptThread");
        BluetoothServerSocket server = ReflectionHelpers.getField(acceptThread, "mmServerSocket");
        BluetoothDevice peer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PEER_ADDRESS);
        shadowOf(peer).setName("Peer");
        BluetoothSocket socket = shadowOf(server).deviceConnected(peer);
        attach(socket);
        // The accept thread hands the socket over in its own time, which idling does not give it.
        for (int i = 0; i < 500 && service.getState() != BluetoothService.STATE_CONNECTED; i++) {
            Thread.sleep(10);
        }
        idleUntil(2000, () -> field("bluetoothState") == Main.BluetoothState.CONNECTED);
    }

    /** Reads what Main writes on the socket, one JSON object at a time. */
    void attach(BluetoothSocket socket) {
        toMain = shadowOf(socket).getInputStreamFeeder();
        InputStream in = shadowOf(socket).getOutputStreamSink();
        fromMain.clear();
        Thread reader = new Thread(() -> {
            StringBuilder text = new StringBuilder();
            int depth = 0;
            try {
                for (int c; (c = in.read()) != -1; ) {
                    text.append((char) c);
                    depth += c == '{' ? 1 : c == '}' ? -1 : 0;
                    if (depth == 0) {
                        fromMain.add(new JSONObject(text.toString()));
                        text.setLength(0);
                    }
                }
            } catch (IOException | JSONException e) {
                // the link is closed
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /** Writes one message from the other device and lets Main handle it. */
    void send(String json) throws Exception {
        toMain.write(json.getBytes());
        toMain.flush();
        for (int i = 0; i < 1000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(2);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next message from Main that matches, skipping the others; fails after 2 s. */
    JSONObject next(Predicate<JSONObject> wanted) throws Exception {
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end) {
            JSONObject m = fromMain.poll(5, TimeUnit.MILLISECONDS);
            if (m == null) idle(20);
            else if (wanted.test(m)) return m;
        }
        throw new AssertionError("no such message from Main");
    }

    static Predicate<JSONObject> ack(int t) {
        return m -> m.has("a") && m.optInt("t") == t;
    }

    static Predicate<JSONObject> invitation(int r) {
        return m -> m.optInt("m", -1) == 0 && m.optInt("r", -1) == r;
    }

    static Predicate<JSONObject> sync() {
        return m -> m.optInt("m", -1) == 1;
    }

    /** A peer that drops: its writing thread ends, and the read waiting on it fails after ~2 s. */
    static void dropLink(OutputStream out) throws InterruptedException {
        Thread writer = new Thread(() -> {
            try {
                out.write(' ');
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        writer.start();
        writer.join();
    }

    /** Messages from Main waiting to be read, with no more time passing. */
    void assertNothingMatches(Predicate<JSONObject> unwanted) throws Exception {
        Thread.sleep(50);
        for (JSONObject m; (m = fromMain.poll()) != null; ) assertTrue(m.toString(), !unwanted.test(m));
    }
}
