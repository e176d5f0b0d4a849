package com.fenvonix.HitPP;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
