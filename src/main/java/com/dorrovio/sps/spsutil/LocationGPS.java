/*
 * Obtains a single device location fix and stores it in the "spsSettings" shared preferences for
 * other code to read. getLocationOnce registers a listener with the GPS and/or network provider
 * and records whether any provider was on. The first fix writes latitude and longitude,
 * unregisters the listener and, if enabled, reverse-geocodes the point into address fields.
 * Results are not returned; only geocoding failures reach the optional listener.
 */
package com.dorrovio.sps.spsutil;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class LocationGPS {
	private Context contexto = null;
	private LocationManager locMgr = null;
	/**
	 * When true, each fix is followed by a Geocoder lookup that also stores address fields.
	 */
	private boolean moreLocationData = false;

	// Activitat que utilitza el Listener
    private LocationGPSListener lGPSListener;
    public void setLocationGPSListener(LocationGPSListener listener) {
        this.lGPSListener = listener;
    }
    private  interface LocationGPSListenerOrig {
        public void onError(String error);
    }
    /**
     * Public base class with an empty onError, so callers override only what they need.
     */
    public  static class LocationGPSListener implements LocationGPSListenerOrig {
        @Override
        public void onError(String error) {}
    }

	public LocationGPS(Context contextoLocal){
		this.contexto = contextoLocal;
	}

    public void setGetMoreLocationData (boolean moreLocation) {
        this.moreLocationData = moreLocation;
    }

	/**
	 * Unregisters the listener from every provider it was registered with. After a fix has already
	 * cleared locMgr it does nothing.
	 */
	public void locationStop() {
		   if (locMgr != null) {
		      locMgr.removeUpdates(cambioLocalizazion);
		      locMgr = null;
		   }
		}

	/**
	 * Does nothing at all, including no preference write and no error callback, when the
	 * fine-location permission check fails.
	 */
	public void getLocationOnce() {
		if (Functions.checkPermission(android.Manifest.permission.ACCESS_FINE_LOCATION,contexto))
		{
			SharedPreferences ajustesSPS = contexto.getSharedPreferences("spsSettings", Context.MODE_PRIVATE);
			SharedPreferences.Editor editorSPS = ajustesSPS.edit();
			
		    locMgr = (LocationManager)contexto.getSystemService(Context.LOCATION_SERVICE);
			// With both providers off, "gpsActivo" becomes "no" and no listener is registered.
			if (!locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER ) && !locMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
			{   // Error GPS Desactivado
				editorSPS.putString("gpsActivo", "no");
	    	    editorSPS.commit();
			    locMgr = null;
			}
			else
			{
				// GPS is asked for every update with no time or distance limit. Network updates
				// are limited to one per 45 s. Both use the same listener, so whichever fix
				// arrives first wins.
				if (locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER))
				    locMgr.requestLocationUpdates( LocationManager.GPS_PROVIDER, 0,  0,cambioLocalizazion);
			    if (locMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER))				    
			    	locMgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 45000, 0, cambioLocalizazion);
			    // "si" only means a provider was on; a fix may still never arrive.
			    editorSPS.putString("gpsActivo", "si");
    	    	editorSPS.commit();
			}
		}	
	}
	 
	/**
	 * Shared by both provider registrations; its handling of the first fix is what makes the
	 * request one-shot.
	 */
	LocationListener cambioLocalizazion=new LocationListener() {
	      public void onLocationChanged(Location fix) {
	          // En algunos locales el decimal sale con coma u otras cifras; se formatea en Locale.US, con punto
              String latitud = String.format (Locale.US, "%f", fix.getLatitude());
	          // "%f" keeps six decimals, so a latitude of 41.38 is stored as "41.380000".
	          String longitud = String.format (Locale.US, "%f", fix.getLongitude());

	          SharedPreferences settings = contexto.getSharedPreferences("spsSettings", Context.MODE_PRIVATE);
	          SharedPreferences.Editor editor = settings.edit();
	          editor.putString("dorrovio_latitude", latitud);
	          editor.putString("dorrovio_longitude", longitud);
              editor.putString("dorrovio_location", "S");
              editor.commit();
	          
	          // Removing updates here stops further fixes, including one already queued from the
	          // other provider when both were registered.
	          if (locMgr != null) {
	  		      locMgr.removeUpdates(cambioLocalizazion);
	  		      locMgr = null;
	  		   }

              // The geocoder lookup runs on the same thread that delivered the fix.
              if (moreLocationData) {
                  getMoreLocationData(fix.getLatitude(), fix.getLongitude());
              }
	      }
	      
	      public void onProviderDisabled(String provider) {}
	      public void onProviderEnabled(String provider) {}
	      public void onStatusChanged(String provider, int status,Bundle extras) {}
	  };

    /**
     * Reverse-geocodes one point and stores the parts of the first address found. Nothing is
     * written when no address comes back.
     */
    private void getMoreLocationData(Double latitud, Double longitud) {
        Geocoder geocoder = new Geocoder(contexto);
        try {
            // At most one result is requested, so only the best match is considered.
            List<Address> addresses = geocoder.getFromLocation(latitud, longitud, 1);
            if (addresses != null && addresses.size() > 0) {
                String street = addresses.get(0).getAddressLine(0);
                String city = addresses.get(0).getLocality();
                String country = addresses.get(0).getCountryName();
                String countryCode = addresses.get(0).getCountryCode();
                String state = addresses.get(0).getAdminArea();
                String zip = addresses.get(0).getPostalCode();

                String thoroughfare = addresses.get(0).getThoroughfare();
                String subThoroughfare = addresses.get(0).getSubThoroughfare();
                String subAdministrativeArea = addresses.get(0).getSubAdminArea();

                SharedPreferences settings = contexto.getSharedPreferences("spsSettings", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("dorrovio_city", city);
                editor.putString("dorrovio_country", country);
                editor.putString("dorrovio_countryCode", countryCode);
                editor.putString("dorrovio_state", state);
                editor.putString("dorrovio_street", street);
                editor.putString("dorrovio_zip", zip);
                editor.putString("dorrovio_thoroughfare", thoroughfare);
                editor.putString("dorrovio_subThoroughfare", subThoroughfare);
                editor.putString("dorrovio_subAdministrativeArea", subAdministrativeArea);
                // Builds the combined line in the order street, number, zip, city, sub-area,
                // country. For example "Main St", "5", "1000", "Town", "County", "Land" gives
                // "Main St 5, 1000, Town, County, Land".
                editor.putString("dorrovio_formattedAddressLines", thoroughfare+" "+subThoroughfare+", "+zip+", "+city+", "+subAdministrativeArea+", "+country);

                editor.putString("dorrovio_moreLocation", "S");

                editor.commit();
            }
        }catch (IOException e) {// Handle IOException
            e.printStackTrace();
            // On a geocoder failure none of the address fields or the "dorrovio_moreLocation" flag
            // are written, though latitude and longitude were already stored.
            if (lGPSListener!=null) lGPSListener.onError("Error with geocoder");
         }catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            if (lGPSListener!=null) lGPSListener.onError("Error with geocoder");
        }
    }
}
