// Stand-in server: the rider's history and reports (30008 trips, 30015 trip detail, 20016 transactions, 20009
// rewards, 30021 my reports, 30016 report types 1/3/4, 30012 fault report), lists in pages of 10, newest first.
package com.zenraren.stubserver;

import com.zenraren.stubserver.StubServer.Req;
import com.zenraren.stubserver.StubServer.Res;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class HistoryApi {
    static final int PAGE = 10;

    private HistoryApi() {
    }

    static void register(StubServer s) {
        s.route("bike", "30008", null, HistoryApi::trips);
        s.route("bike", "30015", null, HistoryApi::tripDetail);
        s.route("user", "20016", null, HistoryApi::transactions);
        s.route("user", "20009", null, HistoryApi::rewards);
        s.route("bike", "30021", null, HistoryApi::reports);
        s.route("bike", "30016", null, HistoryApi::report);
        s.route("bike", "30012", null, HistoryApi::report);
    }

    /** Page pageNo (1-based) of the list, newest first. */
    static <T> List<T> page(Req r, List<T> oldestFirst) {
        int no;
        try {
            no = Integer.parseInt(r.p("pageNo"));
        } catch (RuntimeException e) {
            no = 1;
        }
        List<T> all = new ArrayList<>(oldestFirst);
        Collections.reverse(all);
        int from = Math.max(0, (no - 1) * PAGE);
        return from >= all.size() ? new ArrayList<T>() : all.subList(from, Math.min(all.size(), from + PAGE));
    }

    static Res trips(Req r) {
        State.Account a = r.auth();
        List<State.Trip> mine = new ArrayList<>();
        for (State.Trip t : r.state.trips) if (t.phone.equals(a.phone)) mine.add(t);
        List<Object> out = new ArrayList<>();
        for (State.Trip t : page(r, mine)) {
            out.add(Json.obj("date", State.date(t.end), "status", t.paid ? "1" : "0", "amount", State.money(t.amount),
                    "bikeUseVo", Json.obj("id", t.id, "number", t.number, "duration", String.valueOf((t.end - t.start) / 60000),
                            "distance", String.valueOf(Math.round(t.distance)), "calorie", String.format(java.util.Locale.US, "%.1f", t.calorie))));
        }
        return Res.ok(out);
    }

    static Res tripDetail(Req r) {
        State.Account a = r.auth();
        String id = r.need("id");
        for (State.Trip t : r.state.trips) {
            if (t.id.equals(id) && t.phone.equals(a.phone)) return Res.ok(RideApi.dealDetails(t));
        }
        return Res.code(202);
    }

    static Res transactions(Req r) {
        State.Account a = r.auth();
        List<State.Txn> mine = new ArrayList<>();
        for (State.Txn t : r.state.transactions) if (t.phone.equals(a.phone)) mine.add(t);
        List<Object> out = new ArrayList<>();
        for (State.Txn t : page(r, mine)) {
            out.add(Json.obj("typeStr", t.typeStr, "date", State.date(t.date), "amount", State.money(t.amount), "type", t.type));
        }
        return Res.ok(out);
    }

    static Res rewards(Req r) {
        State.Account a = r.auth();
        List<Object> out = new ArrayList<>();
        for (State.Reward w : page(r, a.rewards)) {
            out.add(Json.obj("end_time", String.valueOf(w.endTime), "used", w.used ? "1" : "0",
                    "couponVo", Json.obj("name", w.name, "type", w.type, "value", w.value)));
        }
        return Res.ok(out);
    }

    static Res reports(Req r) {
        State.Account a = r.auth();
        List<State.Report> mine = new ArrayList<>();
        for (State.Report p : r.state.reports) if (p.phone.equals(a.phone)) mine.add(p);
        List<Object> out = new ArrayList<>();
        for (State.Report p : page(r, mine)) {
            List<Object> images = new ArrayList<>();
            for (String url : p.images) images.add(Json.obj("path", url));
            out.add(Json.obj("id", p.id, "bnumber", p.number, "date", State.date(p.date), "type", p.type,
                    "status", p.status, "statusStr", p.statusStr, "listImage", images, "content", p.content,
                    "review_note", p.reviewNote, "error_type", p.errorType));
        }
        return Res.ok(out);
    }

    /** 30016 (type 1, 3, 4) and 30012 (fault, errorType); 203 when the rider reported too often in the last hour. */
    static Res report(Req r) {
        State st = r.state;
        State.Account a = r.auth();
        String number = r.need("number");
        State.Bike b = st.bikes.get(number);
        if (b == null) return Res.code(202);
        boolean fault = "30012".equals(r.p("requestType"));
        String type = fault ? "2" : r.need("type");
        if (!type.matches("[1-4]")) return Res.code(201);
        String errorType = fault ? r.need("errorType") : "";
        if (!errorType.matches("[0-9,]*")) return Res.code(201);
        int recent = 0;
        for (State.Report p : st.reports) {
            if (p.phone.equals(a.phone) && p.date > System.currentTimeMillis() - 3600000) recent++;
        }
        if (recent >= st.reportLimit) return Res.code(203);
        State.Report p = new State.Report();
        p.id = st.nextId();
        p.phone = a.phone;
        p.number = number;
        p.type = type;
        p.errorType = errorType;
        p.content = r.p("content") == null ? "" : r.p("content");
        if (r.p("imageUrls") != null && !r.p("imageUrls").isEmpty()) {
            for (String url : r.p("imageUrls").split(",")) p.images.add(url);
        }
        p.date = System.currentTimeMillis();
        st.reports.add(p);
        if ("3".equals(type)) b.ghost = true;
        return Res.ok("1");
    }
}
