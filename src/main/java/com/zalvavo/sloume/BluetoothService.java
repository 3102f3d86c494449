package com.zalvavo.sloume;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * This class does all the work for setting up and managing Bluetooth
 * connections with other devices. It has a thread that listens for
 * incoming connections, a thread for connecting with a device, and a
 * thread for performing data transmissions when connected.
 */
public class BluetoothService
{
	//Name for the SDP record when creating server socket
    private static final String NAME_INSECURE = "BluetoothChatInsecure";
	
	//Unique UUID for this application
    private static final UUID
		MY_UUID_INSECURE = UUID.fromString("8ce255c0-200a-11e0-ac64-0800200c9a66");
	
	//Member fields
    private final BluetoothAdapter mAdapter;
	private ConnectionListener connectListener;
    private final Handler mHandler;
    private AcceptThread mInsecureAcceptThread;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    private int mState;
    /**
     * Cleared by stop(), so a connection it closes does not report connectionLost or restart
     * listening.
     */
    private boolean started;
	
	//Constants that indicate the current connection state
    public static final int STATE_NONE = 0;
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;
	
	//Constructor. Prepares a new BluetoothChat session.
    public BluetoothService(Context context, Handler handler, ConnectionListener connectListener)
	{
        this.mAdapter = BluetoothAdapter.getDefaultAdapter();
        this.mState = STATE_NONE;
        this.mHandler = handler;
		this.connectListener = connectListener;
    }
    /**
     * Also posts MESSAGE_STATE_CHANGE with the new state in arg1.
     */
    private synchronized void setState(int state)
	{
        mState = state;

        //Give the new state to the Handler so the UI Activity can update
        mHandler.obtainMessage(Constants.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }
    /**
     * Starts an outgoing connection while any accept thread keeps listening.
     */
    public synchronized void connect(BluetoothDevice device)
	{
        //Cancel any thread attempting to make a connection
        if (mState == STATE_CONNECTING)
		{
            if (mConnectThread != null)
			{ 
				mConnectThread.cancel();
				mConnectThread = null;
			}
        }
		//Cancel any thread currently running a connection
        if (mConnectedThread != null)
		{
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
		//Start the thread to connect with the given device
        mConnectThread = new ConnectThread(device);
        mConnectThread.start();
        setState(STATE_CONNECTING);
    }

	/**
	 * Start the ConnectedThread to begin managing a Bluetooth connection
	 * @param socket
	 * The BluetoothSocket on which the connection was made
	 *
	 * @param device
	 * The BluetoothDevice that has been connected
	 * @param socketType
	 */
    public synchronized void connected(BluetoothSocket socket, BluetoothDevice device, final String socketType)
	{
		//Cancel the thread that completed the connection
        if (mConnectThread != null)
		{
			// Closes the socket of any ConnectThread still registered here.
			mConnectThread.cancel();
			mConnectThread = null;
		}
		//Cancel any thread currently running a connection
		if (mConnectedThread != null) {mConnectedThread.cancel(); mConnectedThread = null;}
		//Cancel the accept thread because we only want to connect to one device
        if (mInsecureAcceptThread != null)
		{
			// When the accept thread is the caller, this closes its own server socket.
			mInsecureAcceptThread.cancel();
			mInsecureAcceptThread = null;
        }
		//Start the thread to manage the connection and perform transmissions
		mConnectedThread = new ConnectedThread(socket, socketType);
		mConnectedThread.start();

		//Send the name of the connected device back to the UI Activity
        Message msg = mHandler.obtainMessage(Constants.MESSAGE_DEVICE_NAME);
        Bundle bundle = new Bundle();
        bundle.putString(Constants.DEVICE_NAME, device.getName());
		bundle.putString(Constants.DEVICE_ADDRESS, device.getAddress());
		msg.setData(bundle);
        mHandler.sendMessage(msg);
		// Set after the device-name message is queued, so the handler receives the name first.
		setState(STATE_CONNECTED);
    }
    public synchronized int getState()
	{
        return mState;
    }

	/**
	* Start the chat service. Specifically start AcceptThread to begin a
	* session in listening (server) mode.
	*/
    public synchronized void start()
	{
        started = true;
        //Cancel any thread attempting to make a connection
        if (mConnectThread != null)
		{
			mConnectThread.cancel();
			mConnectThread = null;
		}
		//Cancel any thread currently running a connection
		if (mConnectedThread != null)
		{
			mConnectedThread.cancel(); mConnectedThread = null;
		}
		setState(STATE_LISTEN);

		//Start the thread to listen on a BluetoothServerSocket
        if (mInsecureAcceptThread == null)
		{
			// Created only when none exists, so repeated start() calls keep one server socket.
			mInsecureAcceptThread = new AcceptThread();
			mInsecureAcceptThread.start();
        }
    }
    public synchronized void stop()
	{
        started = false;
        if (mConnectThread != null)
		{
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null)
		{
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
		if (mInsecureAcceptThread != null)
		{
			mInsecureAcceptThread.cancel();
			mInsecureAcceptThread = null;
		}
		setState(STATE_NONE);
    }

	/**
	* Write to the ConnectedThread in an unsynchronized manner
	*
	* @param out
	* The bytes to write @see ConnectedThread#write(byte[])
	*/
    public void write(byte[] out)
	{
        ConnectedThread r;
		//Synchronize a copy of the ConnectedThread
        synchronized (this)
		{
            // Dropped silently unless connected.
            if (mState != STATE_CONNECTED) return;
			r = mConnectedThread;
        }
		//Perform the write unsynchronized
		r.write(out);
    }
	/**
	 * Listens for inbound RFCOMM connections under MY_UUID_INSECURE and hands each to connected()
	 * while holding the service lock.
	 */
	private class AcceptThread extends Thread
	{
		private final BluetoothServerSocket mmServerSocket;
		private String mSocketType;
		public AcceptThread()
		{
            BluetoothServerSocket tmp = null;
            try
			{
                //MY_UUID is the app's UUID string, also used by the client code
				tmp = mAdapter.listenUsingInsecureRfcommWithServiceRecord(
					NAME_INSECURE, MY_UUID_INSECURE);
            } catch (IOException e) {}
            mmServerSocket = tmp;
        }
		public void run()
		{
            setName("AcceptThread" + mSocketType);
            // No server socket could be made (Bluetooth off, say): there is nothing to listen on.
            if (mmServerSocket == null) return;
            BluetoothSocket socket = null;
            //Listen to the server socket if we're not connected
            while (mState != STATE_CONNECTED)
			{
                try
				{
					//This is a blocking call and will only return on a
					//successful connection or an exception
                    socket = mmServerSocket.accept();
                } catch (IOException e) {break;}
                //If a connection was accepted
                if (socket != null)
				{
					synchronized (BluetoothService.this)
					{
						switch (mState)
						{
							case STATE_LISTEN:
								case STATE_CONNECTING:
								//Situation normal. Start the connected thread.
								connected(socket, socket.getRemoteDevice(), mSocketType);
								break;
							case STATE_NONE:
								case STATE_CONNECTED:
								//Either not ready or already connected. Terminate new socket.
								try
								{
									socket.close();
								} catch (IOException e) {}
								break;
						}
					}
                }
            }
        }
		public void cancel()
		{
            try
			{
				if (mmServerSocket != null) mmServerSocket.close();
            } catch (IOException e) {}
        }
	}
	/**
	 * Makes one outbound attempt; on failure it reports connectionFailed and returns the service
	 * to listening.
	 */
	private class ConnectThread extends Thread
	{
		private final BluetoothSocket mmSocket;
		private final BluetoothDevice mmDevice;
		private String mSocketType;
		public ConnectThread(BluetoothDevice device)
		{
            mmDevice = device;
			BluetoothSocket tmp = null;
            try
			{
                tmp = device.createInsecureRfcommSocketToServiceRecord(
					MY_UUID_INSECURE);
            } catch (IOException e) {}
            mmSocket = tmp;
        }
		public void run()
		{
            setName("ConnectThread" + mSocketType);
            //Always cancel discovery because it will slow down a connection
			mAdapter.cancelDiscovery();
			//Make a connection to the BluetoothSocket
            try
			{
                //This is a blocking call and will only return on a
                //successful connection or an exception; a socket that could not be made fails
                if (mmSocket == null) throw new IOException("No socket for " + mmDevice.getAddress());
                mmSocket.connect();
            } catch (IOException e)
			{
				//Close the socket
				try
				{
					if (mmSocket != null) mmSocket.close();
				} catch (IOException e2) {}
				synchronized (BluetoothService.this)
				{
					// An attempt cancelled by a new connect() or by stop() reports nothing.
					if (mConnectThread != this) return;
					if (connectListener != null) connectListener.connectionFailed();
					//Start the service over to restart listening mode
					BluetoothService.this.start();
				}
                return;
            }
            //Reset the ConnectThread because we're done
			synchronized (BluetoothService.this)
			{
				// A cancelled attempt hands nothing over. The hand-over stays under the lock, so no
				// stop() or connect() comes between the check and connected().
				if (mConnectThread != this) return;
				// Must be cleared before connected(), which would otherwise cancel this thread and
				// close mmSocket, the socket being handed over.
				mConnectThread = null;
				//Start the connected thread
				connected(mmSocket, mmDevice, mSocketType);
			}
        }
        public void cancel()
		{
            try
			{
                if (mmSocket != null) mmSocket.close();
            } catch (IOException e) {}
        }
	}

	/**
	* Interface for listen to status
	*/
	public interface ConnectionListener
	{
		void connectionFailed();
		void connectionLost();
	}
	
	/**
	 * Owns the connected socket and reads until an IOException, which cancel() also triggers by
	 * closing it.
	 */
	private class ConnectedThread extends Thread
	{
		private final BluetoothSocket mmSocket;
		private final InputStream mmInStream;
		private final OutputStream mmOutStream;
		public ConnectedThread(BluetoothSocket socket, String socketType)
		{
			mmSocket = socket;
			InputStream tmpIn = null;
            OutputStream tmpOut = null;
            //Get the BluetoothSocket input and output streams
            try
			{
                tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
            } catch (IOException e) {}
            mmInStream = tmpIn;
            mmOutStream = tmpOut;
        }
		public void run()
		{
            // Every MESSAGE_READ carries a copy of this array, which the next read refills; arg1
            // is the count of valid bytes.
            byte[] buffer = new byte[1024];
            int bytes;
            //Keep listening to the InputStream while connected
            while (true)
			{
                try
				{
                    //Read from the InputStream
                    bytes = mmInStream.read(buffer);
                    //Send the obtained bytes to the UI Activity
                    mHandler.obtainMessage(Constants.MESSAGE_READ, bytes, -1, buffer.clone())
							.sendToTarget();
                } catch (IOException e)
				{
                    //Start the service over to restart listening mode, unless this link was closed
                    //by stop() or replaced by a new connection
					synchronized (BluetoothService.this)
					{
						if (started && mConnectedThread == this)
						{
							if (connectListener != null)
							{
								connectListener.connectionLost();
							}
							BluetoothService.this.start();
						}
					}
					break;
                }
            }
        }
		/**
		* Write to the connected OutStream.
		* @param buffer
		* The bytes to write
		*/
        public void write(byte[] buffer)
		{
            try
			{
                // Write failures are ignored.
                mmOutStream.write(buffer);
            } catch (IOException e) {}
        }
        public void cancel()
		{
            try
			{
                mmSocket.close();
            } catch (IOException e) {}
        }
	}

	

}
