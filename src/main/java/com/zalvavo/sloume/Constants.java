package com.zalvavo.sloume;

/**
 * Defines several constants used between BluetoothService and the UI.
 */
public interface Constants
{
	//Message types sent from the BluetoothService Handler
	int MESSAGE_STATE_CHANGE = 1;	
	int MESSAGE_READ = 2;
	int MESSAGE_DEVICE_NAME = 3;	
	int MESSAGE_TOAST = 4;
	//Key names received from the BluetoothService Handler
	String DEVICE_NAME = "device_name";
	/**
	 * Paired with DEVICE_NAME in the Bundle that connected() attaches to MESSAGE_DEVICE_NAME.
	 */
	String DEVICE_ADDRESS = "device_address";
	String TOAST = "toast";
}
