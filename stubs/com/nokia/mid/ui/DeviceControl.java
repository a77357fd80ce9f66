// Stand-in for the Nokia UI API's DeviceControl, the phone's vibrator that no registry serves:
// a plain stand-in that prints each call on standard output.
package com.nokia.mid.ui;

public class DeviceControl {

	public static void startVibra(int frequency, long duration) {
		System.out.println("DeviceControl.startVibra(" + frequency + ", " + duration + ")");
	}
}
