/*
 * Starts location tracking as soon as it is constructed: for each enabled provider it registers
 * itself for updates and seeds ApplicationStatus with that provider's last fix. Construction needs
 * location permission and a thread with a Looper, since updates are delivered on that thread.
 */
package sg.edu.nus.cutecenter.crowdtrails.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import sg.edu.nus.cutecenter.crowdtrails.ApplicationStatus;

/**
 * Listens to the enabled location providers. Each fix is stored in ApplicationStatus and logged
 * through HttpDataLogger.
 */
public class GPSService implements LocationListener {
    private final Context context;

    public GPSService(Context context) {
        this.context = context;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // GPS comes last, so its last known location wins over the network one.
        for (String provider : new String[] { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER }) {
            // With both providers off nothing is registered and no location is stored.
            if (locationManager.isProviderEnabled(provider)) {
                // Zero time and distance limits deliver every fix the provider produces.
                locationManager.requestLocationUpdates(provider, 0, 0, this);
                Location last = locationManager.getLastKnownLocation(provider);
                if (last != null) {
                    ApplicationStatus.getInstance(context).setLocation(last.getLatitude(), last.getLongitude());
                }
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        ApplicationStatus.getInstance(context).setLocation(location.getLatitude(), location.getLongitude());
        // Longitude is passed before latitude here, the reverse of setLocation.
        HttpDataLogger.getInstance(context).logGps(location.getLongitude(), location.getLatitude(), location.getSpeed(),
                location.getBearing(), location.getTime(), location.getAccuracy(), location.getProvider());
    }
}
