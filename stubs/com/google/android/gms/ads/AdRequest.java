// Stand-in for the ad library's request, written for this project. It only keeps the test device ids; nothing is sent anywhere.
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AdRequest {

	public static final String DEVICE_ID_EMULATOR = "EMULATOR";

	final List<String> testDevices;

	private AdRequest(List<String> testDevices) {
		this.testDevices = Collections.unmodifiableList(new ArrayList<String>(testDevices));
	}

	public static final class Builder {

		private final List<String> testDevices = new ArrayList<String>();

		public Builder addTestDevice(String deviceId) {
			testDevices.add(deviceId);
			return this;
		}

		public AdRequest build() {
			return new AdRequest(testDevices);
		}
	}
}
