package com.zenraren.aperider.map;

import com.google.android.gms.maps.model.CameraPosition;
import com.zenraren.aperider.R;
import com.zenraren.aperider.features.googlemap.activity.MainActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The jobs of the map home (MainActivity) against the stand-in server. */
public class MapHomeTest extends MapTestBase {

    @Test
    public void opensTheMapOnTheRider() {
        MainActivity a = openWithBikes("0740000001");
        assertTrue(map.getMapStyle().getJson().contains("featureType"));
        assertTrue(map.isMyLocationEnabled());
        CameraPosition camera = map.getCameraPosition();
        assertEquals(LAT, camera.target.latitude, 1e-6);
        assertEquals(LNG, camera.target.longitude, 1e-6);
        assertEquals(15, camera.zoom, 0);
    }
}
