// Stand-in for Google Play services ads, which is not served here and is not rebuilt.
package com.google.android.gms.ads;

public final class AdRequest {
	public static final class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
