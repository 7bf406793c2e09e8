// Stand-in server: the `other` requests (50001 help pages, 50002 SMS code, 50003 area codes, 50004 banner page,
// 50005 regions), the version check 20021 with its APK download, image uploads (app/upload) and the files served
// back, and the PayU LiveUpdate page (a payment that never completes).
package com.zenraren.stubserver;

import com.zenraren.stubserver.StubServer.Req;
import com.zenraren.stubserver.StubServer.Res;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

final class OtherApi {
    /** The key the app's call sites give AESUtil.aesEncrypt (AES/ECB/PKCS5Padding, standard Base64). */
    static final String AES_KEY = "AES_KEY_16_CHARS";
    private static final Random random = new Random();

    private OtherApi() {
    }

    static void register(StubServer s) {
        s.route("other", "50001", null, OtherApi::helpPage);
        s.route("other", "50002", null, OtherApi::sendCode);
        s.route("other", "50003", null, OtherApi::areaCodes);
        s.route("other", "50004", null, OtherApi::bannerPage);
        s.route("other", "50005", null, OtherApi::regions);
        s.route("user", "20021", null, OtherApi::version);
        s.route("upload", "1", null, OtherApi::upload);
        s.path("/files/", OtherApi::file);
        s.path("/news/", OtherApi::news);
        s.path("/download/", OtherApi::apk);
        s.path("/order/lu.php", OtherApi::payuPage);
    }

    static String decrypt(String base64) throws Exception {
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(AES_KEY.getBytes(StandardCharsets.UTF_8), "AES"));
        return new String(c.doFinal(Base64.getDecoder().decode(base64.replace(' ', '+'))), StandardCharsets.UTF_8);
    }

    static Res sendCode(Req r) {
        State st = r.state;
        String phone;
        try {
            phone = decrypt(r.need("phone"));
        } catch (Exception e) {
            return Res.code(201);
        }
        if (!phone.matches("\\d{5,15}")) return Res.code(201);
        State.Sms sms = st.codes.get(phone);
        String today = LocalDate.now().toString();
        if (sms == null || !today.equals(sms.day)) {
            sms = new State.Sms();
            sms.day = today;
            st.codes.put(phone, sms);
        }
        if (sms.count >= st.smsLimit) return Res.code(205);
        sms.count++;
        sms.code = String.format("%06d", random.nextInt(1000000));
        StubServer.log("SMS code for +" + r.p("phoneCode") + " " + phone + ": " + sms.code);
        return Res.ok("1");
    }

    static Res areaCodes(Req r) {
        List<Object> out = new ArrayList<>();
        for (String[] a : r.state.areaCodes) {
            out.add(Json.obj("chinese_name", a[1], "country_code", a[2], "english_name", a[0], "phone_code", a[3]));
        }
        return Res.ok(out);
    }

    static Res regions(Req r) {
        List<Object> out = new ArrayList<>();
        for (String[] a : r.state.regions) {
            out.add(Json.obj("id", a[0], "name", a[1]));
        }
        return Res.ok(out);
    }

    static Res html(String title, String body) {
        return Res.raw(200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>"
                + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>");
    }

    static Res helpPage(Req r) {
        State st = r.state;
        String type = r.p("type") == null ? "" : r.p("type");
        String title;
        String text;
        switch (type) {
            case "1":
                title = "How to ride";
                text = "Find a bike on the map, scan its code or type its 11-digit number, ride, and close the lock "
                        + "inside " + st.cityName + " to end the ride.";
                break;
            case "2":
                title = "Deposit and payment";
                text = "The deposit is " + st.deposit + " " + st.currency + ". Rides are paid from the balance.";
                break;
            case "3":
                title = "Reporting a fault";
                text = "Report a broken bike with its number, the faults and a photo.";
                break;
            case "5":
                title = "Parking rules";
                text = "Park in a parking area; riding into a forbidden area stops the bike. Areas: "
                        + st.areas.size() + ".";
                break;
            case "8":
                title = "User agreement";
                text = "Terms of use of the bike rental service in " + st.cityName + ".";
                break;
            case "10":
                title = "Privacy policy";
                text = "We keep your phone number, rides and payments to run the service.";
                break;
            default:
                title = "Help";
                text = "Help page " + type + ".";
        }
        return html(title, "<p>" + text + "</p>");
    }

    static Res bannerPage(Req r) {
        for (String[] n : r.state.news) {
            if (n[0].equals(r.p("newsId"))) {
                return html(n[1], "<p><a href=\"" + r.base + "/news/" + n[0] + "\">" + n[1] + "</a></p>");
            }
        }
        return Res.raw(404, "text/html; charset=utf-8", "<html><body>No such news.</body></html>");
    }

    static Res news(Req r) {
        String id = r.path.substring(r.path.lastIndexOf('/') + 1);
        for (String[] n : r.state.news) {
            if (n[0].equals(id)) return html(n[1], "<p>" + n[1] + " in " + r.state.cityName + ".</p>");
        }
        return Res.raw(404, "text/plain", "no such news");
    }

    static Map<String, Object> apkUpdate(Req r, String versionCode) {
        int v;
        try {
            v = Integer.parseInt(versionCode);
        } catch (NumberFormatException e) {
            return null;
        }
        if (v >= r.state.versionCode) return null;
        return Json.obj("url", r.base + "/download/aperider-" + r.state.versionName + ".apk",
                "content", "Version " + r.state.versionName + "\\n" + r.state.versionNotes);
    }

    static Res version(Req r) {
        Map<String, Object> update = apkUpdate(r, r.need("versionCode"));
        return update == null ? Res.code(202) : Res.ok(update);
    }

    static Res apk(Req r) throws Exception {
        if (!r.path.endsWith("-" + r.state.versionName + ".apk")) return Res.raw(404, "text/plain", "no such file");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The body is a ZIP with only the single text entry, with no Android manifest, code or
        // signature, so although it is served with the APK content type, Android's package
        // installer will not install it as a real update would be installed.
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("stand-in.txt"));
            zip.write(("Stand-in package of version " + r.state.versionName).getBytes(StandardCharsets.UTF_8));
        }
        return Res.raw(200, "application/vnd.android.package-archive", out.toByteArray());
    }

    static Res upload(Req r) {
        r.auth();
        Object[] img = r.parts().get("img");
        if (img == null || ((byte[]) img[2]).length == 0) return Res.code(201);
        State.Upload u = new State.Upload();
        String name = img[0] == null ? "image" : ((String) img[0]).replaceAll("[^A-Za-z0-9._-]", "_");
        u.name = r.state.nextId() + "-" + name;
        u.contentType = name.endsWith(".png") ? "image/png" : "image/jpeg";
        u.bytes = (byte[]) img[2];
        r.state.uploads.put(u.name, u);
        return Res.ok(r.base + "/files/" + u.name);
    }

    static Res file(Req r) throws Exception {
        String name = r.path.substring(r.path.lastIndexOf('/') + 1);
        State.Upload u = r.state.uploads.get(name);
        if (u != null) return Res.raw(200, u.contentType, u.bytes);
        if (name.startsWith("banner-")) {
            return Res.raw(200, "image/png", png(320, 120, 0x2E7D32));
        }
        return Res.raw(404, "text/plain", "no such file");
    }

    /** A plain one-colour PNG (the banner image). */
    static byte[] png(int w, int h, int rgb) throws IOException {
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < h; y++) {
                z.write(0);
                for (int x = 0; x < w; x++) {
                    z.write(rgb >> 16);
                    z.write(rgb >> 8);
                    z.write(rgb);
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream i = new DataOutputStream(ihdr);
        i.writeInt(w);
        i.writeInt(h);
        i.write(new byte[]{8, 2, 0, 0, 0});
        chunk(d, "IHDR", ihdr.toByteArray());
        chunk(d, "IDAT", pixels.toByteArray());
        chunk(d, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
        d.writeInt(data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }

    /** The PayU LiveUpdate form target: shows the order; the payment never completes here. */
    static Res payuPage(Req r) {
        State.Order o = r.state.orders.get(r.p("ORDER_REF"));
        if (o == null) return html("Payment", "<p>Unknown order.</p>");
        return html("Payment " + o.ref, "<p>Amount: " + State.money(o.amount) + " " + r.state.currency
                + "</p><p>This stand-in payment page never completes a payment. Go back to the app.</p>");
    }
}
