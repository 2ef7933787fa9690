package com.parse;

/**
 * Clears the Parse SDK's static state after a test, so that the next test's Application can
 * initialize it again.
 */
public final class ParseTestReset {

	public static void reset() {
		try {
			Parse.destroy();
		} catch (NullPointerException e) {
			// No connectivity listener was registered (Robolectric grants no manifest permission).
			ParseCorePlugins.getInstance().reset();
			ParsePlugins.reset();
		}
	}
}
