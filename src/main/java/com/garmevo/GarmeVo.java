/*
 * Works out the device's country code from up to three sources and also returns identifiers for
 * the device. init fills the shared static fields in order. It first tries the SIM or network
 * operator, then reverse-geocodes a last known location, which overrides the SIM result. It falls
 * back to the configured locale only when neither source set a country. mCountryProvider records
 * which source won, and the getters only read these fields, so they return "" or 0.0 until init
 * has run.
 */
package com.garmevo;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class GarmeVo
{
	/**
	 * Stays empty until init assigns a country; init's locale fallback tests for this empty value.
	 */
	private static String mCountry = "";
	private static Location mLocation = null;
	/**
	 * After init this holds "SIM", "NETWORK", "GPS" or "LOCALE"; "NETWORK" and "GPS" mean the
	 * geocoded location supplied the country.
	 */
	private static String mCountryProvider = "";

	private static boolean checkPermission(Context context, String permission) {
		// Before Android 6.0, permissions are granted at install time, so no runtime check is
		// needed.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return true;

		return (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
	}

	public static String getAdvertisingId(Context context) {
		String id = "";

		// Any failure, such as missing Play services, leaves the empty string as the result.
		try {
			AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
			id = info.getId();
		} catch (Exception ignored) {

		}

		return id;
	}

	public static String getAndroidId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getCountry() {
		return mCountry;
	}

	/**
	 * Reads the shared mLocation, so it must only run after initLocation has set it; init checks
	 * for null first. Any geocoder failure yields null.
	 */
	private static String getCountryByGeo(Context context) {
		String country = null;

		try {
			Geocoder gcd = new Geocoder(context, Locale.US);
			List<Address> addresses = gcd.getFromLocation(mLocation.getLatitude(), mLocation.getLongitude(), 1);

			if (addresses.size() > 0) {
				// For example, "de" becomes "DE", matching the upper-case form from the SIM path.
				country = addresses.get(0).getCountryCode().toUpperCase();
			}
		} catch (IOException e) {
		} catch (Exception e) {
		}

		return country;
	}

	private static String getCountryByLocale(Context context) {
		Locale locale;

		// From API 24 the first of the user's preferred locales is used; older versions expose a
		// single locale.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			locale = context.getResources().getConfiguration().getLocales().get(0);
		else
			locale = context.getResources().getConfiguration().locale;

		return locale.getCountry();
	}

	private static String getCountryBySim(Context context) {
		String country = null;

		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			country = tm.getSimCountryIso();

			// Only an exactly two-letter code is accepted, upper-cased (e.g. "us" becomes "US");
			// otherwise the network code is tried, and null is returned if neither qualifies.
			if(country == null || country.length() != 2) {
				country = null;

				// The network country is unreliable on CDMA phones
				if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
					String networkCountry = tm.getNetworkCountryIso();

					if(networkCountry != null && networkCountry.length() == 2)
						country = networkCountry.toUpperCase(Locale.US);
				}
			}
			else {
				country = country.toUpperCase(Locale.US);
			}

		} catch(Exception e) {
		}

		return country;
	}

	public static String getCountryProvider() {
		return mCountryProvider;
	}

	public static String getDeviceId(Context context) {
		String id = "";

		// Without the phone-state permission, a SecurityException leaves "" as the result.
		try {
			id = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		}
		catch (SecurityException ignored) {
		}

		return id;
	}

	public static double getLatitude() {
		return mLocation != null ? mLocation.getLatitude() : 0.0;
	}

	public static double getLongitude() {
		return mLocation != null ? mLocation.getLongitude() : 0.0;
	}

	public static void init(Context context) {
		String simCountry = getCountryBySim(context);
		if (simCountry != null) {
			mCountry = simCountry;
			mCountryProvider = "SIM";
			Log.d("COUNTRY", "SIM Country = " + simCountry);
		}

		initLocation(context);
		// A geocoded country overrides the SIM one. If geocoding fails, the provider that
		// initLocation set is reset to SIM whenever a SIM country exists.
		if(mLocation != null) {
			String geoCountry = getCountryByGeo(context);
			if(geoCountry != null) {
				mCountry = geoCountry;
				Log.d("COUNTRY", "GEO Country = " + geoCountry);
			}
			else if(simCountry != null) {
				mCountryProvider = "SIM";
			}
		}

		String localCountry = getCountryByLocale(context);
		Log.d("COUNTRY", "LOCALE Country = " + localCountry);

		// Reached with an empty country only when neither SIM nor geo gave one; for example,
		// locale en_GB then gives "GB" with provider "LOCALE".
		if(mCountry == "") {
			mCountry = localCountry;
			mCountryProvider = "LOCALE";
		}
	}

	private static void initLocation(Context context) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		// Without fine location permission, mLocation is not set here and geocoding is skipped.
		if(checkPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
			try {
				Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				if (location != null) {
					mLocation = location;
					mCountryProvider = "NETWORK";
				}
			}
			catch (Exception e) {
			}

			// GPS is consulted only when the network provider had no cached fix.
			if (mLocation == null) {
				try {
					Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					if (location != null) {
						mLocation = location;
						mCountryProvider = "GPS";
					}
				}
				catch (Exception e) {
				}
			}
		}
	}
}
