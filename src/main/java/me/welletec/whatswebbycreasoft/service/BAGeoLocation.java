/*
 * Starts location updates when it is built and keeps the latest coordinates in fields. getLocation
 * fills those fields from a provider's last known fix. onLocationChanged overwrites them from a
 * live update, stops the updates and logs the locality. getInfoFromLocation reverse-geocodes
 * whatever coordinates are stored at the time it is called.
 */
package me.welletec.whatswebbycreasoft.service;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Listens for location updates and reverse-geocodes the coordinates stored by getLocation or by the
 * first update after it. Updates start in the constructor and stop at that first update.
 */
class BAGeoLocation implements LocationListener {
    /**
     * Minimum time between updates passed to requestLocationUpdates: 1000 * 60 = 60000 ms, one
     * minute.
     */
    long MIN_TIME_BW_UPDATES = 1000 * 60;
    /**
     * Minimum movement between updates, in metres, passed to requestLocationUpdates.
     */
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;
    /**
     * Together with latitude, stays at 0.0 until a last known fix or an update sets it, and
     * getInfoFromLocation geocodes it either way.
     */
    private double longitude;
    Context context;
    private double latitude;

    private Geocoder geocoder;
    private Location location; // location

    @Override
    public void onLocationChanged(Location location) {
        // The fix is kept for getInfoFromLocation; getLocation asks for updates again.
        this.location = location;
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        try {
            // Geocoder lookups can block on network I/O, and the update is handled on the thread
            // that delivers it; only the first address is asked for.
            List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);

            if (addresses.size() > 0) {
                System.out.println(addresses.get(0).getLocality());

            }
        }
        catch (IOException e) {
            // An IOException, for example when no geocoding service is reachable, is only logged,
            // and the coordinates stay stored.
            Log.d("Exception error :", e.toString());
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * context and geocoder are set before getLocation, because getLocation uses the context and an
     * early update needs the geocoder.
     */
    BAGeoLocation(Context context) {
        this.context = context;
        this.geocoder = new Geocoder(context, Locale.getDefault());
        getLocation();
    }

    //Faccio partire la geolocalizzazione
    Location getLocation() {
        // Tries the network provider first. It consults GPS only while the location field is still
        // null, and that field can also hold a fix from an earlier call.
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            //Risultati utili ai fini del gps abilitato
            boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            //Configura la posizione
            if (!isGPSEnabled && !isNetworkEnabled){
                //Errore: no provider
            } else {

                //OTTENIAMO LA LOCALIZZAZIONE TRAMITE LA RETE (POCO PRECISA)
                if (isNetworkEnabled) {
                    // Without fine or coarse permission, it returns null before registering
                    // anything.
                    if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return null;
                    }

                    // Registers this object, so onLocationChanged may later replace the fields set
                    // just below.
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                    Log.d("Network", "Network");

                    // Null when the provider has no cached fix, which lets the GPS branch run.
                    location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                    if (location != null) {
                        latitude = location.getLatitude();
                        longitude = location.getLongitude();
                    }
                }

                //OTTENIAMO LA LOCALIZZAZIONE TRAMITE IL GPS (MOLTO PRECISA | UTILIZZA IL NETWORK PROVIDER COME CONTROLLO)
                if (isGPSEnabled) {
                    if (location == null) {
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                        Log.d("GPS Enabled", "GPS Enabled");

                        location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

                        if (location != null) {
                            latitude = location.getLatitude();
                            longitude = location.getLongitude();
                        }
                    }
                }

            }
        } catch (Exception e) {
            Log.d("Exception error :", e.toString());
        }

        // May be null, or a fix left by an earlier call or update.
        return location;
    }

    /**
     * Returns the first address for the stored coordinates, or null when the lookup finds none or
     * throws an IOException.
     */
    Address getInfoFromLocation() {
        try {
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);

            if (addresses.size() > 0) {
                Log.d("Location : ", addresses.get(0).toString());
                return addresses.get(0);
            } else return null;
        }
        catch (IOException e) {
            Log.d("Exception error :", e.toString());
            return null;
        }
    }

}
