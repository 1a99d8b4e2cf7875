// Stand-in for the ads SDK's interstitial: it loads nothing, so it is never ready to show.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void loadAd(AdRequest adRequest) {
	}

	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
