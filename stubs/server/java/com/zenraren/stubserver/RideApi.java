// Stand-in server: unlock and ride (30004 POST unlock / GET status poll, 30017 BLE unlock done, 30024 POST unlock
// failed, 30005 ride tracking, 30018 lock closed) with each bike's lock: a GPRS lock opens when the server commands
// it (after State.unlockDelayMs) and is closed by StubServer.closeLock(number); a BLE lock is driven by the app.
package com.zenraren.stubserver;

import com.zenraren.stubserver.StubServer.Req;
import com.zenraren.stubserver.StubServer.Res;

import java.util.Locale;
import java.util.Map;

final class RideApi {
    private RideApi() {
    }

    static void register(StubServer s) {
        s.route("bike", "30004", "POST", RideApi::unlock);
        s.route("bike", "30004", "GET", RideApi::poll);
        s.route("bike", "30017", null, RideApi::bleOpened);
        s.route("bike", "30024", "POST", RideApi::unlockFailed);
        s.route("bike", "30005", null, RideApi::track);
        s.route("bike", "30018", null, RideApi::lockClosed);
    }

    /** Price per started half hour. */
    static double cost(double price, long millis) {
        return price * Math.max(1, (millis + 1799999) / 1800000);
    }

    static double[] last(State.Ride ride) {
        return ride.points.get(ride.points.size() - 1);
    }

    /** StartBike / RunBikeState fields of a ride in progress. */
    static Map<String, Object> progress(State st, State.Ride ride) {
        long millis = System.currentTimeMillis() - ride.start;
        double metres = Geo.length(ride.points);
        double[] p = last(ride);
        return Json.obj("distance", String.valueOf(Math.round(metres)), "duration", String.valueOf(millis / 60000),
                "calorie", String.format(Locale.US, "%.1f", metres / 1000 * 40), "amount", State.money(cost(ride.bike.price, millis)),
                "out_area", st.outArea(p[0], p[1]), "status", ride.bike.lockOpen ? "1" : "0");
    }

    /** FinishBikeState / EndBike / DealDetailsBean of a trip. */
    static Map<String, Object> dealDetails(State.Trip t) {
        Map<String, Object> use = Json.obj("id", t.id, "number", t.number, "startTime", String.valueOf(t.start / 1000),
                "endTime", String.valueOf(t.end / 1000), "distance", String.valueOf(Math.round(t.distance)),
                "duration", String.valueOf((t.end - t.start) / 60000), "calorie", String.format(Locale.US, "%.1f", t.calorie),
                "orbit", t.orbit, "startLat", String.valueOf(t.startLat), "startLng", String.valueOf(t.startLng),
                "endLat", String.valueOf(t.endLat), "endLng", String.valueOf(t.endLng));
        return Json.obj("tradeVo", Json.obj("id", t.id, "bikeUseVo", use, "amount", State.money(t.amount),
                "status", t.paid ? "1" : "0", "wayStr", t.way));
    }

    static void startRide(State st, State.Unlock u, double[] at) {
        State.Ride ride = new State.Ride();
        ride.phone = u.phone;
        ride.bike = u.bike;
        ride.date = u.date;
        ride.start = System.currentTimeMillis();
        ride.points.add(at != null ? at : new double[]{u.bike.lat, u.bike.lng});
        u.bike.rider = u.phone;
        u.bike.lockOpen = true;
        st.reservations.remove(u.phone);
        st.unlocks.remove(u.phone);
        st.rides.put(u.phone, ride);
        StubServer.log("lock of " + u.bike.number + " opened, ride of " + u.phone + " started");
    }

    static State.Trip endRide(State st, State.Ride ride) {
        State.Bike b = ride.bike;
        State.Trip t = new State.Trip();
        t.id = st.nextId();
        t.phone = ride.phone;
        t.number = b.number;
        t.start = ride.start;
        t.end = System.currentTimeMillis();
        t.distance = Geo.length(ride.points);
        t.calorie = t.distance / 1000 * 40;
        t.orbit = Geo.encode(ride.points);
        t.startLat = ride.points.get(0)[0];
        t.startLng = ride.points.get(0)[1];
        double[] p = last(ride);
        t.endLat = p[0];
        t.endLng = p[1];
        State.Account a = st.account(ride.phone);
        if (a != null && a.memberUntil * 1000 > t.end) {
            t.amount = 0;
        } else {
            t.amount = cost(b.price, t.end - t.start);
        }
        if (a != null && a.balance >= t.amount) {
            a.balance -= t.amount;
            t.paid = true;
            t.way = t.amount == 0 ? "Membership" : "Balance";
            if (t.amount > 0) st.txn(a.phone, "1", "Ride " + b.number, t.amount);
        }
        st.trips.add(t);
        ride.trip = t;
        b.rider = null;
        b.lockOpen = false;
        b.lat = p[0];
        b.lng = p[1];
        StubServer.log("lock of " + b.number + " closed, ride of " + ride.phone + " ended: " + State.money(t.amount)
                + (t.paid ? " paid" : " unpaid"));
        return t;
    }

    /** The lock of a bike closes: inside the area the ride ends, beyond it or in a forbidden area it goes on. */
    static boolean closeLock(State st, State.Bike b) {
        if (b == null) return false;
        b.lockOpen = false;
        for (State.Ride ride : st.rides.values()) {
            if (ride.bike == b && ride.trip == null) {
                double[] p = last(ride);
                if (!"0".equals(st.outArea(p[0], p[1]))) return false;
                endRide(st, ride);
                return true;
            }
        }
        return false;
    }

    static double[] point(Req r, String lat, String lng) {
        try {
            return new double[]{Double.parseDouble(r.p(lat)), Double.parseDouble(r.p(lng))};
        } catch (RuntimeException e) {
            return null;
        }
    }

    static Res unlock(Req r) {
        State st = r.state;
        State.Account a = r.auth();
        String number = r.need("bikeNumber");
        if (!number.matches("\\d{11}")) return Res.ok(Json.obj("data", "0"));
        State.Bike b = st.bikes.get(number);
        if (b == null) return Res.code(202);
        double[] at = point(r, "startLat", "startLng");
        if (at != null && "1".equals(st.outArea(at[0], at[1]))) return Res.code(201);
        State.Ride ride = st.rides.get(a.phone);
        if (ride != null && ride.trip == null) {
            if (ride.bike != b) return Res.code(30011);
            if (!b.gprs()) return Res.code(30001).with("mac", b.mac).with("date", ride.date);
            b.lockOpen = true;
            return Res.code(30005);
        }
        MapApi.checkRider(st, a);
        if (b.rider != null) return Res.code(30001);
        for (State.Unlock u : st.unlocks.values()) {
            if (u.bike == b && !u.phone.equals(a.phone) && !u.failed) return Res.code(30001);
        }
        State.Reservation mine = st.reservation(a.phone), theirs = st.reservationOf(b);
        if (theirs != null && !theirs.phone.equals(a.phone)) return Res.code(30004);
        if (mine != null && mine.bike != b) return Res.code(30006);
        MapApi.checkBike(b);
        State.Unlock u = new State.Unlock();
        u.phone = a.phone;
        u.bike = b;
        u.date = String.valueOf(System.currentTimeMillis() / 1000);
        u.start = at;
        u.opensAt = System.currentTimeMillis() + st.unlockDelayMs;
        st.unlocks.put(a.phone, u);
        if (b.gprs()) StubServer.log("commanding the GPRS lock of " + b.number + " to open");
        return Res.ok(Json.obj("mac", b.mac, "date", u.date, "tcpConnected", b.gprs() ? "1" : "0",
                "redpackRule", b.reward ? Json.obj("area_ids", MapApi.rewardAreaIds(st)) : null,
                "cityVo", MapApi.cityVo(st), "data", "1"));
    }

    static Res poll(Req r) {
        State st = r.state;
        State.Account a = r.auth();
        String number = r.need("bikeNumber");
        State.Unlock u = st.unlocks.get(a.phone);
        State.Ride ride = st.rides.get(a.phone);
        if (u == null || !u.bike.number.equals(number)) {
            return ride != null && ride.trip == null && ride.bike.number.equals(number) ? Res.code(30005) : Res.code(202);
        }
        if (u.failed) {
            st.unlocks.remove(a.phone);
            return Res.code(202);
        }
        if (u.bike.gprs() && System.currentTimeMillis() >= u.opensAt) {
            startRide(st, u, u.start);
            return Res.code(30005);
        }
        return Res.code(30010);
    }

    static Res bleOpened(Req r) {
        State st = r.state;
        State.Account a = r.auth();
        String number = r.need("number");
        State.Unlock u = st.unlocks.get(a.phone);
        if (u != null && u.bike.number.equals(number) && !u.failed) {
            startRide(st, u, u.start);
            return Res.ok("1");
        }
        State.Ride ride = st.rides.get(a.phone);
        if (ride != null && ride.trip == null && ride.bike.number.equals(number)) {
            ride.bike.lockOpen = true;
            return Res.ok("1");
        }
        return Res.ok("0");
    }

    static Res unlockFailed(Req r) {
        State.Unlock u = r.state.unlocks.get(r.auth().phone);
        if (u == null) return Res.ok("0");
        u.failed = true;
        return Res.ok("1");
    }

    static Res track(Req r) {
        State st = r.state;
        State.Account a = r.auth();
        State.Ride ride = st.rides.get(a.phone);
        if (ride == null) return Res.code(202);
        if (ride.trip != null) {
            st.rides.remove(a.phone);
            ride.trip.reported = true;
            return Res.ok(dealDetails(ride.trip)).with("type", 2);
        }
        double[] p = point(r, "lat", "lng");
        if (p != null) {
            ride.points.add(p);
            ride.bike.lat = p[0];
            ride.bike.lng = p[1];
        }
        return Res.ok(progress(st, ride)).with("type", 1);
    }

    static Res lockClosed(Req r) {
        State st = r.state;
        State.Account a = r.auth();
        String number = r.need("number");
        State.Ride ride = st.rides.get(a.phone);
        if (ride == null || ride.trip != null || !ride.bike.number.equals(number)) return Res.code(202);
        ride.bike.lockOpen = false;
        double[] p = last(ride);
        String out = st.outArea(p[0], p[1]);
        if ("1".equals(out)) return Res.code(30012);
        if ("2".equals(out)) return Res.code(30015);
        State.Trip t = endRide(st, ride);
        st.rides.remove(a.phone);
        t.reported = true;
        return Res.ok(dealDetails(t)).with("type", 2);
    }
}
