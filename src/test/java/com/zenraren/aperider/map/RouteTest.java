/*
 * Checks that Route.parser reads distance, duration, end address, decoded points and bounds from
 * the first route of a Directions answer. It also checks that answers without a route are flagged
 * not OK.
 */
package com.zenraren.aperider.map;

import com.zenraren.aperider.ServerTest;
import com.zenraren.aperider.features.googlemap.Route;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Route reads the first route of a Directions answer. */
public class RouteTest extends ServerTest {

    /**
     * One route with bounds, one leg of 850 m, duration text "11 mins" with value 601 s, and an
     * encoded overview polyline. The test expects three points from it.
     */
    private static final String OK = "{\"status\":\"OK\",\"routes\":[{"
            + "\"bounds\":{\"northeast\":{\"lat\":43.252,\"lng\":-120.2},\"southwest\":{\"lat\":38.5,\"lng\":-126.453}},"
            + "\"legs\":[{\"distance\":{\"text\":\"0.8 km\",\"value\":850},\"duration\":{\"text\":\"11 mins\",\"value\":601},"
            + "\"end_address\":\"Strada Lipscani 1\",\"steps\":[]}],"
            + "\"overview_polyline\":{\"points\":\"_p~iF~ps|U_ulLnnqC_mqNvxq`@\"}}]}";

    @Test
    public void parsesTheFirstRoute() throws Exception {
        Route route = Route.parser(new JSONObject(OK));
        assertTrue(route.isRouteOk());
        assertEquals(850.0, route.getDistance(), 0);
        // The expected "11" matches the leg's duration text.
        assertEquals("11", route.getDurationMinute());
        assertEquals("Strada Lipscani 1", route.getEndAddress());
        assertEquals(3, route.getPointsLatLng().size());
        assertEquals(40.7, route.getPointsLatLng().get(1).latitude, 1e-5);
        assertEquals(-120.95, route.getPointsLatLng().get(1).longitude, 1e-5);
        // Bounds are compared exactly (delta 0), since they are copied, not computed.
        assertEquals(43.252, route.getNortheast().latitude, 0);
        assertEquals(-126.453, route.getSouthwest().longitude, 0);
    }

    @Test
    public void anAnswerWithoutARouteIsNotOk() throws Exception {
        // Both a status with an empty route list and an error status with no routes key must give
        // isRouteOk() false.
        assertFalse(Route.parser(new JSONObject("{\"status\":\"ZERO_RESULTS\",\"routes\":[]}")).isRouteOk());
        assertFalse(Route.parser(new JSONObject("{\"status\":\"REQUEST_DENIED\",\"error_message\":\"key\"}")).isRouteOk());
    }
}
