/*
 * Logs a deprecation warning through Timber under the PullToRefresh tag, naming the old attribute
 * and its replacement.
 */
package com.zenraren.aperider.utils.refresh.internal;

import timber.log.Timber;

public class Utils {

	static final String LOG_TAG = "PullToRefresh";

	public static void warnDeprecation(String depreacted, String replacement) {
		Timber.tag(LOG_TAG).w("You're using the deprecated " + depreacted + " attr, please switch over to " + replacement);
	}

}
