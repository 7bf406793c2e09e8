// Stand-in server: account, balance, cards, deposit and payments (20001, 20008, 20019, 20011, 30007, 40007, 40011,
// 40001-40004, 40006; REST user/balance, card/{id}, payment/payu/card, payment/payu/recharge; Braintree's
// configuration and PayPal payment resource). Payments are billing:
// a PayU form whose page never completes, PayPal/Stripe charges that fail; 40006 confirms an order only when test
// code has set State.Order.paid.
package com.zenraren.stubserver;

import com.zenraren.stubserver.StubServer.Fail;
import com.zenraren.stubserver.StubServer.Req;
import com.zenraren.stubserver.StubServer.Res;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

final class MoneyApi {
    static final String NOT_PAID = "The payment was not completed (stand-in billing service).";
    static final String[] STATUS_TEXT = {"Not verified", "Phone registered", "Real-name done", "Deposit paid",
            "Member", "Deposit refunded", "Member (instalments)"};

    private MoneyApi() {
    }

    static void register(StubServer s) {
        s.route("user", "20001", null, MoneyApi::personalCentre);
        s.route("user", "20008", null, MoneyApi::cardInfo);
        s.route("user", "20019", null, MoneyApi::myMoney);
        s.route("user", "20011", null, MoneyApi::refund);
        s.route("bike", "30007", null, MoneyApi::memberPrices);
        s.route("pay", "40007", null, MoneyApi::depositAmount);
        s.route("pay", "40011", null, MoneyApi::payPalInfo);
        for (String t : new String[]{"40001", "40002", "40003", "40004"}) s.route("pay", t, null, MoneyApi::pay);
        s.route("pay", "40006", null, MoneyApi::verify);
        s.path("/reports/v1/api/", MoneyApi::rest);
        s.path("/braintree/", MoneyApi::braintree);
    }

    static String nz(String s) {
        return s == null ? "" : s;
    }

    static boolean member(State.Account a) {
        return a.memberUntil * 1000 > System.currentTimeMillis();
    }

    static Map<String, Object> memberVo(State.Account a) {
        return member(a) ? Json.obj("end_time", String.valueOf(a.memberUntil)) : null;
    }

    static List<Object> cards(State.Account a) {
        List<Object> out = new ArrayList<>();
        for (State.Card c : a.cards) out.add(Json.obj("id", c.id, "mask", c.mask, "default", c.isDefault));
        return out;
    }

    static Res personalCentre(Req r) {
        State st = r.state;
        State.Account a = r.auth();
        double km = 0, minutes = 0, kcal = 0;
        for (State.Trip t : st.trips) {
            if (!t.phone.equals(a.phone)) continue;
            km += t.distance / 1000;
            minutes += (t.end - t.start) / 60000.0;
            kcal += t.calorie;
        }
        Map<String, Object> user = Json.obj("authStatus", String.valueOf(a.status()), "industryId", "9",
                "money", State.money(a.balance), "nickName", a.nickName, "phone", a.phone, "uId", a.uId,
                "headUrl", a.headUrl, "invite_code", "AP" + a.uId);
        Map<String, Object> use = Json.obj("distance", String.valueOf(km), "duration", String.valueOf(minutes),
                "calorie", String.valueOf(kcal));
        return Res.ok(Json.obj("userInfo", user, "useInfo", use, "member", memberVo(a)));
    }

    static Res cardInfo(Req r) {
        State.Account a = r.auth();
        Map<String, Object> userVo = Json.obj("cityId", nz(a.cityId), "authStatusStr", STATUS_TEXT[a.status()],
                "cityName", nz(a.cityName), "uId", a.uId, "credit_score", "100", "nickName", a.nickName,
                "register_date", State.date(a.registered), "invite_code", "AP" + a.uId, "headUrl", a.headUrl,
                "industryId", "9", "authStatus", String.valueOf(a.status()), "login_date", State.date(System.currentTimeMillis()),
                "phone", a.phone);
        return Res.ok(Json.obj("cardList", cards(a), "userInfo", Json.obj("firstname", nz(a.firstName),
                "lastname", nz(a.lastName), "email", nz(a.email), "address", nz(a.address), "userVo", userVo)));
    }

    static Res myMoney(Req r) {
        State.Account a = r.auth();
        return Res.ok(Json.obj("deposit", a.depositPaid ? r.state.deposit : "0.00", "authStatus", String.valueOf(a.status()),
                "amount", State.money(a.balance), "member", memberVo(a)));
    }

    static Res refund(Req r) {
        State st = r.state;
        State.Account a = r.auth();
        if (a.refundRequested) return Res.ok("3");
        if (!a.depositPaid) return Res.ok("2");
        if (st.hasUnpaidTrip(a.phone)) return Res.code(30009);
        if (st.rides.containsKey(a.phone)) return Res.code(30001);
        a.refundRequested = true;
        st.txn(a.phone, "2", "Deposit refund", Double.parseDouble(st.deposit));
        return Res.ok("1").with("dealDay", "7");
    }

    static Res memberPrices(Req r) {
        r.auth();
        List<Object> out = new ArrayList<>();
        for (String[] p : r.state.prices) out.add(Json.obj("id", p[0], "price", p[1], "unit_type", p[2]));
        return Res.ok(out);
    }

    static Res depositAmount(Req r) {
        r.auth();
        return Res.ok(r.state.deposit);
    }

    /** What a payment request pays for: {kind, amount, target}. */
    static String[] purchase(Req r, State.Account a, String requestType) {
        State st = r.state;
        switch (requestType) {
            case "40001":
                return new String[]{"deposit", st.deposit, ""};
            case "40002": {
                double amount = r.num("amount");
                if (amount <= 0) throw new Fail(201);
                return new String[]{"balance", State.money(amount), ""};
            }
            case "40003": {
                double sum = 0;
                StringBuilder ids = new StringBuilder();
                for (State.Trip t : st.trips) {
                    if (t.phone.equals(a.phone) && !t.paid && t.amount > 0) {
                        sum += t.amount;
                        ids.append(ids.length() > 0 ? "," : "").append(t.id);
                    }
                }
                if (sum == 0) throw new Fail(202);
                return new String[]{"trip", State.money(sum), ids.toString()};
            }
            case "40004":
                for (String[] p : st.prices) {
                    if (p[0].equals(r.p("typeId"))) return new String[]{"membership", p[1], p[2]};
                }
                throw new Fail(201);
            default:
                throw new Fail(201);
        }
    }

    static State.Order order(State st, State.Account a, String[] what) {
        State.Order o = new State.Order();
        o.ref = "9" + st.nextId() + (System.currentTimeMillis() % 100000);
        o.phone = a.phone;
        o.kind = what[0];
        o.amount = Double.parseDouble(what[1]);
        o.target = what[2];
        st.orders.put(o.ref, o);
        StubServer.log("PayU order " + o.ref + " (" + o.kind + " " + what[1] + ") opened for " + a.phone + ", unpaid");
        return o;
    }

    /** The PayU LiveUpdate form body of an order (ORDER_REF is followed by ORDER_DATE, as the app parses it). */
    static String payuForm(Req r, State.Order o, String product) {
        String[][] kv = {{"MERCHANT", "STANDIN"}, {"ORDER_REF", o.ref}, {"ORDER_DATE", State.date(System.currentTimeMillis())},
                {"ORDER_PNAME[]", product}, {"ORDER_PCODE[]", o.kind}, {"ORDER_PRICE[]", State.money(o.amount)},
                {"ORDER_QTY[]", "1"}, {"ORDER_VAT[]", "0"}, {"PRICES_CURRENCY", r.state.currency},
                {"BILL_PHONE", o.phone}, {"BACK_REF", r.base + "/order/back"}};
        StringBuilder sb = new StringBuilder();
        for (String[] p : kv) {
            if (sb.length() > 0) sb.append('&');
            sb.append(URLEncoder.encode(p[0], StandardCharsets.UTF_8)).append('=').append(URLEncoder.encode(p[1], StandardCharsets.UTF_8));
        }
        return sb.toString();
    }

    static Res payPalInfo(Req r) {
        State.Account a = r.auth();
        String[] what = purchase(r, a, r.need("payRequestType"));
        // Braintree 客户端令牌：base64 的 JSON，configUrl 指向本服务器自己
        String clientToken = Json.write(Json.obj("configUrl", r.base + "/braintree/configuration",
                "authorizationFingerprint", "standin_fingerprint_" + a.uId));
        // The authorization fingerprint is a fixed string made from the user id and the configUrl
        // points back at this server, whereas a real Braintree client token comes from Braintree's
        // gateway with a fingerprint the gateway issued, so this token is only usable against the
        // /braintree/ paths served here.
        return Res.ok(Json.obj("token", Base64.getEncoder().encodeToString(clientToken.getBytes(StandardCharsets.UTF_8)),
                "amount", what[1], "currency", r.state.currency));
    }

    /** Braintree's configuration (PayPal on, "offline" PayPal environment), its payment resource and a checkout
     *  page that never completes (stand-in billing). */
    static Res braintree(Req r) {
        if (r.path.endsWith("/configuration")) {
            // The reply uses Braintree's configuration field names, but clientApiUrl points at
            // this server instead of Braintree's client API, so a Braintree client reading it
            // makes its follow-up calls here.
            return Res.rest(Json.obj("clientApiUrl", r.base + "/braintree/client_api", "environment", "development",
                    "merchantId", "standin_merchant", "paypalEnabled", true,
                    "paypal", Json.obj("environment", "offline", "displayName", "Stand-in merchant",
                            "privacyUrl", r.base + "/braintree/privacy", "userAgreementUrl", r.base + "/braintree/terms",
                            "currencyIsoCode", r.state.currency)));
        }
        if (r.path.endsWith("/paypal_hermes/create_payment_resource")) {
            return Res.rest(Json.obj("paymentResource", Json.obj("redirectUrl", r.base + "/braintree/checkout")));
        }
        return OtherApi.html("PayPal", "<p>" + NOT_PAID + " Go back to the app.</p>");
    }

    static Res pay(Req r) {
        State st = r.state;
        State.Account a = r.auth();
        String[] what = purchase(r, a, r.p("requestType"));
        switch (r.need("payType")) {
            case "12":
                return Res.ok(payuForm(r, order(st, a, what), what[0]));
            case "4":
                r.need("paymentMethodNonce");
                break;
            case "6":
                r.need("tokenId");
                break;
            default:
                return Res.code(201);
        }
        StubServer.log("charge of " + what[1] + " (" + what[0] + ") for " + a.phone + " declined: billing stand-in");
        return Res.ok("0").with("error", NOT_PAID);
    }

    /** Applies a paid order once. */
    static void apply(State st, State.Order o) {
        if (o.applied) return;
        o.applied = true;
        State.Account a = st.account(o.phone);
        switch (o.kind) {
            case "deposit":
                a.depositPaid = true;
                a.refundRequested = false;
                st.txn(a.phone, "3", "Deposit", o.amount);
                break;
            case "balance":
                a.balance += o.amount;
                st.txn(a.phone, "2", "Recharge", o.amount);
                break;
            case "membership": {
                long days = "1".equals(o.target) ? 1 : "2".equals(o.target) ? 7 : 30;
                a.memberUntil = Math.max(a.memberUntil, System.currentTimeMillis() / 1000) + days * 86400;
                st.txn(a.phone, "1", "Membership", o.amount);
                break;
            }
            case "trip":
                for (State.Trip t : st.trips) {
                    if (("," + o.target + ",").contains("," + t.id + ",")) {
                        t.paid = true;
                        t.way = "PayU";
                    }
                }
                st.txn(a.phone, "1", "Ride payment", o.amount);
                break;
            case "card":
                a.addCard("**** **** **** " + o.ref.substring(o.ref.length() - 4));
                break;
            default:
        }
    }

    static Res verify(Req r) {
        State st = r.state;
        State.Account a = r.auth();
        State.Order o = st.orders.get(r.need("tradeNo"));
        if (o == null || !o.phone.equals(a.phone)) return Res.code(202);
        if (!o.paid) return Res.ok("0");
        apply(st, o);
        return Res.ok("1");
    }

    // ---- REST (token header; plain bodies; errors as HTTP status) ----

    static Res rest(Req r) {
        State st = r.state;
        String p = r.path.substring(r.path.indexOf("/reports/v1/api/") + 16);
        State.Account a;
        try {
            a = r.authBy(r.header("token"));
        } catch (Fail f) {
            return Res.raw(401, "application/json", "{\"error\":\"invalid token\"}");
        }
        if (p.equals("user/balance") && "GET".equals(r.method)) {
            List<Object> ms = new ArrayList<>();
            if (member(a)) ms.add(memberVo(a));
            return Res.rest(Json.obj("amount", a.balance, "cards", cards(a), "memberships", ms));
        }
        if (p.startsWith("card/")) {
            State.Card card = null;
            for (State.Card c : a.cards) {
                if (String.valueOf(c.id).equals(p.substring(5))) card = c;
            }
            if (card == null) return Res.raw(404, "application/json", "{\"error\":\"no such card\"}");
            if ("POST".equals(r.method)) {
                for (State.Card c : a.cards) c.isDefault = c == card;
            } else if ("DELETE".equals(r.method)) {
                a.cards.remove(card);
                if (card.isDefault && !a.cards.isEmpty()) a.cards.get(0).isDefault = true;
            } else {
                return Res.raw(405, "text/plain", "method not allowed");
            }
            return Res.rest(cards(a));
        }
        if (p.equals("payment/payu/card") && "POST".equals(r.method)) {
            State.Order o = order(st, a, new String[]{"card", "1.00", ""});
            return Res.rest(Json.obj("parameters", payuForm(r, o, "Card registration")));
        }
        if (p.equals("payment/payu/recharge") && "POST".equals(r.method)) {
            double amount;
            try {
                amount = Double.parseDouble(r.p("amount"));
            } catch (RuntimeException e) {
                amount = 0;
            }
            if (amount <= 0) return Res.raw(400, "application/json", "{\"error\":\"invalid amount\"}");
            State.Order o = order(st, a, new String[]{"balance", State.money(amount), ""});
            for (State.Card c : a.cards) {
                if (c.isDefault) {
                    // 自动充值：用默认卡扣款，这里的计费替身总是失败
                    return Res.rest(Json.obj("automaticRechargeResponse", Json.obj("vendorOrderReference", o.ref,
                            "statusType", "FAILED", "paymentMessage", NOT_PAID)));
                }
            }
            return Res.rest(Json.obj("parameters", payuForm(r, o, "Recharge")));
        }
        return Res.raw(404, "application/json", "{\"error\":\"not found\"}");
    }
}
