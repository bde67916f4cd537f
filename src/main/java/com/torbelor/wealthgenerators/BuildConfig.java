package com.torbelor.wealthgenerators;

public final class BuildConfig {
	/** Whether we are in debug build mode or not. */
	public final static boolean DEBUG = true;
}
