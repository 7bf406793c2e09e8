/*
 * Static helpers shared by the screens. A list of live activities lets the login-expiry and
 * remote-login paths finish every screen before opening LoginActivity. Server codes other than 200
 * become dialogs through onFailure and failureMessage, and failed calls through serviceError, all
 * built on one showDialog that skips finishing activities. The rest formats numbers and dates,
 * checks network and location state, and runs the camera, gallery and crop flows on app-owned
 * image files shared through FileProvider URIs.
 */
package com.zenraren.aperider.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.zenraren.aperider.BuildConfig;
import com.zenraren.aperider.R;
import com.zenraren.aperider.features.login.activity.LoginActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * 公共工具：界面栈、提示框、服务器错误码、格式化、相机/相册/裁剪、图片保存
 */
public class CommonUtils {
    private static final String TAG = "CommonUtils";
    /** 服务器返回：token 无效或过期，需要重新登录 */
    public static final int CODE_TOKEN_INVALID = 206;
    /** 服务器日期文字的格式 */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Must equal the authority of the FileProvider declared for the app; getUriForFile throws
     * IllegalArgumentException for a file outside that provider's configured paths.
     */
    private static final String FILE_PROVIDER = BuildConfig.APPLICATION_ID + ".fileprovider";

    /**
     * Unsynchronized and holding strong references, so add and remove belong on the main thread,
     * and each add needs a matching remove or a finished activity stays listed.
     */
    private static final List<Activity> activities = new ArrayList<>();

    /**
     * Duplicates are allowed; remove takes out only the first match.
     */
    public static void add(Activity activity) {
        activities.add(activity);
    }

    public static void remove(Activity activity) {
        activities.remove(activity);
    }

    public static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * 只有一个确定按钮的提示框
     */
    public static void hintDialog(Context context, String message) {
        showDialog(context, message, null);
    }

    /**
     * Skips the dialog for a finishing activity, since a window cannot be shown for it. With no
     * listener the dialog can be cancelled by back or an outside tap; with a listener it is
     * non-cancelable, so only OK closes it and the listener's action always runs.
     */
    private static void showDialog(Context context, String message, DialogInterface.OnClickListener onOk) {
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(onOk == null)
                .setPositiveButton(context.getString(R.string.dialog_ok), onOk)
                .show();
    }

    /**
     * 没有网络的提示；isFinish 为 true 时点确定关闭当前界面
     */
    public static void networkDialog(final Activity activity, final boolean isFinish) {
        // Non-cancelable because a listener is passed, so when isFinish is true the only way out
        // is OK, which closes the screen.
        showDialog(activity, activity.getString(R.string.network_not_available), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (isFinish) {
                    activity.finish();
                }
            }
        });
    }

    /**
     * 账号在别处登录：确定后退出登录，回到登录界面
     */
    public static void remoteLoginDialog(final Activity activity) {
        showDialog(activity, activity.getString(R.string.remote_login), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                toLogin(activity);
            }
        });
    }

    /**
     * Clears saved login data first, then finishes every tracked activity; iterating a copy keeps
     * the loop valid even if remove runs on the list during it. The passed activity may already be
     * finishing when it starts LoginActivity, which Android allows.
     */
    private static void toLogin(Activity activity) {
        logOut(activity);
        for (Activity a : new ArrayList<>(activities)) {
            a.finish();
        }
        activity.startActivity(new Intent(activity, LoginActivity.class));
    }

    /**
     * 退出登录：清除保存的账号信息（token 等）
     */
    public static void logOut(Context context) {
        // commit writes synchronously, so the data is gone before the login screen starts; clear
        // removes every key in save_name, not only the token.
        context.getSharedPreferences("save_name", Context.MODE_PRIVATE).edit().clear().commit();
    }

    /**
     * 服务器返回 200 以外且调用处没有单独处理的错误码
     */
    public static void onFailure(final Activity activity, int code, String tag) {
        Log.e(tag, "onFailure: code=" + code);
        // 206 gets its own non-cancelable dialog that always ends at login; every other code shows
        // a cancelable hint built by failureMessage.
        if (code == CODE_TOKEN_INVALID) {
            showDialog(activity, activity.getString(R.string.login_expired), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    toLogin(activity);
                }
            });
            return;
        }
        hintDialog(activity, failureMessage(activity, code));
    }

    /**
     * Maps known codes to their strings; any other code falls to code_unknown_error with the
     * number as its format argument, e.g. 500 fills that text with 500. 206 is absent because
     * onFailure returns before reaching here.
     */
    static String failureMessage(Context context, int code) {
        switch (code) {
            case 201:
                return context.getString(R.string.code_201_params_error);
            case 202:
                return context.getString(R.string.code_202_no_data);
            case 203:
                return context.getString(R.string.code_203_in_review);
            case 204:
                return context.getString(R.string.code_204_invalid_code);
            case 205:
                return context.getString(R.string.code_205_sms_limit);
            case 30007:
                return context.getString(R.string.code_30007_not_certified);
            case 30008:
                return context.getString(R.string.code_30008_no_funds);
            case 30009:
                return context.getString(R.string.code_30009_unpaid);
            case 40001:
                return context.getString(R.string.code_40001_pay_failed);
            default:
                return context.getString(R.string.code_unknown_error, code);
        }
    }

    /**
     * 请求没有到达服务器或响应解析失败
     */
    public static void serviceError(Activity activity, Throwable t) {
        Log.e(TAG, "serviceError: ", t);
        // Only a SocketTimeoutException gets the timeout text; any other throwable, including an
        // HttpException built for a null body, gets the general service error.
        if (t instanceof SocketTimeoutException) {
            hintDialog(activity, activity.getString(R.string.service_timeout));
        } else {
            hintDialog(activity, activity.getString(R.string.service_error));
        }
    }

    /**
     * A missing manager or no active network counts as offline; isConnected is false while a
     * network is still connecting.
     */
    public static boolean isNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isNumber(String str) {
        // Needs at least one ASCII digit and nothing else: -1 and 1.5 give false, and null gives
        // false instead of throwing.
        return str != null && str.matches("[0-9]+");
    }

    public static String md5(String str) {
        try {
            // MD5 and UTF-8 are required on every Java platform, so the catch only wraps checked
            // exceptions; a null str throws NullPointerException.
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff turns the signed byte into 0..255 so %02x gives two lower-case digits:
                // byte 10 prints 0a, byte -1 prints ff, and the 16-byte digest yields 32
                // characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** 保留 1 位小数（四舍五入） */
    public static String DoubleRetainOne(double d) {
        // HALF_UP rounds ties away from zero: 2.25 gives 2.3, -2.25 gives -2.3, and 3 gives 3.0
        // because the scale is fixed; toPlainString avoids exponent notation for very small or
        // large values.
        return BigDecimal.valueOf(d).setScale(1, RoundingMode.HALF_UP).toPlainString();
    }

    /** 保留 2 位小数（四舍五入） */
    public static String DoubleRetainTwo(double d) {
        // valueOf starts from the double's shortest decimal text, so 1.005 gives 1.01; a
        // BigDecimal built from the raw binary value would give 1.00.
        return BigDecimal.valueOf(d).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * 服务器的日期文字（yyyy-MM-dd HH:mm:ss）转成毫秒时间戳
     */
    public static String dateToStamp(String date) {
        // Parsed in the device's default time zone, Locale.US only fixing digits and symbols;
        // unparseable text returns "0", and a null date throws NullPointerException, which is not
        // caught.
        String res = "0";
        try {
            res = String.valueOf(new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(date).getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return res;
    }

    /** 0 上午，1 下午 */
    public static int getAmOrPm(long millis) {
        // Uses the device's default time zone and locale.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar.get(Calendar.AM_PM);
    }

    public static int getCurrentHour() {
        // Returns 0 to 23 in the device's default time zone.
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    }

    public static String getVersionCode(Context context) {
        try {
            // Looks up this app's own package; if the lookup fails, the build-time version code is
            // returned instead.
            return String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            return String.valueOf(BuildConfig.VERSION_CODE);
        }
    }

    /** 两个颜色之间按比例取色 */
    public static int interpolateColor(float fraction, int from, int to) {
        // Each channel is from + (to - from) * fraction, cast to int, which truncates: red 0 to
        // 255 at 0.5 gives 127. Fraction 0 gives from and 1 gives to; values outside 0..1 can push
        // a channel past 0..255, so callers keep fraction in that range.
        return Color.argb(
                (int) (Color.alpha(from) + (Color.alpha(to) - Color.alpha(from)) * fraction),
                (int) (Color.red(from) + (Color.red(to) - Color.red(from)) * fraction),
                (int) (Color.green(from) + (Color.green(to) - Color.green(from)) * fraction),
                (int) (Color.blue(from) + (Color.blue(to) - Color.blue(from)) * fraction));
    }

    /** 定位服务（GPS 或网络定位）是否打开 */
    public static boolean isOpenLocService(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either provider enabled counts as on; a missing manager counts as off.
        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    public static void gotoLocServiceSettings(Activity activity) {
        // Only opens the system location settings; the user's choice is not reported back, so
        // callers recheck isOpenLocService afterwards.
        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    private static File newImageFile(Context context, String prefix) {
        // Prefers the app-specific external pictures directory and falls back to internal files
        // when external storage is unavailable and null comes back.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        // The mkdirs result is ignored, since it also returns false for a directory that already
        // exists.
        dir.mkdirs();
        // Named prefix + current milliseconds + .jpg, e.g. camera_ followed by the time; the file
        // itself is not created here.
        return new File(dir, prefix + System.currentTimeMillis() + ".jpg");
    }

    /**
     * 打开相机拍照，照片写到返回的文件
     */
    public static File startCamearPicCut(Activity activity, int requestCode) {
        // The caller must keep the returned file: with EXTRA_OUTPUT the camera writes the photo
        // there, and the result intent usually carries no image data.
        File file = newImageFile(activity, "camera_");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, FILE_PROVIDER, file));
        // Grants the receiving camera app read and write access to the content URI; without write
        // access it cannot save into the file.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, requestCode);
        return file;
    }

    /**
     * 打开相册选图，结果 data.getData() 是图片的 Uri
     */
    public static void startImageCaptrue(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Returns a content URI from the app's FileProvider, which other apps can open, rather than a
     * file URI; the file must lie under the provider's configured paths.
     */
    public static Uri getImageContentUri(Context context, File file) {
        return FileProvider.getUriForFile(context, FILE_PROVIDER, file);
    }

    /**
     * 裁剪图片（正方形 size×size），裁剪结果写到返回的文件
     */
    public static File startPhotoZoom(Activity activity, Uri uri, int size, int requestCode) {
        File file = newImageFile(activity, "crop_");
        // This action is handled only where some installed app declares it; if none does,
        // startActivityForResult throws ActivityNotFoundException.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", size);
        intent.putExtra("outputY", size);
        // With return-data false and EXTRA_OUTPUT set, the cropper writes the result to the
        // returned file instead of packing a bitmap into the result intent.
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, FILE_PROVIDER, file));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, requestCode);
        return file;
    }

    /**
     * Uri 对应的文件路径；内容提供者不给路径时把内容复制到缓存文件
     */
    public static String getRealPathFromUri(Context context, Uri uri) {
        // A file URI already carries the path, so no query is needed.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        // Asks the provider for the DATA column; a null cursor, a missing column, no rows or a
        // null value all fall through to copying the content.
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor != null) {
            try {
                int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                // The cursor is closed in finally, also on the early return.
                if (index >= 0 && cursor.moveToFirst() && cursor.getString(index) != null) {
                    return cursor.getString(index);
                }
            } finally {
                cursor.close();
            }
        }
        // Copies into the app cache directory under a millisecond name; the system may delete
        // cache files when space runs low.
        File file = new File(context.getCacheDir(), "pick_" + System.currentTimeMillis() + ".jpg");
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            // Copies in 8 KB chunks until read returns -1 at end of stream.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (IOException | NullPointerException e) {
            Log.e(TAG, "getRealPathFromUri: ", e);
            return null;
        }
        return file.getAbsolutePath();
    }

    /**
     * 缩小到不超过 reqWidth×reqHeight 的采样倍数（2 的幂，至少 1）
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        // options must come from a bounds-only decode so outWidth and outHeight are set. The
        // factor doubles until both sides fit: 4000×3000 into 1000×1000 rejects 1 and 2
        // (2000×1500), and 4 gives 1000×750, so 4.
        while (options.outWidth / inSampleSize > reqWidth || options.outHeight / inSampleSize > reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /**
     * 图片保存成 JPEG，返回文件的绝对路径
     */
    public static String saveImageToGallery(Context context, Bitmap bitmap) {
        File file = newImageFile(context, "image_");
        // A false return from compress is not checked and IOException is only logged; in both
        // cases the path is still returned.
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            Log.e(TAG, "saveImageToGallery: ", e);
        }
        // Asks the media scanner, through a broadcast with a file URI, to index the new file.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        return file.getAbsolutePath();
    }

    /**
     * 上下拼接两张图（地图截图在上，界面截图在下）
     */
    public static Bitmap combineBitmap(Bitmap top, Bitmap bottom) {
        // Width is the wider image and height the sum: 1080×800 over 720×600 gives 1080×1400, with
        // bottom drawn from y = 800 and white to the right of the narrower one.
        Bitmap result = Bitmap.createBitmap(Math.max(top.getWidth(), bottom.getWidth()),
                top.getHeight() + bottom.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // Fills with white first, so areas not covered by either image are white instead of
        // transparent.
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(top, 0, 0, null);
        canvas.drawBitmap(bottom, 0, top.getHeight(), null);
        return result;
    }
}
