// Stand-in for Google Play services ads, which is not served here and is not rebuilt.
package com.google.android.gms.ads;

public final class AdSize {
	public static final AdSize SMART_BANNER = new AdSize();
}
