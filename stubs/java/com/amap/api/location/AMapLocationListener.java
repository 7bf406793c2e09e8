// Stand-in for AMap location's AMapLocationListener (the served jar gives no fix under Robolectric).
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
