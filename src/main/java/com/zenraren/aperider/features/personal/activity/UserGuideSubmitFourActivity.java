/*
 * Collects a bike number, optional text and one optional picture, and submits them as an opinion
 * with type "4". The number is typed or filled in by ScanBroad when a scan_four_success broadcast
 * arrives after startScan opens CaptureActivity. The picture comes from the camera or album
 * through ImageSelectDialog and imageSelectIndex, and onActivityResult (or bmTarget for large
 * images) sets imagePath, imageWidth and imageHeight. On submit, a picture is first sent by
 * uploadImage, whose returned URL feeds submitContent; without a picture submitContent runs at
 * once with an empty URL.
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

/**
 * Implements ImageSelectDialog.ImageSelectCallBack so the dialog opened by startAlbum reports the
 * chosen source to imageSelectIndex.
 */
public class UserGuideSubmitFourActivity extends BaseActivity implements ImageSelectDialog.ImageSelectCallBack
{
    private ImageView scan;
    private EditText numberText;
    private EditText contentEdit;
    private ImageView addImage;

    private String bikeNumber;
    private String contentText;
    private ScanBroad scanBroad;
    /**
     * Local file path of the chosen picture; null or empty means the report is submitted without
     * an image, and every activity result resets it before setting a new one.
     */
    private String imagePath;
    /**
     * Pixel sizes are kept as strings because they go straight into the request map; an empty
     * string means the size is not known, and submitContent then leaves out all image fields.
     */
    private String imageWidth;
    private String imageHeight;
    /**
     * File the camera is told to write into, returned by CommonUtils.startCamearPicCut and read
     * back when the CAMERA result arrives.
     */
    private File inputPhotoFile;

    private final static String TAG = "===UserGuideSubmit====";
    /**
     * Activity request codes for picture results; they are separate from the permission request
     * codes 1 (scan) and 2 (picture) used with requestPermissions.
     */
    private final static int CAMERA = 100;
    private final static int PHOTO_ALBUM = 101;

    @Override
    protected int getContentViewId()
    {
        return R.layout.activity_user_guide_submit_four;
    }

    @Override
    protected void initView()
    {
        baseTitleText.setText(getString(R.string.customer_service));
        scan = (ImageView) findViewById(R.id.submit_four_image);
        numberText = (EditText) findViewById(R.id.bike_number_text);
        addImage = (ImageView) findViewById(R.id.add_image);
        contentEdit = (EditText) findViewById(R.id.user_guide_four_edit);
        scan.setOnClickListener(this);
        addImage.setOnClickListener(this);
        // Starting empty keeps submitContent from sending image sizes until a picture's bounds
        // have actually been read.
        imageWidth = "";
        imageHeight = "";
        findViewById(R.id.user_guide_submit_four_bt).setOnClickListener(this);
        // The receiver stays registered until onDestroy, so a scan result that arrives while this
        // screen exists fills the number field.
        registerBroad();
    }

    //register broadcast
    private void registerBroad()
    {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("scan_four_success");
        scanBroad = new ScanBroad();
        registerPrivateReceiver(scanBroad, intentFilter);
    }

    //Click event
    @Override
    public void onClick(View v)
    {
        super.onClick(v);
        switch (v.getId())
        {
            case R.id.submit_four_image:
                getCameraPermission();
                break;
            case R.id.add_image:
                checkPermission();
                break;
            case R.id.user_guide_submit_four_bt:
                // Both fields are read at press time; a scanned number has already been written
                // into numberText by ScanBroad, so the field text wins either way.
                contentText = contentEdit.getText().toString().trim();
                bikeNumber = numberText.getText().toString().trim();
                if (TextUtils.isEmpty(bikeNumber))
                {
                    showDialog(getResources().getString(R.string.submit_one_scan_description_text));
                }
                else
                {
                    // With a picture, the upload must finish first because submitContent needs the
                    // server's image URL; uploadImage calls submitContent from its success branch.
                    if (TextUtils.isEmpty(imagePath))
                    {
                        submitContent("");
                    }
                    else
                    {
                        uploadImage(imagePath);
                    }
                }
                break;
        }
    }

    //Camera selection dialog
    private void startAlbum()
    {
        new ImageSelectDialog(this, this, 0);
    }

    //get Camera permission
    private void getCameraPermission()
    {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
        {
            // Request code 1 is answered in onRequestPermissionsResult, which starts the scan only
            // when the camera is granted.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
        }
        else
        {
            startScan();
        }
    }

    //permissions needed for picking an image
    private String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
    private List<String> permissionList = new ArrayList<>();

    private void checkPermission()
    {
        // Cleared on every call so that only permissions still missing right now are requested;
        // when none are missing, the picker opens directly.
        permissionList.clear();
        for (String permission : permissions)
        {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
            {
                permissionList.add(permission);
            }
        }
        if (permissionList.isEmpty())
        {
            startAlbum();
        }
        else
        {
            // Request code 2 routes the answer to the picture branch of
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, permissionList.toArray(new String[permissionList.size()]), 2);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        if (requestCode == 1)
        {
            // An empty grantResults array, as when the request is interrupted, is treated the same
            // as a denial and shows the permission hint.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                startScan();
            }
            else
            {
                CommonUtils.hintDialog(this, getResources().getString(R.string.please_access_permission));
            }
        }else if (requestCode == 2)
        {
            // The picker opens only when the loop reaches the last entry with every earlier entry
            // granted; the first denied entry shows a toast and stops the loop, e.g. results
            // [granted, denied] give the toast and no picker.
            for (int i = 0; i < grantResults.length; i++)
            {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                {
                    if (i == grantResults.length - 1)
                    {
                        startAlbum();
                    }
                }
                else
                {
                    Toast.makeText(this, getString(R.string.not_work_properly), Toast.LENGTH_SHORT).show();
                    break;
                }
            }
        }
    }

    //start scan
    private void startScan()
    {
        Intent intent = new Intent(this, CaptureActivity.class);
        // The extra tells CaptureActivity that it was opened from this screen.
        intent.putExtra("isUserGuideFour", true);
        startActivity(intent);
    }

    //submit Content
    private void submitContent(String imageUrl)
    {
        RequestDialog.show(this);
        Map<String, String> map = new HashMap<>();
        map.put("requestType", "30016");
        // When no token is stored, the literal string "null" is sent.
        map.put("token", sp.getString("token", "null"));
        map.put("number", bikeNumber);
        map.put("type", "4");
        // Image fields are added only when URL, width and height are all non-empty, so a picture
        // whose size was never read is submitted without any image data.
        if (!TextUtils.isEmpty(imageUrl))
        {
            if (!TextUtils.isEmpty(imageWidth))
            {
                if (!TextUtils.isEmpty(imageHeight))
                {
                    map.put("imageUrls", imageUrl);
                    map.put("imageWidths", imageWidth);
                    map.put("imageHeights", imageHeight);
                    Log.i("======Wid--Hei=======", imageWidth + "-->" + imageHeight);
                }
            }
        }
        // Text is optional; an empty entry omits the content key entirely.
        if (!TextUtils.isEmpty(contentText))
        {
            map.put("content", contentText);
        }
        RetrofitHttp.getRetrofit(0, getApplicationContext()).create(PersonalService.class).submitOpinion(map).enqueue(new Callback<JSONObject>()
        {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response)
            {
                RequestDialog.dismiss(UserGuideSubmitFourActivity.this);
                JSONObject jsonObject = response.body();
                if (jsonObject == null) {
                    // A missing body is passed into onFailure as an HttpException so it shares the
                    // server-error handling.
                    onFailure(call, new HttpException(response));
                    return;
                }
                Log.i(TAG, "---->jsonString=" + jsonObject.toString());
                try
                {
                    int code = jsonObject.getInt("code");
                    if (code == 200)
                    {
                        String result = jsonObject.getString("data");
                        // The screen closes only when code is 200 and data is "1"; any other data
                        // is only logged and the user stays on the form.
                        if ("1".equals(result))
                        {
                            finish();
                        }else
                        {
                            Log.i(TAG, "\u63d0\u4ea4\u5931\u8d25\uff01\uff01\uff01");
                        }
                    }else if (code == 203){
                        // Code 203 gets its own hint; all other codes are handed to
                        // CommonUtils.onFailure.
                        CommonUtils.hintDialog(UserGuideSubmitFourActivity.this, getResources().getString(R.string.audit_system));
                    }
                    else
                    {
                        CommonUtils.onFailure(UserGuideSubmitFourActivity.this, code, TAG);
                    }
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t)
            {
                RequestDialog.dismiss(UserGuideSubmitFourActivity.this);
                CommonUtils.serviceError(UserGuideSubmitFourActivity.this, t);
            }
        });
    }

    //broadcast receiver
    private class ScanBroad extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Only the scan_four_success action is handled; the number comes from the "number"
            // extra and is shown in the field so the user can still edit it.
            if ("scan_four_success".equals(intent.getAction()))
            {
                bikeNumber = intent.getStringExtra("number");
                numberText.setText(bikeNumber);
            }
        }
    }

    //hint dialog
    private void showDialog(String hint)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(hint);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Closes any progress dialog when the screen is no longer visible, since a request may
        // still be running.
        RequestDialog.dismiss(this);
    }

    @Override
    public void imageSelectIndex(int i)
    {
        switch (i)
        {
            case 0:
                // The camera path is offered only when external storage is mounted; otherwise a
                // toast is shown and nothing is launched.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                {
                    inputPhotoFile = CommonUtils.startCamearPicCut(UserGuideSubmitFourActivity.this, CAMERA);
                }
                else
                {
                    Toast.makeText(UserGuideSubmitFourActivity.this, "no SD card", Toast.LENGTH_LONG).show();
                }
                break;
            case 1:
                // Album results come back to onActivityResult with request code PHOTO_ALBUM.
                CommonUtils.startImageCaptrue(UserGuideSubmitFourActivity.this, PHOTO_ALBUM);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result, including a cancelled one, first restores the placeholder and clears
        // imagePath, so a cancelled pick leaves no picture attached.
        addImage.setImageDrawable(getResources().getDrawable(R.drawable.img_report_add_normal));
        imagePath = null;
        if (requestCode == CAMERA && resultCode == Activity.RESULT_OK)
        {
            // The preview is scaled to the ImageView's current size, while the full camera file
            // path is what gets uploaded.
            Glide.with(this).load(inputPhotoFile).override(addImage.getWidth(), addImage.getHeight()).placeholder(R.drawable.img_report_add_normal).diskCacheStrategy(DiskCacheStrategy.ALL).into(addImage);
            imagePath = inputPhotoFile.getAbsolutePath();
            BitmapFactory.Options option = new BitmapFactory.Options();
            // inJustDecodeBounds fills outWidth and outHeight without decoding the pixels, so the
            // size is read cheaply.
            option.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, option);
            imageWidth = String.valueOf(option.outWidth);
            imageHeight = String.valueOf(option.outHeight);
        }
        else if (requestCode == PHOTO_ALBUM && resultCode == Activity.RESULT_OK)
        {
            if (data != null)
            {
                Uri uri = data.getData();
                if (uri != null)
                {
                    imagePath = CommonUtils.getRealPathFromUri(UserGuideSubmitFourActivity.this, uri);
                    BitmapFactory.Options option = new BitmapFactory.Options();
                    option.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(imagePath, option);
                    final int picWidth = option.outWidth;
                    final int picHeight = option.outHeight;
                    // Pictures under 2000 pixels on both sides are used as they are, e.g.
                    // 1920x1080; 2400x1000 fails the test and goes to the scaling branch.
                    if (picWidth < 2000 && picHeight < 2000)
                    {
                        imageWidth = String.valueOf(picWidth);
                        imageHeight = String.valueOf(picHeight);
                        Glide.with(this).load(uri).placeholder(R.drawable.img_report_add_normal).diskCacheStrategy(DiskCacheStrategy.ALL).into(addImage);
                    }
                    else
                    {
                        // The override divides both sides by the sample size, e.g. a 4000x3000
                        // picture with a sample size of 2 is loaded as 2000x1500.
                        int inSampleSize = CommonUtils.calculateInSampleSize(option, 2000, 2000);
                        RequestDialog.show(this);
                        Glide.with(this).load(uri).asBitmap().placeholder(R.drawable.img_report_add_normal).diskCacheStrategy(DiskCacheStrategy.ALL).override(picWidth / inSampleSize, picHeight / inSampleSize).into(bmTarget);
                        // Sizes are cleared here and set again by bmTarget once the scaled bitmap
                        // is ready; until then the progress dialog shown above stays open.
                        imageWidth = "";
                        imageHeight = "";
                    }
                }
            }
        }
    }

    /**
     * Receives the scaled album bitmap from the large-image branch of onActivityResult.
     */
    SimpleTarget<Bitmap> bmTarget = new SimpleTarget<Bitmap>()
    {
        @Override
        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation)
        {
            if (resource != null)
            {
                addImage.setImageBitmap(resource);
                // imagePath is replaced by the saved scaled copy, and the sizes are taken from the
                // bitmap itself, so upload and reported dimensions match the scaled image.
                imagePath = CommonUtils.saveImageToGallery(UserGuideSubmitFourActivity.this, resource);
                imageWidth = String.valueOf(resource.getWidth());
                imageHeight = String.valueOf(resource.getHeight());
                RequestDialog.dismiss(UserGuideSubmitFourActivity.this);
            }
        }
    };

    //upload image
    private void uploadImage(String image)
    {
        RequestDialog.show(this);
        File file = new File(image);
        // The file is sent as a multipart part named "img" with its own file name.
        RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        MultipartBody.Part body = MultipartBody.Part.createFormData("img", file.getName(), requestFile);
        RetrofitHttp.getRetrofit(0, getApplicationContext()).create(LoginService.class).uploadImage("1", sp.getString("token", "null"), body).enqueue(new Callback<JSONObject>()
        {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response)
            {
                RequestDialog.dismiss(UserGuideSubmitFourActivity.this);
                JSONObject jsonObject = response.body();
                if (jsonObject == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                Log.i(TAG, "---->jsonString=" + jsonObject.toString());
                try
                {
                    int code = jsonObject.getInt("code");
                    if (code == 200)
                    {
                        // The upload's data field holds the image URL, which becomes the imageUrls
                        // value in submitContent.
                        String imgUrl = jsonObject.getString("data");
                        submitContent(imgUrl);
                    }
                    else
                    {
                        CommonUtils.onFailure(UserGuideSubmitFourActivity.this, code, TAG);
                    }
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t)
            {
                RequestDialog.dismiss(UserGuideSubmitFourActivity.this);
                CommonUtils.serviceError(UserGuideSubmitFourActivity.this, t);
            }
        });
    }


    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Pairs with the registration made in initView through registerBroad.
        unregisterReceiver(scanBroad);
    }
}
