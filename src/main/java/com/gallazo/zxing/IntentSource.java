package com.gallazo.zxing;

/**
 * Records where the launching Intent came from. NONE is used when nothing in the Intent identifies
 * its source.
 */
enum IntentSource {

	/**
	 * Scavenged from the native Android app's Intent.
	 */
	NATIVE_APP_INTENT,

	/**
	 * An HTTP or HTTPS URL in the ZXing domain, with particular paths that indicate that the
	 * application should immediately return the result rather than display it.
	 */
	PRODUCT_SEARCH_LINK,

	/**
	 * An HTTP or HTTPS URL in the ZXing domain.
	 */
	ZXING_LINK,

	/**
	 * No information about the source of this Intent.
	 */
	NONE

}
