/*
 * Checks under Robolectric how GarmeVo fills its static country, location and device-identifier
 * values from shadowed telephony, location, geocoder and settings services. Each test sets shadow
 * state first and then calls GarmeVo, so the expected result follows from whichever sources are
 * available at that moment. Country tests go through init(), which clears GarmeVo's cached statics
 * before every run. ShadowGeo stands in for the platform geocoder so that a location fix resolves
 * to a chosen country.
 */
package com.garmevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GarmeVoTest.ShadowGeo.class)
public class GarmeVoTest
{
	/** Geocodes every location to one country code, null for none. */
	@Implements(Geocoder.class)
	public static class ShadowGeo
	{
		/**
		 * This is shared static state, so setUp clears it before each test to keep a geocoded
		 * country from one test out of the next.
		 */
		static String country;

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			// The empty list means no geocoded country, and the tests then expect GarmeVo to fall
			// back to the locale.
			if (country == null)
				return Collections.emptyList();
			Address address = new Address(Locale.US);
			address.setCountryCode(country);
			return Collections.singletonList(address);
		}
	}

	private Application app;
	private ShadowTelephonyManager tm;
	private ShadowLocationManager lm;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		tm = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
		lm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		ShadowGeo.country = null;
	}

	/**
	 * The static fields are cleared so that GarmeVo.init works out the values again from the
	 * current shadow state. The result is the country and its provider joined by a space, for
	 * example "FR SIM".
	 */
	private String init() {
		ReflectionHelpers.setStaticField(GarmeVo.class, "mCountry", "");
		ReflectionHelpers.setStaticField(GarmeVo.class, "mLocation", null);
		ReflectionHelpers.setStaticField(GarmeVo.class, "mCountryProvider", "");
		GarmeVo.init(app);
		return GarmeVo.getCountry() + " " + GarmeVo.getCountryProvider();
	}

	private static Location location(String provider, double latitude) {
		Location location = new Location(provider);
		location.setLatitude(latitude);
		// Longitude is always 2.0, so latitude alone shows which fix was used: 1.0 for GPS and 3.0
		// for network.
		location.setLongitude(2.0);
		return location;
	}

	@Test
	public void countryComesFromSimThenGeocodedLocationElseLocale() {
		// There is no SIM, network country or permission yet, so the country comes from the
		// default locale, which gives US.
		assertEquals("US LOCALE", init());

		tm.setSimCountryIso("fr");
		assertEquals("FR SIM", init());

		// With SIM iso "fra" and network iso "it", the expected country is IT, and the provider is
		// still reported as SIM.
		tm.setSimCountryIso("fra");
		tm.setNetworkCountryIso("it");
		assertEquals("IT SIM", init());
		// A CDMA phone type makes the telephony values be skipped, so the country falls back to
		// the locale.
		tm.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
		assertEquals("US LOCALE", init());

		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		ShadowGeo.country = "de";
		lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, location(LocationManager.GPS_PROVIDER, 1.0));
		assertEquals("DE GPS", init());
		// The phone type is still CDMA, so SIM "fr" is ignored. The added network fix changes only
		// the provider, which shows that a network fix is preferred over GPS.
		tm.setSimCountryIso("fr");
		lm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location(LocationManager.NETWORK_PROVIDER, 3.0));
		assertEquals("DE NETWORK", init());
	}

	@Test
	public void locationIsNetworkFirstThenGpsAndNeedsPermission() {
		lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, location(LocationManager.GPS_PROVIDER, 1.0));
		// Without ACCESS_FINE_LOCATION the GPS fix is ignored, so both coordinates stay at 0.0.
		init();
		assertEquals(0.0, GarmeVo.getLatitude(), 0.0);
		assertEquals(0.0, GarmeVo.getLongitude(), 0.0);

		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		init();
		assertEquals(1.0, GarmeVo.getLatitude(), 0.0);
		lm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location(LocationManager.NETWORK_PROVIDER, 3.0));
		init();
		assertEquals(3.0, GarmeVo.getLatitude(), 0.0);
		assertEquals(2.0, GarmeVo.getLongitude(), 0.0);
	}

	@Test
	public void advertisingIdOnlyOffTheMainThread() throws InterruptedException {
		// The one-element array lets the lambda hand back its result. join() makes that result
		// visible here.
		String[] id = new String[1];
		Thread thread = new Thread(() -> id[0] = GarmeVo.getAdvertisingId(app));
		thread.start();
		thread.join();
		assertNotEquals("", id[0]);
		// On the main thread the stub throws, so the expected empty string means GarmeVo turns
		// that failure into "".
		assertEquals("", GarmeVo.getAdvertisingId(app));
	}

	@Test
	public void androidIdIsTheSecureSetting() {
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		assertEquals("a1b2c3", GarmeVo.getAndroidId(app));
	}

	@Test
	public void deviceIdIsEmptyWhenRefused() {
		tm.setDeviceId("490154203237518");
		assertEquals("490154203237518", GarmeVo.getDeviceId(app));
		// When read-phone-state permission is refused, the test expects an empty string rather
		// than an exception.
		tm.setReadPhoneStatePermission(false);
		assertEquals("", GarmeVo.getDeviceId(app));
	}
}
