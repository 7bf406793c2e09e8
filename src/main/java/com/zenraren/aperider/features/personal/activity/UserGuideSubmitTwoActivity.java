/*
 * A bike problem report screen: the user enters or scans a bike number, ticks at least one of nine
 * problem checkboxes, may add a photo and free text, then submits. Scanning goes through the
 * camera permission to CaptureActivity, and the number comes back through a "scan_two_success"
 * broadcast handled by ScanBroad. A photo goes through the storage and camera permissions,
 * ImageSelectDialog, imageSelectIndex and onActivityResult, which set imagePath, imageWidth and
 * imageHeight. Submitting uploads the photo first and passes the returned URL to submitContent;
 * without a photo, submitContent is called directly with an empty URL.
 */
package com.zenraren.aperider.features.personal.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.zenraren.aperider.R;
import com.zenraren.aperider.data.api.old.RetrofitHttp;
import com.zenraren.aperider.features.BaseActivity;
import com.zenraren.aperider.features.capture.CaptureActivity;
import com.zenraren.aperider.features.login.service.LoginService;
import com.zenraren.aperider.features.personal.service.PersonalService;
import com.zenraren.aperider.utils.CommonUtils;
import com.zenraren.aperider.utils.ImageSelectDialog;
import com.zenraren.aperider.utils.RequestDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class UserGuideSubmitTwoActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener,
        ImageSelectDialog.ImageSelectCallBack {
    private static final String TAG = "===UserGuideSubmit====";

    /**
     * Request codes for the camera and album helpers in CommonUtils, checked again in
     * onActivityResult. They are separate from the permission request codes 1 and 2 used in
     * onRequestPermissionsResult.
     */
    private static final int CAMERA = 100;
    private static final int PHOTO_ALBUM = 101;
    private ImageView scan, addImage;
    private EditText numberText, content;
    private CheckBox one, two, three, four, five, six, seven, eight, nine;
    /**
     * The position in this list defines the problem number sent to the server: the box at index i
     * is reported as the string i + 1.
     */
    private List<CheckBox> checkBoxList = new ArrayList<>();
    /**
     * Problem numbers of the ticked boxes, as strings, kept in the order they were ticked.
     * submitContent joins them with commas.
     */
    private List<String> indexList = new ArrayList<>();

    private ScanBroad scanBroad;
    private String contentText;
    private String bikeNumber;
    private String imagePath;
    /**
     * Set by CommonUtils.startCamearPicCut when the camera is chosen, and read in onActivityResult
     * when the CAMERA result arrives.
     */
    private File inputPhotoFile;
    /**
     * Image size as strings, where empty means unknown. submitContent sends the image fields only
     * when both are non-empty.
     */
    private String imageWidth = "", imageHeight = "";

    /**
     * Receives the downscaled bitmap for an oversized album image. It shows the bitmap, saves a
     * copy through CommonUtils.saveImageToGallery and replaces imagePath with that copy, so the
     * upload sends the smaller file. It then records the reduced size and dismisses the loading
     * dialog shown before the load.
     */
    SimpleTarget<Bitmap> bmTarget = new SimpleTarget<Bitmap>() {
        @Override
        public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
            if (bitmap != null) {
                addImage.setImageBitmap(bitmap);
                imagePath = CommonUtils.saveImageToGallery(UserGuideSubmitTwoActivity.this, bitmap);
                imageWidth = String.valueOf(bitmap.getWidth());
                imageHeight = String.valueOf(bitmap.getHeight());
                RequestDialog.dismiss(UserGuideSubmitTwoActivity.this);
            }
        }
    };
    /**
     * Both permissions are needed before the image picker opens; checkPermission requests only the
     * ones still missing.
     */
    private String[] permissions = new String[]{ //权限
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
    };
    /**
     * Cleared at the start of each checkPermission call, so it holds only the permissions found
     * missing in that call.
     */
    private List<String> permissionList = new ArrayList<>();//请求的权限集合

    @Override
    protected int getContentViewId() {
        return R.layout.activity_user_guide_submit_two;
    }

    @Override
    protected void initView() {
        baseTitleText.setText(getString(R.string.customer_service));
        scan = (ImageView) findViewById(R.id.submit_two_image);
        numberText = (EditText) findViewById(R.id.bike_number_text);
        one = (CheckBox) findViewById(R.id.checkbox_one);
        two = (CheckBox) findViewById(R.id.checkbox_two);
        three = (CheckBox) findViewById(R.id.checkbox_three);
        four = (CheckBox) findViewById(R.id.checkbox_four);
        five = (CheckBox) findViewById(R.id.checkbox_five);
        six = (CheckBox) findViewById(R.id.checkbox_six);
        seven = (CheckBox) findViewById(R.id.checkbox_seven);
        eight = (CheckBox) findViewById(R.id.checkbox_eight);
        nine = (CheckBox) findViewById(R.id.checkbox_nine);
        addImage = (ImageView) findViewById(R.id.add_image);
        content = (EditText) findViewById(R.id.user_guide_two_edit);

        checkBoxList.add(one);
        checkBoxList.add(two);
        checkBoxList.add(three);
        checkBoxList.add(four);
        checkBoxList.add(five);
        checkBoxList.add(six);
        checkBoxList.add(seven);
        checkBoxList.add(eight);
        checkBoxList.add(nine);
        // Every box reports to onCheckedChanged, which keeps indexList in step with the ticks.
        for (int i = 0; i < checkBoxList.size(); i++) {
            checkBoxList.get(i).setOnCheckedChangeListener(this);
        }
        scan.setOnClickListener(this);
        addImage.setOnClickListener(this);
        findViewById(R.id.user_guide_submit_two_bt).setOnClickListener(this);
        // The receiver registered here is unregistered in onDestroy; the two calls must stay
        // paired.
        registerBroad();
    }

    private void registerBroad() {
        IntentFilter filter = new IntentFilter();
        // Only broadcasts with this action reach ScanBroad, and onReceive checks the action again
        // before reading the number.
        filter.addAction("scan_two_success");
        scanBroad = new ScanBroad();
        registerPrivateReceiver(scanBroad, filter);
    }


    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.submit_two_image:
                getCameraPermission();
                break;
            case R.id.add_image:
                checkPermission();
                break;
            case R.id.user_guide_submit_two_bt:
                // Checks run in a fixed order: the bike number is required, then at least one
                // ticked box. The text and the photo are optional.
                contentText = content.getText().toString().trim();
                bikeNumber = numberText.getText().toString().trim();
                if (TextUtils.isEmpty(bikeNumber)) {
                    showDialog(getResources().getString(R.string.submit_one_scan_description_text));
                    return;
                }
                if (indexList.size() <= 0) {
                    showDialog(getResources().getString(R.string.please_check));
                    return;
                }
                // With no photo, the report goes out at once with an empty URL, so submitContent
                // leaves out all image fields.
                if (TextUtils.isEmpty(imagePath)) {
                    submitContent("");
                    return;
                }
                // With a photo, the upload comes first, and submitContent runs from the upload
                // callback with the URL the server returns.
                uploadImage(imagePath);
                break;
        }
    }

    /**
     * 访问相册
     */
    private void startAlbum() {
        // This activity is passed as the callback, so the user's choice arrives in
        // imageSelectIndex.
        new ImageSelectDialog(this, this, 0);
    }

    /**
     * 获取相机权限
     */
    private void getCameraPermission() {
        // A denied or first-time request goes to onRequestPermissionsResult with code 1, which
        // starts the scan only if the permission is then granted.
        if (ContextCompat.checkSelfPermission(UserGuideSubmitTwoActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(UserGuideSubmitTwoActivity.this, new String[]{Manifest.permission.CAMERA}, 1);
        } else {
            startScan();
        }
    }


    /**
     * Collects the permissions that are not yet granted. If none are missing the picker opens
     * directly; otherwise they are requested with code 2.
     */
    private void checkPermission() {
        permissionList.clear();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) !=
                    PackageManager.PERMISSION_GRANTED) {
                //表示未授权时
                permissionList.add(permission);
            }
        }
        if (permissionList.isEmpty()) { //未授权的权限为空，表示都授予了
            startAlbum();
        } else {//请求权限方法
            String[] permissions = permissionList.toArray(new String[permissionList.size()]);//将List转为数组
            ActivityCompat.requestPermissions(this, permissions, 2);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Code 1 carries the single camera permission. Code 2 carries only the permissions that
        // checkPermission found missing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startScan();
                } else {
                    CommonUtils.hintDialog(UserGuideSubmitTwoActivity.this, this.getResources().getString(R.string.please_access_permission));
                }
                break;
            case 2:

                // The picker opens only when every result is granted, because it is called at the
                // last index and the loop stops at the first denial. Example: [GRANTED, DENIED]
                // gives no call at i = 0 because it is not the last index, then a toast and a
                // break at i = 1. An empty result array does nothing.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        if (i == grantResults.length - 1) {
                            startAlbum();
                        }
                    } else {
                        Toast.makeText(UserGuideSubmitTwoActivity.this, getString(R.string.not_work_properly), Toast.LENGTH_SHORT).show();
                        break;
                    }
                }


                break;
        }
    }

    /**
     * 启动扫一扫
     */
    private void startScan() {
        Intent intent = new Intent(UserGuideSubmitTwoActivity.this, CaptureActivity.class);
        // The scanned number is not returned as an activity result: this screen picks it up from
        // the scan_two_success broadcast in ScanBroad, so a plain startActivity is used.
        intent.putExtra("isUserGuideTwo", true);
        startActivity(intent);
    }

    /**
     * 提交指导内容
     */
    private void submitContent(String imageUrl) {
        // The loading dialog is dismissed in both the onResponse and onFailure callbacks.
        RequestDialog.show(this);
        Map<String, String> map = new HashMap<>();
        map.put("requestType", "30012");
        // The token comes from the shared preferences field sp; if it is missing, the literal
        // string "null" is sent.
        map.put("token", sp.getString("token", "null"));
        map.put("number", bikeNumber);
        String errorType = "";
        // Builds a comma-separated list without a trailing comma, in the order the boxes were
        // ticked. Example: ticking box 3 and then box 1 gives "3,1".
        for (int i = 0; i < indexList.size(); i++) {
            if (i == 0) {
                errorType += indexList.get(i);
            } else {
                errorType += "," + indexList.get(i);
            }
        }
        map.put("errorType", errorType);
        Log.i("======indexList======", indexList.toString());
        // The image URL and size are sent together or not at all. This needs a non-empty URL and
        // both size strings to be set.
        if (!TextUtils.isEmpty(imageUrl) && !TextUtils.isEmpty(imageWidth) && !TextUtils.isEmpty(imageHeight)) {
            map.put("imageUrls", imageUrl);
            map.put("imageWidths", imageWidth);
            map.put("imageHeights", imageHeight);
            Log.i("======Wid--Hei=======", imageWidth + "-->" + imageHeight);
        }
        if (!TextUtils.isEmpty(contentText)) {
            map.put("content", contentText);
        }
        RetrofitHttp.getRetrofit(0, getApplicationContext()).create(PersonalService.class).submitOpinion(map).enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RequestDialog.dismiss(UserGuideSubmitTwoActivity.this);
                Log.i(TAG, "---->jsonString=" + response.body());
                JSONObject object = response.body();
                // A null body is sent to onFailure wrapped in an HttpException, so it gets the
                // same dialog dismissal and error display as a network failure.
                if (object == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                try {
                    int code = object.getInt("code");
                    // The screen closes only when the code is 200 and the data is "1". Any other
                    // data is only logged, and the form stays open.
                    if (code == 200) {
                        String result = object.getString("data");
                        if ("1".equals(result)) {
                            finish();
                        } else {
                            Log.i(TAG, "提交失败！！！");
                        }
                    } else {
                        CommonUtils.onFailure(UserGuideSubmitTwoActivity.this, code, TAG);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RequestDialog.dismiss(UserGuideSubmitTwoActivity.this);
                CommonUtils.serviceError(UserGuideSubmitTwoActivity.this, t);
            }
        });
    }

    /**
     * Copies the scanned number into both bikeNumber and the text field. onClick reads the field
     * again on submit, so a user edit after the scan takes precedence.
     */
    private class ScanBroad extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("scan_two_success".equals(intent.getAction())) {
                bikeNumber = intent.getStringExtra("number");
                numberText.setText(bikeNumber);
            }
        }
    }


    /**
     * Shows a single-button message for failed form checks; submission stops after it is shown.
     */
    private void showDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(UserGuideSubmitTwoActivity.this);
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Hides a loading dialog that is still open when the screen is left, for example while an
        // upload or a Glide load is still running.
        RequestDialog.dismiss(UserGuideSubmitTwoActivity.this);
    }

    // 按复选框文字记录选中项的序号（从1开始）
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Matching is by label text, so each box whose label equals the changed one adds or
        // removes its number. Unticking removes the first matching string. Example: ticking the
        // third box adds "3", and unticking it removes "3".
        if (isChecked) {
            String label = buttonView.getText().toString();
            for (int i = 0; i < checkBoxList.size(); i++) {
                if (label.equals(checkBoxList.get(i).getText().toString())) {
                    indexList.add(i + 1 + "");
                }
            }
        } else {
            String label = buttonView.getText().toString();
            for (int i = 0; i < checkBoxList.size(); i++) {
                if (label.equals(checkBoxList.get(i).getText().toString())) {
                    indexList.remove(i + 1 + "");
                }
            }
        }
    }

    @Override
    public void imageSelectIndex(int index) {
        // Index 0 takes a photo with the camera and index 1 picks one from the album, as chosen in
        // ImageSelectDialog.
        switch (index) {
            case 0:
                // The camera route needs mounted external storage for the photo file; otherwise
                // only a toast is shown.
                if (Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED)) {
                    inputPhotoFile = CommonUtils.startCamearPicCut(UserGuideSubmitTwoActivity.this, CAMERA);
                } else {
                    Toast.makeText(UserGuideSubmitTwoActivity.this, "no SD card", Toast.LENGTH_LONG)
                            .show();
                }
                break;
            case 1:
                CommonUtils.startImageCaptrue(UserGuideSubmitTwoActivity.this, PHOTO_ALBUM);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result, including a cancel, resets the preview and clears imagePath, so cancelling
        // the picker also discards a previously chosen photo.
        addImage.setImageDrawable(getResources().getDrawable(R.drawable.img_report_add_normal));
        imagePath = null;
        if (requestCode == CAMERA && resultCode == Activity.RESULT_OK) {
            // The preview is sized to the view. The size sent to the server is read separately
            // from the file's bounds.
            Glide.with(UserGuideSubmitTwoActivity.this).load(inputPhotoFile).override(addImage.getWidth(), addImage.getHeight()).placeholder(R.drawable.img_report_add_normal)
                    .diskCacheStrategy(DiskCacheStrategy.ALL).into(addImage);
            imagePath = inputPhotoFile.getAbsolutePath();
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // Decoding bounds only fills outWidth and outHeight without loading the pixels into
            // memory.
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, opt);
            imageWidth = String.valueOf(opt.outWidth);
            imageHeight = String.valueOf(opt.outHeight);
        } else if (requestCode == PHOTO_ALBUM && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                Uri uriAlbum = data.getData();
                if (uriAlbum != null) {
                    // The album URI is turned into a file path, because the upload needs a File.
                    imagePath = CommonUtils.getRealPathFromUri(UserGuideSubmitTwoActivity.this, uriAlbum);
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    opt.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(imagePath, opt);
                    int width = opt.outWidth;
                    int hight = opt.outHeight;
                    // Images under 2000 on both sides are used as they are. Larger ones are loaded
                    // scaled down into bmTarget. Example: if calculateInSampleSize returns 2 for a
                    // 4000×3000 photo, the bitmap is requested at 2000×1500.
                    if (width < 2000 && hight < 2000) {
                        imageWidth = String.valueOf(width);
                        imageHeight = String.valueOf(hight);
                        Glide.with(UserGuideSubmitTwoActivity.this).load(uriAlbum).placeholder(R.drawable.img_report_add_normal)
                                .diskCacheStrategy(DiskCacheStrategy.ALL).into(addImage);
                    } else {
                        int inSampleSize = CommonUtils.calculateInSampleSize(opt, 2000, 2000);
                        RequestDialog.show(UserGuideSubmitTwoActivity.this);
                        Glide.with(UserGuideSubmitTwoActivity.this).load(uriAlbum).asBitmap().placeholder(R.drawable.img_report_add_normal)
                                .diskCacheStrategy(DiskCacheStrategy.ALL).override(width / inSampleSize, hight / inSampleSize).into(bmTarget);
                        // The size is cleared here and filled by bmTarget once the scaled bitmap
                        // is ready. The loading dialog shown above stays up until then.
                        imageWidth = "";
                        imageHeight = "";
                    }
                }
            }
        }
    }

    /**
     * 上传图片到服务器
     *
     * @param filePath 图片file
     */
    private void uploadImage(String filePath) {
        // Sends the file as a multipart part named "img" under its own file name. On code 200, the
        // field "data" holds the image URL.
        RequestDialog.show(UserGuideSubmitTwoActivity.this);
        File file = new File(filePath);
        RequestBody fileRQ = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        MultipartBody.Part part = MultipartBody.Part.createFormData("img", file.getName(), fileRQ);

        RetrofitHttp.getRetrofit(0, getApplicationContext()).create(LoginService.class).uploadImage("1", sp.getString("token", "null"), part).enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RequestDialog.dismiss(UserGuideSubmitTwoActivity.this);
                Log.i(TAG, "---->jsonString=" + response.body());
                JSONObject object = response.body();
                if (object == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                try {
                    int code = object.getInt("code");
                    if (code == 200) {
                        String imageUrl = object.getString("data");
                        // Chains into the report request, which shows its own loading dialog after
                        // this one has been dismissed.
                        submitContent(imageUrl);
                    } else {
                        CommonUtils.onFailure(UserGuideSubmitTwoActivity.this, code, TAG);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RequestDialog.dismiss(UserGuideSubmitTwoActivity.this);
                CommonUtils.serviceError(UserGuideSubmitTwoActivity.this, t);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration made in initView through registerBroad.
        unregisterReceiver(scanBroad);
    }
}
