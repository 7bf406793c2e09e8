// Stand-in for AMap location's AMapLocationClient (the served jar gives no fix under Robolectric): reports the
// device's location from Android's LocationManager to its listener, at once on start and then at the option's
// interval (with setOnceLocation(true) until the first fix). Error code 0 with a fix; 12 without location
// permission; 13 while no provider has a fix. No address lookup.
package com.amap.api.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class AMapLocationClient {
    private final Context context;
    private final LocationManager locationManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationListener listener;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private Location latest;
    private boolean started;

    private final LocationListener updates = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            latest = newer(latest, location);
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
    };

    private final Runnable report = new Runnable() {
        @Override
        public void run() {
            AMapLocation location = currentLocation();
            if (option.isOnceLocation() && location.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                stopLocation();
            } else {
                handler.postDelayed(this, option.getInterval());
            }
            if (listener != null) {
                listener.onLocationChanged(location);
            }
        }
    };

    public AMapLocationClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void startLocation() {
        stopLocation();
        started = true;
        if (hasPermission()) {
            for (String provider : locationManager.getProviders(true)) {
                if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                    try {
                        // Every enabled provider except passive is asked, whatever the option's
                        // location mode; the AMap SDK uses the mode to choose GPS, network
                        // positioning or both.
                        locationManager.requestLocationUpdates(provider, option.getInterval(), 0, updates, Looper.getMainLooper());
                    } catch (RuntimeException e) {
                        // a provider that cannot be asked: the others still report
                    }
                }
            }
        }
        handler.post(report);
    }

    public void stopLocation() {
        handler.removeCallbacks(report);
        if (started) {
            started = false;
            try {
                locationManager.removeUpdates(updates);
            } catch (RuntimeException e) {
                // nothing was requested
            }
        }
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    private boolean hasPermission() {
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private AMapLocation currentLocation() {
        if (!hasPermission()) {
            return new AMapLocation("lbs", AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION, "no location permission");
        }
        Location best = latest;
        for (String provider : locationManager.getProviders(true)) {
            try {
                best = newer(best, locationManager.getLastKnownLocation(provider));
            } catch (RuntimeException e) {
                // provider without a last location
            }
        }
        if (best == null) {
            return new AMapLocation("lbs", AMapLocation.ERROR_CODE_FAILURE_NO_FIX, "no location fix");
        }
        // The Android fix is passed on unchanged; the AMap SDK reports positions inside mainland
        // China in GCJ-02 coordinates rather than the WGS-84 ones Android gives.
        return new AMapLocation(best);
    }

    private static Location newer(Location a, Location b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        return b.getTime() >= a.getTime() ? b : a;
    }
}
