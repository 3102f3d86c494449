/*
 * Checks BluetoothService's states and callbacks under Robolectric's Bluetooth shadows by turning
 * everything the service reports into short strings in one shared list. The handler records state
 * changes, the peer's name and address, and each read, while the listener records failures and
 * lost links. Tests compare that list with an expected order or search it for an event. Because
 * the service reports from its own threads, waitFor and the polling loops sleep and idle the main
 * looper until an event or a state arrives. The service's socket is reached by reflection so the
 * test can play the peer's side of its streams.
 */
package com.zalvavo.sloume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** BluetoothService's states through listen, connect, connected, lost and stop. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothServiceTest {
    /**
     * The handler and the listener append here while the test thread reads and prints the list; a
     * copy-on-write list lets iteration and appends overlap.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Bound to the main looper, so messages reach this code only when the test idles that looper;
     * a state change with arg1 3, for example, becomes "state 3", and unlisted kinds are ignored.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Constants.MESSAGE_STATE_CHANGE:
                    events.add("state " + msg.arg1);
                    break;
                case Constants.MESSAGE_DEVICE_NAME:
                    events.add(msg.getData().getString(Constants.DEVICE_NAME) + " "
                               + msg.getData().getString(Constants.DEVICE_ADDRESS));
                    break;
                case Constants.MESSAGE_READ:
                    // arg1 is the number of bytes read, so only that prefix of the buffer becomes
                    // text: a read of "hi" gives "read hi".
                    events.add("read " + new String((byte[]) msg.obj, 0, msg.arg1));
                    break;
                default:
                    break;
            }
        }
    };
    private final BluetoothService.ConnectionListener listener =
            new BluetoothService.ConnectionListener() {
                @Override
                public void connectionFailed() {
                    events.add("failed");
                }

                @Override
                public void connectionLost() {
                    events.add("lost");
                }
            };

    /**
     * Polls up to 200 times, 25 ms apart (about 5 s in all), idling the main looper each round so
     * posted messages get handled; it stops early once the event is present, and a failure prints
     * the whole list.
     */
    private void waitFor(String event) throws InterruptedException {
        for (int i = 0; i < 200 && !events.contains(event); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(events + " lacks " + event, events.contains(event));
    }

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    /** Bluetooth on, and a service listening. */
    private BluetoothService listening() {
        shadowOf(adapter).setEnabled(true);
        BluetoothService service = new BluetoothService(RuntimeEnvironment.getApplication(),
                                                        handler, listener);
        service.start();
        return service;
    }

    @Test
    public void listenConnectExchangeLoseAndStop() throws Exception {
        BluetoothService service = listening();
        assertEquals(BluetoothService.STATE_LISTEN, service.getState());
        BluetoothDevice peer = adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF");
        shadowOf(peer).setName("Peer");
        service.connect(peer);
        waitFor("state 3");
        // The whole list must match exactly: state 1 from start(), then state 2, the peer's name
        // and address, then state 3; an extra or reordered message fails here.
        assertEquals(java.util.Arrays.asList("state 1", "state 2", "Peer AA:BB:CC:DD:EE:FF", "state 3"),
                     events);
        assertEquals(BluetoothService.STATE_CONNECTED, service.getState());

        // The connected thread's socket gives the peer's view: its output sink shows what the
        // service wrote, and its input feeder supplies what the service will read.
        Object connected = ReflectionHelpers.getField(service, "mConnectedThread");
        BluetoothSocket socket = ReflectionHelpers.getField(connected, "mmSocket");
        service.write("hello".getBytes());
        byte[] got = new byte[5];
        assertEquals(5, shadowOf(socket).getOutputStreamSink().read(got));
        assertEquals("hello", new String(got));
        OutputStream toService = shadowOf(socket).getInputStreamFeeder();
        // Two reads before the handler runs: each message keeps its own bytes. "yo" goes only once
        // the message of "hi" waits on the main looper, so the two are never one read.
        toService.write("hi".getBytes());
        toService.flush();
        // Up to 500 waits of 10 ms (5 s) until the message for "hi" is pending on the main looper.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(10);
        toService.write("yo".getBytes());
        toService.flush();
        // Gives the reading thread time to take "yo" before waitFor starts idling the looper.
        Thread.sleep(200);
        waitFor("read yo");
        assertTrue(events.toString(), events.contains("read hi"));

        // The peer's writing thread ends and the service's pending read fails after about 2 s,
        // which waitFor's 5 s covers.
        BluetoothTestBase.dropLink(toService);
        waitFor("lost");
        // Losing the link listens again for the next connection.
        assertEquals(BluetoothService.STATE_LISTEN, service.getState());

        // A link closed by stop() is not reported as lost.
        service.connect(peer);
        // Polls the state directly, up to 200 times 10 ms, because no event is checked for this
        // reconnection.
        for (int i = 0; i < 200 && service.getState() != BluetoothService.STATE_CONNECTED; i++) Thread.sleep(10);
        connected = ReflectionHelpers.getField(service, "mConnectedThread");
        socket = ReflectionHelpers.getField(connected, "mmSocket");
        service.stop();
        assertEquals(BluetoothService.STATE_NONE, service.getState());
        // Cleared after stop() so that a "lost" found below could only come from the stopped link.
        events.clear();
        BluetoothTestBase.dropLink(shadowOf(socket).getInputStreamFeeder());
        // Longer than the roughly 2 s the failing read needs, so a wrongly sent "lost" would
        // already be in the list.
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.toString(), !events.contains("lost"));
    }

    @Test
    public void replacedOrStoppedLinksReportNothingAndAFailedSocketIsAFailure() throws Exception {
        BluetoothService service = listening();
        BluetoothDevice peer = adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF");
        // An attempt that stop() cancels neither fails nor connects. The service's lock, held from
        // connect() to stop(), keeps the attempt from handing over or failing in between.
        Thread attempt;
        synchronized (service) {
            service.connect(peer);
            attempt = ReflectionHelpers.getField(service, "mConnectThread");
            service.stop();
        }
        // Waits up to 5 s for the cancelled attempt's thread to end, then idles so anything it
        // posted is handled before the check.
        attempt.join(5000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.toString(), !events.contains("failed") && !events.contains("state 3"));
        assertEquals(BluetoothService.STATE_NONE, service.getState());

        // A link replaced by a new connection is not reported lost when it drops.
        service.start();
        service.connect(peer);
        waitFor("state 3");
        Object connected = ReflectionHelpers.getField(service, "mConnectedThread");
        BluetoothSocket first = ReflectionHelpers.getField(connected, "mmSocket");
        events.clear();
        // A second connect while connected replaces the first link, whose socket is kept in first.
        service.connect(peer);
        waitFor("state 3");
        BluetoothTestBase.dropLink(shadowOf(first).getInputStreamFeeder());
        // 3.5 s covers the roughly 2 s read failure of the dropped first socket.
        Thread.sleep(3500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.toString(), !events.contains("lost"));
        assertEquals(BluetoothService.STATE_CONNECTED, service.getState());

        // No socket can be made with Bluetooth off: the attempt fails and listening starts again.
        service.stop();
        // With the adapter off, no socket can be made for the next attempt.
        shadowOf(adapter).setEnabled(false);
        events.clear();
        service.connect(peer);
        waitFor("failed");
        assertEquals(BluetoothService.STATE_LISTEN, service.getState());
        service.stop();
    }
}
