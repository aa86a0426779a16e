// Stand-in for the ad service's listener: the app overrides onAdLoaded; the stand-in view never loads an ad, so never calls it.
package com.google.android.gms.ads;

public abstract class AdListener {
	public AdListener() {
	}

	public void onAdLoaded() {
	}
}
