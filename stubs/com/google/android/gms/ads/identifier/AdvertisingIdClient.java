// Stand-in for Google Play services' advertising-id client: the real one binds to Play services,
// which no machine here has. It answers one random id for the life of the process.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.os.Looper;

import java.util.UUID;

public class AdvertisingIdClient
{
	private static final Info INFO = new Info(UUID.randomUUID().toString());

	/**
	 * The context is ignored and no checked exceptions are declared here. Google Play services'
	 * version uses the context and declares IOException and exceptions for Play services being
	 * unavailable.
	 */
	public static Info getAdvertisingIdInfo(Context context) {
		if (Looper.myLooper() == Looper.getMainLooper())
			throw new IllegalStateException("Calling this from your main thread can lead to deadlock");

		return INFO;
	}

	/**
	 * Google Play services' Info also reports whether limit-ad-tracking is enabled, which this
	 * stub leaves out.
	 */
	public static final class Info
	{
		private final String mId;

		Info(String id) {
			mId = id;
		}

		public String getId() {
			return mId;
		}
	}
}
