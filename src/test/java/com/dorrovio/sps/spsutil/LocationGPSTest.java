package com.dorrovio.sps.spsutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.dorrovio.sps.spsutil.stubs.GeocoderStub;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LocationGPSTest {
    private final Locale locale = Locale.getDefault();
    private final List<String> errors = new ArrayList<>();
    private Application app;
    private ShadowLocationManager device;
    private SharedPreferences settings;
    private LocationGPS gps;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        device = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        device.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        device.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        settings = app.getSharedPreferences("spsSettings", Context.MODE_PRIVATE);
        gps = new LocationGPS(app);
        gps.setLocationGPSListener(new LocationGPS.LocationGPSListener() {
            @Override
            public void onError(String error) {
                errors.add(error);
            }
        });
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        GeocoderStub.reset();
    }

    private void start() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        gps.getLocationOnce();
    }

    private void fix(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        device.simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void oneFixIsStoredWithAPointAndStopsTheUpdates() {
        Locale.setDefault(new Locale("es", "ES"));
        device.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        start();
        assertEquals("si", settings.getString("gpsActivo", null));
        assertEquals(1, device.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        assertEquals(1, device.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
        fix(LocationManager.NETWORK_PROVIDER, 40.416775, -3.70379);
        assertEquals("40.416775", settings.getString("dorrovio_latitude", null));
        assertEquals("-3.703790", settings.getString("dorrovio_longitude", null));
        assertEquals("S", settings.getString("dorrovio_location", null));
        assertTrue(device.getLocationUpdateListeners().isEmpty());
        assertNull(settings.getString("dorrovio_moreLocation", null));
    }

    @Test
    public void inAnArabicLocaleTheFixIsStoredInPlainDigits() {
        Locale.setDefault(new Locale("ar"));
        start();
        fix(LocationManager.GPS_PROVIDER, 40.416775, -3.70379);
        assertEquals("40.416775", settings.getString("dorrovio_latitude", null));
        assertEquals("-3.703790", settings.getString("dorrovio_longitude", null));
    }

    @Test
    public void withoutPermissionNothingIsWrittenNorAsked() {
        gps.getLocationOnce();
        assertTrue(settings.getAll().isEmpty());
        assertTrue(device.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void bothProvidersOffGivesGpsActivoNo() {
        device.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        start();
        assertEquals("no", settings.getString("gpsActivo", null));
        assertTrue(device.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void addressDataOfTheFixIsWritten() {
        Address place = new Address(new Locale("es", "ES"));
        place.setLatitude(40.4170);
        place.setLongitude(-3.7035);
        place.setAddressLine(0, "Puerta del Sol 1, 28013 Madrid");
        place.setThoroughfare("Puerta del Sol");
        place.setSubThoroughfare("1");
        place.setPostalCode("28013");
        place.setLocality("Madrid");
        place.setSubAdminArea("Provincia de Madrid");
        place.setAdminArea("Comunidad de Madrid");
        place.setCountryName("España");
        place.setCountryCode("ES");
        GeocoderStub.addPlace(place);
        gps.setGetMoreLocationData(true);
        start();
        fix(LocationManager.GPS_PROVIDER, 40.416775, -3.70379);
        assertEquals("Madrid", settings.getString("dorrovio_city", null));
        assertEquals("España", settings.getString("dorrovio_country", null));
        assertEquals("ES", settings.getString("dorrovio_countryCode", null));
        assertEquals("Comunidad de Madrid", settings.getString("dorrovio_state", null));
        assertEquals("Puerta del Sol 1, 28013 Madrid", settings.getString("dorrovio_street", null));
        assertEquals("28013", settings.getString("dorrovio_zip", null));
        assertEquals("Puerta del Sol", settings.getString("dorrovio_thoroughfare", null));
        assertEquals("1", settings.getString("dorrovio_subThoroughfare", null));
        assertEquals("Provincia de Madrid", settings.getString("dorrovio_subAdministrativeArea", null));
        assertEquals("Puerta del Sol 1, 28013, Madrid, Provincia de Madrid, España", settings.getString("dorrovio_formattedAddressLines", null));
        assertEquals("S", settings.getString("dorrovio_moreLocation", null));
        assertTrue(errors.isEmpty());
    }

    @Test
    public void geocoderFailureReachesTheListener() {
        GeocoderStub.setOutOfService(true);
        gps.setGetMoreLocationData(true);
        start();
        fix(LocationManager.GPS_PROVIDER, 40.416775, -3.70379);
        assertEquals("S", settings.getString("dorrovio_location", null));
        assertNull(settings.getString("dorrovio_moreLocation", null));
        assertEquals("[Error with geocoder]", errors.toString());
    }

    @Test
    public void noMatchFromTheGeocoderKeepsTheFix() {
        gps.setGetMoreLocationData(true);
        start();
        fix(LocationManager.GPS_PROVIDER, 40.416775, -3.70379);
        assertEquals("S", settings.getString("dorrovio_location", null));
        assertNull(settings.getString("dorrovio_moreLocation", null));
        assertTrue(errors.isEmpty());
    }

    @Test
    public void afterLocationStopAFixWritesNothing() {
        start();
        gps.locationStop();
        assertTrue(device.getLocationUpdateListeners().isEmpty());
        fix(LocationManager.GPS_PROVIDER, 40.416775, -3.70379);
        assertNull(settings.getString("dorrovio_latitude", null));
        assertNull(settings.getString("dorrovio_location", null));
    }
}
