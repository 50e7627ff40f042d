package ixdatix.aerf.eu.aerfsetapp;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Google Play services' fused location provider (play-services-location 20.0.0),
 * absent from the host: the last location is the phone's last known GPS location. Like the real
 * client, it throws a SecurityException to an app that holds no location permission.
 */
@Implements(FusedLocationProviderClient.class)
public class ShadowFusedLocationProviderClient {

    @Implementation
    protected Task<Location> getLastLocation() {
        Context app = RuntimeEnvironment.getApplication();
        if (app.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && app.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("No location permission for location operations");
        }
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is read here; the real client fuses several location sources.
        return Tasks.forResult(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
    }
}
