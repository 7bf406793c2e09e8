// Stand-in server: the in-memory state (seeded from stub-server-data.txt). Public fields are for tests, e.g.
// state.account(phone).depositPaid = true (only test code sets an account paid; payments here never complete).
package com.zenraren.stubserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class State {
    // ---- seed ----
    public String cityName = "";
    public double cityLat, cityLng;
    public String boundary = "";
    public String deposit = "49.00";
    public String currency = "RON";
    public int reserveMinutes = 15;
    public int smsLimit = 5;
    public int reportLimit = 5;
    public int versionCode;
    public String versionName = "", versionNotes = "";
    public final List<String[]> areaCodes = new ArrayList<>();   // english, chinese, country code, phone code
    public final List<String[]> regions = new ArrayList<>();     // id, name
    public final List<String[]> prices = new ArrayList<>();      // id, price, unit_type
    public final List<String[]> news = new ArrayList<>();        // id, title
    public final List<String[]> rewardSeeds = new ArrayList<>(); // name, type, value, days
    public final Map<String, Bike> bikes = new LinkedHashMap<>();
    public final Map<String, Area> areas = new LinkedHashMap<>();

    // ---- runtime ----
    public final Map<String, Account> accounts = new LinkedHashMap<>();
    public final Map<String, String> tokens = new LinkedHashMap<>();       // token -> phone
    public final Map<String, String> resetTokens = new LinkedHashMap<>();  // reset token (10004) -> phone
    public final Map<String, Sms> codes = new LinkedHashMap<>();           // phone -> last SMS code
    public final Map<String, Reservation> reservations = new LinkedHashMap<>(); // phone ->
    public final Map<String, Unlock> unlocks = new LinkedHashMap<>();      // phone -> pending unlock
    public final Map<String, Ride> rides = new LinkedHashMap<>();          // phone -> current ride
    public final List<Trip> trips = new ArrayList<>();
    public final List<Txn> transactions = new ArrayList<>();
    public final List<Report> reports = new ArrayList<>();
    public final Map<String, Order> orders = new LinkedHashMap<>();        // ORDER_REF ->
    public final Map<String, Upload> uploads = new LinkedHashMap<>();      // file name ->
    /** Time a GPRS lock takes to open after the server commands it. */
    public long unlockDelayMs = 1000;

    private int seq = 1000;
    private final Random random = new Random();

    public static class Account {
        public String phone, uId, nickName, phoneCode, thirdId;
        public String password;          // md5 hex as the app sends it
        public String firstName, lastName, email, address, cityId, cityName, headUrl;
        public int authStatus = 1;       // 0 none, 1 phone, 2 real-name, 3 deposit, 4 bought, 5 refunded, 6 instalments
        public boolean depositPaid, refundRequested, admin;
        public double balance;
        public long memberUntil;         // epoch seconds, 0 = none
        public long registered = System.currentTimeMillis();
        public final List<Card> cards = new ArrayList<>();
        public final List<Reward> rewards = new ArrayList<>();

        /** The authStatus the server reports. */
        public int status() {
            if (refundRequested) return 5;
            if (depositPaid) return Math.max(authStatus, 3);
            return Math.min(authStatus, 2);
        }

        public boolean certified() {
            int s = status();
            return s == 3 || s == 4 || s == 6;
        }

        public Card addCard(String mask) {
            Card c = new Card();
            c.id = ++Card.next;
            c.mask = mask;
            c.isDefault = cards.isEmpty();
            cards.add(c);
            return c;
        }
    }

    public static class Card {
        static long next = 100;
        public long id;
        public String mask;
        public boolean isDefault;
    }

    public static class Reward {
        public String name, type, value;
        public long endTime;   // epoch seconds
        public boolean used;
    }

    public static class Bike {
        public String number, mac = "", status = "ok";
        public int bid, battery;
        public double lat, lng, price;
        public boolean ghost, reward;
        public boolean lockOpen;
        public String rider;      // phone of the rider using it
        public boolean gprs() {
            return mac.isEmpty();
        }
    }

    public static class Area {
        public String id, type, name, detail;
        public List<double[]> points;
    }

    public static class Sms {
        public String code;
        public int count;
        public String day;
    }

    public static class Reservation {
        public String phone;
        public Bike bike;
        public long start, until;
    }

    public static class Unlock {
        public String phone, date;
        public Bike bike;
        public double[] start;   // where the rider asked to unlock
        public long opensAt;
        public boolean failed;
    }

    public static class Ride {
        public String phone, date;
        public Bike bike;
        public long start;
        public final List<double[]> points = new ArrayList<>();
        public Trip trip;    // set when the ride has ended
    }

    public static class Trip {
        public String id, phone, number, orbit;
        public long start, end;
        public double distance, calorie, amount;
        public double startLat, startLng, endLat, endLng;
        public boolean paid, reported;
        public String way = "";
    }

    public static class Txn {
        public String phone, type, typeStr;
        public double amount;
        public long date;
    }

    public static class Report {
        public String id, phone, number, type, errorType = "", content = "", reviewNote = "";
        public String status = "0", statusStr = "Submitted";
        public final List<String> images = new ArrayList<>();
        public long date;
    }

    public static class Order {
        public String ref, phone, kind, target;   // kind: deposit, balance, membership, trip, card
        public double amount;
        public boolean paid;      // only test code sets this (billing never completes here)
        public boolean applied;
    }

    public static class Upload {
        public String name, contentType;
        public byte[] bytes;
    }

    // ---- access ----

    public Account account(String phone) {
        return accounts.get(phone);
    }

    Account newAccount(String phone) {
        Account a = new Account();
        a.phone = phone;
        a.uId = String.valueOf(++seq);
        a.nickName = "Rider " + phone.substring(Math.max(0, phone.length() - 4));
        for (String[] r : rewardSeeds) {
            Reward w = new Reward();
            w.name = r[0];
            w.type = r[1];
            w.value = r[2];
            w.endTime = System.currentTimeMillis() / 1000 + Long.parseLong(r[3]) * 86400;
            a.rewards.add(w);
        }
        accounts.put(phone, a);
        return a;
    }

    /** A new session token; the account's older token stops working. */
    String issueToken(Account a) {
        tokens.values().remove(a.phone);
        String t = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        tokens.put(t, a.phone);
        return t;
    }

    String nextId() {
        return String.valueOf(++seq);
    }

    Bike bikeById(String bid) {
        for (Bike b : bikes.values()) {
            if (String.valueOf(b.bid).equals(bid)) return b;
        }
        return null;
    }

    Reservation reservation(String phone) {
        Reservation r = reservations.get(phone);
        if (r != null && r.until <= System.currentTimeMillis()) {
            reservations.remove(phone);
            return null;
        }
        return r;
    }

    Reservation reservationOf(Bike b) {
        for (Reservation r : new ArrayList<>(reservations.values())) {
            if (r.bike == b && reservation(r.phone) != null) return r;
        }
        return null;
    }

    boolean hasUnpaidTrip(String phone) {
        for (Trip t : trips) {
            if (t.phone.equals(phone) && !t.paid && t.amount > 0) return true;
        }
        return false;
    }

    /** "0" inside the city, "1" beyond its boundary, "2" in a forbidden area. */
    String outArea(double lat, double lng) {
        if (!Geo.inside(Geo.decode(boundary), lat, lng)) return "1";
        for (Area a : areas.values()) {
            if ("2".equals(a.type) && Geo.inside(a.points, lat, lng)) return "2";
        }
        return "0";
    }

    /** Books an unsigned amount: type 2 is money in to the rider, 1, 3 and 4 money out (as the app signs them). */
    void txn(String phone, String type, String typeStr, double amount) {
        Txn t = new Txn();
        t.phone = phone;
        t.type = type;
        t.typeStr = typeStr;
        t.amount = amount;
        t.date = System.currentTimeMillis();
        transactions.add(t);
    }

    static String date(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    static String money(double v) {
        return String.format(java.util.Locale.US, "%.2f", v);
    }

    // ---- seed file ----

    void load(InputStream in) throws IOException {
        BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = r.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\s+");
            for (int i = 1; i < f.length; i++) f[i] = f[i].replace('_', ' ');
            switch (f[0]) {
                case "city":
                    cityName = f[1];
                    cityLat = Double.parseDouble(f[2]);
                    cityLng = Double.parseDouble(f[3]);
                    boundary = line.split("\\s+")[4];
                    break;
                case "deposit": deposit = f[1]; break;
                case "currency": currency = f[1]; break;
                case "reserveMinutes": reserveMinutes = Integer.parseInt(f[1]); break;
                case "smsLimit": smsLimit = Integer.parseInt(f[1]); break;
                case "reportLimit": reportLimit = Integer.parseInt(f[1]); break;
                case "version":
                    versionCode = Integer.parseInt(f[1]);
                    versionName = f[2];
                    versionNotes = f[3];
                    break;
                case "areacode": areaCodes.add(new String[]{f[1], f[2], f[3], f[4]}); break;
                case "region": regions.add(new String[]{f[1], f[2]}); break;
                case "price": prices.add(new String[]{f[1], f[2], f[3]}); break;
                case "news": news.add(new String[]{f[1], f[2]}); break;
                case "reward": rewardSeeds.add(new String[]{f[1], f[2], f[3], f[4]}); break;
                case "bike": {
                    Bike b = new Bike();
                    b.number = f[1];
                    b.bid = Integer.parseInt(f[2]);
                    b.lat = Double.parseDouble(f[3]);
                    b.lng = Double.parseDouble(f[4]);
                    b.price = Double.parseDouble(f[5]);
                    b.battery = Integer.parseInt(f[6]);
                    b.status = f[7];
                    b.mac = "gprs".equals(f[8]) ? "" : f[8];
                    b.ghost = "ghost".equals(f[9]);
                    b.reward = "reward".equals(f[9]);
                    bikes.put(b.number, b);
                    break;
                }
                case "area": {
                    Area a = new Area();
                    a.id = f[1];
                    a.type = f[2];
                    a.name = f[3];
                    a.detail = line.split("\\s+")[4];
                    a.points = Geo.decode(a.detail);
                    areas.put(a.id, a);
                    break;
                }
                default:
                    throw new IOException("unknown record: " + line);
            }
        }
    }
}
