// Stand-in for the ad library's banner size, written for this project. Only the size the app uses.
package com.google.android.gms.ads;

public final class AdSize {

	public static final AdSize BANNER = new AdSize(320, 50);

	// Size in dp.
	final int width;
	final int height;

	private AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
