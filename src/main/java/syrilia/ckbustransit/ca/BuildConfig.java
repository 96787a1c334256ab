package syrilia.ckbustransit.ca;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
