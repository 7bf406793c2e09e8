// Stand-in server: sign-in and account requests (10001 password login, 10002 SMS login/sign-up, 10004 verify for a
// password reset, 20022 new password, 20005 registration / personal information, 20002 avatar URL).
package com.zenraren.stubserver;

import com.zenraren.stubserver.StubServer.Fail;
import com.zenraren.stubserver.StubServer.Req;
import com.zenraren.stubserver.StubServer.Res;

import java.util.Map;

final class LoginApi {
    private LoginApi() {
    }

    static void register(StubServer s) {
        s.route("login", "10001", null, LoginApi::passwordLogin);
        s.route("login", "10002", null, LoginApi::smsLogin);
        s.route("login", "10004", null, LoginApi::verifyForReset);
        s.route("user", "20022", null, LoginApi::resetPassword);
        s.route("user", "20005", null, LoginApi::registerInfo);
        s.route("user", "20002", null, LoginApi::headUrl);
    }

    static Map<String, Object> loginBean(State st, State.Account a, String token, boolean isNew) {
        return Json.obj("uId", a.uId, "nickName", a.nickName, "industryId", "9", "token", token,
                "authStatus", String.valueOf(a.status()), "isRegister", isNew ? "1" : "0", "isAdmin", a.admin ? "1" : "0");
    }

    /** Checks the SMS code last sent to the phone; a wrong or missing one answers 204. The code is used up. */
    static void checkCode(State st, String phone, String code) {
        State.Sms sms = st.codes.get(phone);
        if (sms == null || sms.code == null || !sms.code.equals(code)) throw new Fail(204);
        sms.code = null;
    }

    static Res passwordLogin(Req r) {
        State st = r.state;
        State.Account a = st.account(r.need("phone"));
        if (a == null) return Res.code(202);
        if (a.password == null || !a.password.equalsIgnoreCase(r.need("password"))) return Res.code(204);
        return Res.ok(loginBean(st, a, st.issueToken(a), false));
    }

    static Res smsLogin(Req r) {
        State st = r.state;
        String phone = r.need("phone");
        checkCode(st, phone, r.need("code"));
        State.Account a = st.account(phone);
        boolean isNew = a == null;
        if (isNew) a = st.newAccount(phone);
        if (r.p("phoneCode") != null) a.phoneCode = r.p("phoneCode");
        if (r.p("thirdId") != null) a.thirdId = r.p("thirdId");
        return Res.ok(loginBean(st, a, st.issueToken(a), isNew));
    }

    static Res verifyForReset(Req r) {
        State st = r.state;
        String phone = r.need("phone");
        if (st.account(phone) == null) return Res.code(202);
        checkCode(st, phone, r.need("code"));
        String t = "reset-" + st.nextId() + "-" + Long.toHexString(System.nanoTime());
        st.resetTokens.put(t, phone);
        return Res.ok(t);
    }

    static Res resetPassword(Req r) {
        State st = r.state;
        String phone = st.resetTokens.remove(r.need("token"));
        State.Account a = phone != null ? st.account(phone) : r.auth();
        a.password = r.need("password");
        return Res.ok("1");
    }

    static Res registerInfo(Req r) {
        State st = r.state;
        State.Account a = r.auth();
        String firstName = r.need("firstName"), lastName = r.need("lastName"), email = r.need("email");
        if (!email.contains("@")) return Res.code(201);
        String cityName = null;
        for (String[] reg : st.regions) {
            if (reg[0].equals(r.p("cityId"))) cityName = reg[1];
        }
        if (cityName == null) return Res.code(201);
        a.firstName = firstName;
        a.lastName = lastName;
        a.email = email;
        a.password = r.need("password");
        a.address = r.p("address");
        a.cityId = r.p("cityId");
        a.cityName = cityName;
        a.nickName = firstName + " " + lastName;
        if ("1".equals(r.p("type"))) {
            a.authStatus = Math.max(a.authStatus, 2);
            return Res.ok(Json.obj("result", "1", "token", r.p("token"), "deposit", st.deposit));
        }
        return Res.ok("1").with("token", r.p("token"));
    }

    static Res headUrl(Req r) {
        State.Account a = r.auth();
        String url = r.p("headUrl");
        if (url == null || url.isEmpty() || "null".equals(url)) return Res.ok("0");
        a.headUrl = url;
        return Res.ok("1");
    }
}
