// Stand-in server: the map home (30006 current state, 30001 nearby bikes, 30023/30024 low-battery/ghost bikes for
// admins, 30014 parking/forbidden/reward areas, 30002 reserve, 30003 cancel) and the Directions answer.
package com.zenraren.stubserver;

import com.zenraren.stubserver.StubServer.Fail;
import com.zenraren.stubserver.StubServer.Req;
import com.zenraren.stubserver.StubServer.Res;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

final class MapApi {
    /** Bikes and areas farther than this from the asked point are left out. */
    static final double BIKE_RADIUS = 2000, AREA_RADIUS = 5000;

    private MapApi() {
    }

    static void register(StubServer s) {
        s.route("bike", "30006", null, MapApi::useInfo);
        s.route("bike", "30001", null, MapApi::nearby);
        s.route("bike", "30023", null, MapApi::lowBattery);
        s.route("bike", "30024", "GET", MapApi::ghosts);
        s.route("bike", "30014", null, MapApi::areas);
        s.route("bike", "30002", null, MapApi::reserve);
        s.route("bike", "30003", null, MapApi::cancel);
        s.path("/directions/json", MapApi::directions);
    }

    static Map<String, Object> bikeVo(State.Bike b) {
        return Json.obj("gLat", String.valueOf(b.lat), "gLng", String.valueOf(b.lng), "number", b.number,
                "price", State.money(b.price), "bid", String.valueOf(b.bid));
    }

    static Map<String, Object> nearbyBike(State st, State.Bike b) {
        return Json.obj("gLat", b.lat, "gLng", b.lng, "number", b.number, "price", State.money(b.price), "bid", b.bid,
                "redpackRuleVo", b.reward ? Json.obj("area_ids", rewardAreaIds(st)) : null,
                "readpack", b.reward ? "1" : "0", "typeCount", "0");
    }

    static String rewardAreaIds(State st) {
        StringBuilder sb = new StringBuilder();
        for (State.Area a : st.areas.values()) {
            if ("3".equals(a.type)) sb.append(sb.length() > 0 ? "," : "").append(a.id);
        }
        return sb.toString();
    }

    static Map<String, Object> cityVo(State st) {
        return Json.obj("name", st.cityName, "area_detail", st.boundary);
    }

    private static Res bikes(Req r, java.util.function.Predicate<State.Bike> which) {
        State st = r.state;
        final double lat = r.num("lat"), lng = r.num("lng");
        List<State.Bike> found = new ArrayList<>();
        for (State.Bike b : st.bikes.values()) {
            if (which.test(b) && Geo.distance(lat, lng, b.lat, b.lng) <= BIKE_RADIUS) found.add(b);
        }
        found.sort(Comparator.comparingDouble(b -> Geo.distance(lat, lng, b.lat, b.lng)));
        List<Object> out = new ArrayList<>();
        for (State.Bike b : found) out.add(nearbyBike(st, b));
        return Res.ok(out);
    }

    static Res nearby(Req r) {
        return bikes(r, b -> !"scrapped".equals(b.status) && b.rider == null && r.state.reservationOf(b) == null);
    }

    static Res lowBattery(Req r) {
        if (!r.auth().admin) return Res.code(201);
        return bikes(r, b -> b.battery < 20 && !"scrapped".equals(b.status));
    }

    static Res ghosts(Req r) {
        if (!r.auth().admin) return Res.code(201);
        return bikes(r, b -> b.ghost);
    }

    static Res areas(Req r) {
        State st = r.state;
        String ids = r.p("ids");
        List<String> wanted = ids == null || ids.isEmpty() ? null : Arrays.asList(ids.split(","));
        double lat = r.num("lat"), lng = r.num("lng");
        List<Object> out = new ArrayList<>();
        for (State.Area a : st.areas.values()) {
            double[] c = Geo.centre(a.points);
            if (wanted != null ? !wanted.contains(a.id) : Geo.distance(lat, lng, c[0], c[1]) > AREA_RADIUS) continue;
            List<Object> latLngs = new ArrayList<>();
            for (double[] p : a.points) {
                latLngs.add(Json.obj("latitude", String.valueOf(p[0]), "longitude", String.valueOf(p[1])));
            }
            out.add(Json.obj("id", a.id, "name", a.name, "type", a.type, "detail", a.detail, "latLngs", latLngs,
                    "lat", String.valueOf(c[0]), "lng", String.valueOf(c[1])));
        }
        return Res.ok(out);
    }

    /** The rules that stop a rider from taking a bike: 30007 not certified, 30009 unpaid orders, 30008 no funds. */
    static void checkRider(State st, State.Account a) {
        if (!a.certified()) throw new Fail(30007);
        if (st.hasUnpaidTrip(a.phone)) throw new Fail(30009);
        if (a.balance <= 0 && a.memberUntil * 1000 < System.currentTimeMillis()) throw new Fail(30008);
    }

    /** The rules of the bike: 30002 damaged, 30003 scrapped, 30018 low battery. */
    static void checkBike(State.Bike b) {
        if ("damaged".equals(b.status)) throw new Fail(30002);
        if ("scrapped".equals(b.status)) throw new Fail(30003);
        if (b.battery < 20) throw new Fail(30018);
    }

    static Res reserve(Req r) {
        State st = r.state;
        State.Account a = r.auth();
        State.Bike b = st.bikeById(r.need("bikeId"));
        if (b == null) return Res.code(202);
        checkRider(st, a);
        if (st.rides.containsKey(a.phone)) return Res.code(30011);
        if (st.reservation(a.phone) != null) return Res.code(30006);
        if (b.rider != null) return Res.code(30001);
        if (st.reservationOf(b) != null) return Res.code(30004);
        checkBike(b);
        State.Reservation res = new State.Reservation();
        res.phone = a.phone;
        res.bike = b;
        res.start = System.currentTimeMillis();
        res.until = res.start + st.reserveMinutes * 60000L;
        st.reservations.put(a.phone, res);
        return Res.ok("1").with("timeOut", st.reserveMinutes);
    }

    static Res cancel(Req r) {
        State.Account a = r.auth();
        return Res.ok(r.state.reservation(a.phone) != null && r.state.reservations.remove(a.phone) != null ? "1" : "0");
    }

    static Res useInfo(Req r) {
        State st = r.state;
        State.Account a = r.auth();
        Res res;
        State.Ride ride = st.rides.get(a.phone);
        State.Reservation rsv = st.reservation(a.phone);
        if (ride != null && ride.trip != null) {
            st.rides.remove(a.phone);
            ride.trip.reported = true;
            res = Res.ok(RideApi.dealDetails(ride.trip)).with("type", 3);
        } else if (ride != null) {
            Map<String, Object> data = RideApi.progress(st, ride);
            data.put("bikeVo", bikeVo(ride.bike));
            res = Res.ok(data).with("type", 2);
        } else if (rsv != null) {
            res = Res.ok(Json.obj("date", State.date(rsv.start), "out_date", String.valueOf(rsv.until / 1000),
                    "bikeVo", bikeVo(rsv.bike))).with("type", 1);
        } else {
            res = Res.ok("");
        }
        if (!st.news.isEmpty()) {
            String[] n = st.news.get(0);
            res.with("newsVo", Json.obj("id", n[0], "title", n[1], "imageVo", Json.obj("path", r.base + "/files/banner-" + n[0] + ".png")));
        }
        if (r.p("versionCode") != null) res.with("topVersion", OtherApi.apkUpdate(r, r.p("versionCode")));
        return res.with("cityVo", cityVo(st));
    }

    static double[] latLng(String s) {
        String[] f = s == null ? new String[0] : s.split(",");
        if (f.length != 2) return null;
        try {
            return new double[]{Double.parseDouble(f[0].trim()), Double.parseDouble(f[1].trim())};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A walking route from origin to destination: along the meridian, then along the parallel. */
    static Res directions(Req r) {
        State st = r.state;
        double[] o = latLng(r.p("origin")), d = latLng(r.p("destination"));
        // An origin or destination that is not a "lat,lng" pair gives INVALID_REQUEST here, while
        // the Directions service also accepts place names and addresses and geocodes them.
        if (o == null || d == null) return Res.rest(Json.obj("status", "INVALID_REQUEST", "routes", new ArrayList<>()));
        // The route is always two straight pieces, first north or south and then east or west,
        // rather than a path that follows roads as the Directions service gives.
        List<double[]> path = Arrays.asList(o, new double[]{d[0], o[1]}, d);
        int metres = (int) Math.round(Geo.length(path));
        // Routes longer than 50 km give ZERO_RESULTS in this stub, while the Directions service
        // has no fixed distance cap like this.
        if (metres > 50000) return Res.rest(Json.obj("status", "ZERO_RESULTS", "routes", new ArrayList<>()));
        // Every mode except bicycling is timed at walking pace, including driving and transit,
        // while the Directions service times each mode by its own travel.
        double speed = "bicycling".equals(r.p("mode")) ? 4.5 : 1.3;
        int seconds = (int) Math.round(metres / speed);
        String address = String.format(java.util.Locale.US, "%.5f, %.5f", d[0], d[1]);
        double best = 300;
        for (State.Area a : st.areas.values()) {
            double[] c = Geo.centre(a.points);
            double m = Geo.distance(d[0], d[1], c[0], c[1]);
            if (m < best) {
                best = m;
                address = a.name;
            }
        }
        address = address + ", " + st.cityName;
        List<Object> steps = new ArrayList<>();
        for (int i = 1; i < path.size(); i++) {
            List<double[]> seg = path.subList(i - 1, i + 1);
            int m = (int) Math.round(Geo.length(seg));
            // Each step is tagged WALKING even when mode=bicycling is asked for, while the
            // Directions service reports BICYCLING for such a request.
            steps.add(Json.obj("distance", Json.obj("text", m + " m", "value", m),
                    "duration", Json.obj("text", Math.max(1, Math.round(m / speed / 60)) + " mins", "value", Math.round(m / speed)),
                    "start_location", ll(seg.get(0)), "end_location", ll(seg.get(1)),
                    "polyline", Json.obj("points", Geo.encode(seg)), "travel_mode", "WALKING"));
        }
        Map<String, Object> leg = Json.obj(
                "distance", Json.obj("text", metres >= 1000 ? String.format(java.util.Locale.US, "%.1f km", metres / 1000.0) : metres + " m", "value", metres),
                "duration", Json.obj("text", Math.max(1, Math.round(seconds / 60.0)) + " mins", "value", seconds),
                "start_address", String.format(java.util.Locale.US, "%.5f, %.5f", o[0], o[1]) + ", " + st.cityName,
                "end_address", address, "start_location", ll(o), "end_location", ll(d), "steps", steps);
        Map<String, Object> route = Json.obj(
                "bounds", Json.obj("northeast", ll(new double[]{Math.max(o[0], d[0]), Math.max(o[1], d[1])}),
                        "southwest", ll(new double[]{Math.min(o[0], d[0]), Math.min(o[1], d[1])})),
                "legs", Arrays.asList(leg), "overview_polyline", Json.obj("points", Geo.encode(path)),
                "summary", "", "warnings", new ArrayList<>());
        // geocoded_waypoints is always empty here, while the Directions service gives one
        // geocoding entry for each waypoint, origin and destination included.
        return Res.rest(Json.obj("status", "OK", "geocoded_waypoints", new ArrayList<>(), "routes", Arrays.asList(route)));
    }

    private static Map<String, Object> ll(double[] p) {
        return Json.obj("lat", p[0], "lng", p[1]);
    }
}
