/*
 * Shows the account screen with the avatar, nickname, balance, ride totals and a settings list,
 * refreshed from the personal-center request each time the screen resumes. Each successful reply
 * sets the shared status field. That field decides whether the ride stats or a registration-flow
 * image and prompt are shown, and where the prompt, the flow image, the balance row and the
 * deposit entry lead. Tapping the avatar checks storage and camera permissions and opens an image
 * chooser. The chosen camera or gallery image is cropped and sent as a multipart upload. The
 * returned URL goes out in a second request and, if the server accepts it, is cached in
 * preferences as image_url.
 */
package com.zenraren.aperider.features.personal.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zenraren.aperider.R;
import com.zenraren.aperider.data.api.old.RetrofitHttp;
import com.zenraren.aperider.features.BaseActivity;
import com.zenraren.aperider.features.login.activity.AuthenticationActivity;
import com.zenraren.aperider.features.login.activity.MembershipActivity;
import com.zenraren.aperider.features.login.activity.RegistrationInfoActivity;
import com.zenraren.aperider.features.login.service.LoginService;
import com.zenraren.aperider.features.personal.adapter.AccountAdapter;
import com.zenraren.aperider.features.personal.bean.PersonalCenterBean;
import com.zenraren.aperider.features.personal.bean.PersonalUseInfoBean;
import com.zenraren.aperider.features.personal.bean.PersonalUserInfoBean;
import com.zenraren.aperider.features.personal.service.PersonalService;
import com.zenraren.aperider.utils.CommonUtils;
import com.zenraren.aperider.utils.GlideCircleTransform;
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
import retrofit2.Retrofit;

/**
 * 账户页面
 */
public class AccountActivity extends BaseActivity implements AdapterView.OnItemClickListener, ImageSelectDialog.ImageSelectCallBack{

    private ListView lvSet;
    private ImageView imageHead;
    private TextView userName;
    private ImageView memberImage;
    private TextView distanceText;
    private TextView durationText;
    private TextView energyText;
    private View showRunDataLayout;//显示跑步的数据
    private ImageView registerFlowImage;//注册流程图
    private LinearLayout registerFlowLayout;//点击注册流程图

    /**
     * Holds the beans from the last successful personal-center reply; a new object replaces it on
     * each code-200 reply, and it is null until the first one.
     */
    private PersonalCenterBean personalCenterBean;
    private TextView tvAccountBalance;

    /**
     * Auth status string from the last successful reply. It starts empty, so until a reply arrives
     * no branch in onClick, showDialog or the balance row matches, and those taps do nothing.
     */
    private String status = "";

    private static final String TAG = "AccountActivity";

    /**
     * Request codes passed to the camera, gallery and crop helpers and matched in
     * onActivityResult; the camera and gallery results both lead to a crop requested with TAILOR.
     */
    private static final int CAMERA = 100;
    private static final int PHOTO_ALBUM = 101;
    private static final int TAILOR = 102;

    /**
     * Crop output file returned by startPhotoZoom; it is read when the TAILOR result arrives, so
     * an earlier camera or gallery step must have set it.
     */
    private File outputPhotoFile;
    /**
     * File the camera was told to write to; it is converted to a content URI for cropping when the
     * CAMERA result arrives.
     */
    private File inputPhotoFile;

    /**
     * Permissions needed before the avatar chooser opens; checkPermission requests only those not
     * yet granted.
     */
    private String[] permissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
    };
    /**
     * Scratch list of the missing permissions, reused by each check.
     */
    private List<String> permissionList = new ArrayList<>();

    @Override
    protected int getContentViewId() {
        return R.layout.activity_account;
    }

    @Override
    protected boolean isTopBarVisible() {
        // Hides the base top bar; this layout has its own back button, handled as ivBack in
        // onClick.
        return false;
    }

    @Override
    protected void initView() {
        baseTitleText.setVisibility(View.GONE);
        baseLogo.setVisibility(View.VISIBLE);

        imageHead = findViewById(R.id.account_image_head);
        userName = findViewById(R.id.account_user_name);
        memberImage = findViewById(R.id.account_member_image);
        distanceText = findViewById(R.id.info_distance_text);
        durationText = findViewById(R.id.info_duration_text);
        energyText = findViewById(R.id.info_energy_text);
        tvAccountBalance = findViewById(R.id.tvAccountBalance);
        showRunDataLayout = findViewById(R.id.show_run_data);
        registerFlowLayout = (LinearLayout) findViewById(R.id.register_flow_layout);
        registerFlowImage = (ImageView) findViewById(R.id.register_flow_image);
        // Clicks on the registration flow layout arrive in this class's onClick override.
        registerFlowLayout.setOnClickListener(AccountActivity.this);

        lvSet = findViewById(R.id.lv_set);
        // The adapter's row order must match the positions switched on in onItemClick, 0 for
        // personal information through 7 for logout.
        AccountAdapter adapter = new AccountAdapter(this);
        lvSet.setAdapter(adapter);
        lvSet.setOnItemClickListener(this);

        // Shows the cached avatar at once, before the network reply. The literal string "null" is
        // the default when nothing is cached and is treated like an empty value.
        String image_url = sp.getString("image_url", "null");
        if (!"null".equals(image_url) && !TextUtils.isEmpty(image_url)) {
            imageHead.setVisibility(View.VISIBLE);
            Glide.with(this).load(image_url)
                    .transform(new GlideCircleTransform(this))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(imageHead);
        } else {
            imageHead.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refetches on every resume, so returning from the registration, profile or balance
        // screens shows the current status and figures.
        getUserInfo();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismisses the progress dialog when the screen leaves the foreground, even if a request
        // is still pending.
        RequestDialog.dismiss(this);
    }

    /**
     * 个人中心接口
     */
    private void getUserInfo() {
        RequestDialog.show(this);
        Map<String, String> map = new HashMap<>();
        map.put("requestType", "20001");
        // The token falls back to the literal "null" when none is stored, and the request is sent
        // anyway.
        map.put("token", sp.getString("token", "null"));
        Retrofit retrofit = RetrofitHttp.getRetrofit(0, getApplicationContext());
        retrofit.create(PersonalService.class).getPersonalCenterInfo(map).enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                String jsonString = String.valueOf(response.body());
                Log.i(TAG, "---->jsonString=" + jsonString);

                JSONObject jsonObject = response.body();
                // A non-2xx response, whose body Retrofit leaves null, is routed through onFailure
                // with an HttpException. The dialog is then dismissed and the error shown the same
                // way as for a network failure.
                if (jsonObject == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                Gson gson = new GsonBuilder().create();
                try {
                    // Only code 200 counts as success; any other code dismisses the dialog and is
                    // passed to CommonUtils.onFailure.
                    int code = jsonObject.getInt("code");
                    if (code == 200) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        personalCenterBean = new PersonalCenterBean();
                        // userInfo and useInfo are turned back into JSON text and parsed by Gson
                        // into beans; data.get throws JSONException if either key is missing.
                        personalCenterBean.setUserInfo(gson.fromJson(data.get("userInfo").toString(), PersonalUserInfoBean.class));
                        personalCenterBean.setUseInfo(gson.fromJson(data.get("useInfo").toString(), PersonalUseInfoBean.class));
                        // The balance is shown through the account_credit format when money is
                        // present; a missing value or the string "null" falls back to the default
                        // text.
                        String money = personalCenterBean.getUserInfo().getMoney();
                        if (!"null".equals(money) && !TextUtils.isEmpty(money)) {
                            tvAccountBalance.setText(String.format(getString(R.string.account_credit), personalCenterBean.getUserInfo().getMoney()));
                        } else {
                            tvAccountBalance.setText(getString(R.string.account_credit_default));
                        }

                        // Distance, duration and calorie arrive as strings and are parsed as
                        // doubles, so "12.34" becomes 12.34 before formatting. A non-numeric
                        // string would throw NumberFormatException, which is not a JSONException.
                        double person_distance = Double.parseDouble(personalCenterBean.getUseInfo().getDistance());
                        double person_duration = Double.parseDouble(personalCenterBean.getUseInfo().getDuration());
                        double person_energy = Double.parseDouble(personalCenterBean.getUseInfo().getCalorie());
                        distanceText.setText(CommonUtils.DoubleRetainOne(person_distance));//保留1位小数
                        durationText.setText(CommonUtils.DoubleRetainOne(person_duration));
                        energyText.setText(CommonUtils.DoubleRetainOne(person_energy));

                        // 头像地址
                        String headUrl = personalCenterBean.getUserInfo().getHeadUrl();
                        // A usable head URL is loaded with the application context and cached
                        // under image_url, so initView can show it on the next start; commit
                        // writes the preference synchronously.
                        if (!"null".equals(headUrl) && !TextUtils.isEmpty(headUrl)) {
                            imageHead.setVisibility(View.VISIBLE);
                            Glide.with(getApplicationContext()).load(headUrl)
                                    .transform(new GlideCircleTransform(getApplicationContext()))
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .into(imageHead);
                            SharedPreferences.Editor edit = sp.edit();
                            edit.putString("image_url", headUrl);
                            edit.commit();
                        } else {
                            imageHead.setVisibility(View.GONE);
                        }
                        //用户名
                        if (!TextUtils.isEmpty(personalCenterBean.getUserInfo().getNickName())) {
                            userName.setText(personalCenterBean.getUserInfo().getNickName());
                        }
                        // The member badge depends only on whether data contains a member key, not
                        // on that key's value.
                        if (data.has("member")) {
                            memberImage.setVisibility(View.VISIBLE);
                        } else {
                            memberImage.setVisibility(View.GONE);
                        }
                        // Stats are shown and the flow layout hidden by default; showDialog
                        // reverses this for incomplete registrations.
                        showRunDataLayout.setVisibility(View.VISIBLE);
                        registerFlowLayout.setVisibility(View.GONE);

                        /**0未认证 1验证码已注册 2已实名 3已充值 4已購物(全款) 5已退款 6已購物(分期) */
                        status = personalCenterBean.getUserInfo().getAuthStatus();
                        // Status is stored before branching, so onClick and the dialog buttons use
                        // the same value. Status 3 or 4 does nothing more and 5 shows only a hint.
                        // Every other value, including one not listed, swaps in the flow image and
                        // shows the completion prompt.
                        RequestDialog.dismiss(AccountActivity.this);
                        if ("3".equals(status) || "4".equals(status)) {//可以使用单车
                        } else if ("5".equals(status)) {//已的退款不可以使用单车
                            CommonUtils.hintDialog(AccountActivity.this, getResources().getString(R.string.cannot_use_the_bicycle));
                        } else {//未成功注册
                            showDialog(getResources().getString(R.string.complete_personal_information));
                        }
                    } else {
                        RequestDialog.dismiss(AccountActivity.this);
                        CommonUtils.onFailure(AccountActivity.this, code, TAG);
                    }
                } catch (JSONException e) {
                    // A malformed or missing field ends the handler here, and the views after the
                    // failing step are not updated.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                // Called by Retrofit for network or conversion errors, and by onResponse itself
                // for a null body.
                RequestDialog.dismiss(AccountActivity.this);
                CommonUtils.serviceError(AccountActivity.this, t);
            }
        });
    }

    /**
     * 弹出对话
     */
    private void showDialog(String message) {
        // Swaps the ride stats for the registration flow image. Status 0, 1 and 2 map to steps 1
        // to 3, and status 6 reuses step 3. Any other status leaves the image resource unchanged.
        showRunDataLayout.setVisibility(View.GONE);
        registerFlowLayout.setVisibility(View.VISIBLE);
        if ("0".equals(status)) {// 0 未认证
            registerFlowImage.setImageResource((R.drawable.register_step_1));
        } else if ("1".equals(status)) {// 1 验证码已注册
            registerFlowImage.setImageResource((R.drawable.register_step_2));
        } else if ("2".equals(status)) {//2 已实名
            registerFlowImage.setImageResource((R.drawable.register_step_3));

        } else if ("6".equals(status)) {//未付完款
            registerFlowImage.setImageResource((R.drawable.register_step_3));
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // OK uses the same status mapping as the flow-layout click. 0 opens authentication, 1
        // opens registration info, 2 opens membership, and 6 opens membership with continue set to
        // "1". Each of these closes this screen; any other status only dismisses the dialog.
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if ("0".equals(status)) {
                    startActivity(new Intent(AccountActivity.this, AuthenticationActivity.class));
                    dialog.dismiss();
                    finish();
                } else if ("1".equals(status)) {
                    startActivity(new Intent(AccountActivity.this, RegistrationInfoActivity.class));
                    dialog.dismiss();
                    finish();
                } else if ("2".equals(status)) {
                    startActivity(new Intent(AccountActivity.this, MembershipActivity.class));
                    dialog.dismiss();
                    finish();
                } else if ("6".equals(status)) {//付款中
                    Intent it = new Intent(AccountActivity.this, MembershipActivity.class);
                    it.putExtra("continue", "1");
                    startActivity(it);
                    dialog.dismiss();
                    finish();
                } else {
                    dialog.dismiss();
                }
            }
        });
        // The dialog is built but shown only while isRunning() is true, so a reply handled when it
        // is false shows no prompt.
        if (isRunning())
            builder.create().show();
    }

    @Override
    public void onClick(View v) {
        // The base class handles the click first, and the cases below run in addition.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.ivBack:
                finish();
                break;
            case R.id.icUserPlaceholder:
            // Both the placeholder and the avatar image start the permission check, which leads to
            // the image chooser.
            case R.id.account_image_head://头像
                checkPermission();
                break;
            case R.id.register_flow_layout://注册流程
                // Same status mapping as the prompt's OK button, but without a dialog; any other
                // status does nothing.
                if ("0".equals(status)) {
                    startActivity(new Intent(AccountActivity.this, AuthenticationActivity.class));
                    finish();
                } else if ("1".equals(status)) {
                    startActivity(new Intent(AccountActivity.this, RegistrationInfoActivity.class));
                    finish();
                } else if ("2".equals(status)) {
                    startActivity(new Intent(AccountActivity.this, MembershipActivity.class));
                    finish();
                } else if ("6".equals(status)) {
                    Intent it = new Intent(AccountActivity.this, MembershipActivity.class);
                    it.putExtra("continue", "1");
                    startActivity(it);
                    finish();
                }
                break;

            case R.id.rlAccountBalance:
                // The balance screen opens only for status 3, so status 4 and all other values
                // ignore the tap.
                if (status.equals("3")) {
                    startActivity(new Intent(this, MyBalanceActivity.class));
                }
                break;
        }
    }

    /***
     * 检测运行时权限
     */
    private void checkPermission() {
        // The list is a field reused across taps, so it is cleared before it is rebuilt.
        permissionList.clear();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(permission);
            }
        }
        // If everything is already granted, the chooser opens directly. Otherwise only the missing
        // permissions are requested, with request code 1, and the result arrives in
        // onRequestPermissionsResult.
        if (permissionList.isEmpty()) {
            startCamera();
        } else {
            ActivityCompat.requestPermissions(this, permissionList.toArray(new String[permissionList.size()]), 1);
        }
    }

    private void startCamera() {
        // The activity is passed both as context and as the ImageSelectCallBack, so the user's
        // choice arrives in imageSelectIndex.
        new ImageSelectDialog(this, this, 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The chooser opens only if every result is granted, because the loop reaches the last
        // index only when no earlier result failed. For example, [GRANTED, DENIED] shows the toast
        // at index 1, while [GRANTED, GRANTED] starts the chooser at index 1. An empty result
        // array does nothing.
        if (requestCode == 1) {
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    if (i == grantResults.length - 1) {
                        startCamera();
                    }
                } else {
                    Toast.makeText(this, getString(R.string.not_work_properly), Toast.LENGTH_SHORT).show();
                    break;
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions must match the adapter's row order; any position outside 0 to 7 is ignored.
        switch (position) {
            case 0://个人信息
                startActivity(new Intent(this, PersonalInformationActivity.class));
                break;
            case 1://行程列表
                startActivity(new Intent(AccountActivity.this, TripListActivity.class));
                break;
            case 2://我的奖励
                startActivity(new Intent(this, MyRewardsActivity.class));
                break;
            case 3://推荐送奖励
                startActivity(new Intent(this, InviteFriendsActivity.class));
                break;
            case 4://用车指南
                startActivity(new Intent(this, UserGuideActivity.class));
                break;
            case 5://系统设置
                startActivity(new Intent(this, SettingActivity.class));
                break;
            case 6:  /** 我的押金*/
                Intent intent=new Intent(this, MyDepositActivity.class);
                // Passes the current status string to the deposit screen; it is empty if no
                // successful reply has arrived yet.
                intent.putExtra("status",status);
                startActivity(intent);
                break;
            case 7: //退出
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getResources().getString(R.string.confirm_exit_login));
                builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton(getResources().getString(R.string.exit), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Sends the log_out broadcast before calling CommonUtils.logOut, then
                        // closes this screen.
                        sendBroadcast(new Intent("log_out"));
                        CommonUtils.logOut(AccountActivity.this);
                        finish();
                    }
                });
                builder.create().show();

                break;
        }
    }

    @Override
    public void imageSelectIndex(int index) {
        // Index 0 is the camera and index 1 the gallery; any other index does nothing.
        switch (index) {
            case 0://相机拍摄
                // Camera capture requires mounted external storage. startCamearPicCut returns the
                // file the photo will be written to, and that file is kept for onActivityResult.
                if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    Toast.makeText(this, "no SD card", Toast.LENGTH_LONG).show();
                } else {
                    inputPhotoFile = CommonUtils.startCamearPicCut(this, CAMERA);
                }
                break;
            case 1://照片列表
                CommonUtils.startImageCaptrue(this, PHOTO_ALBUM);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A CAMERA result crops the captured file through its content URI, and a PHOTO_ALBUM
        // result crops the picked URI; both store the crop output file and request TAILOR. The
        // TAILOR result decodes that file, saves it to the gallery and uploads the saved path.
        // Cancelled results match no branch and do nothing. The camera branch does not check data,
        // because the photo lives in inputPhotoFile.
        if (requestCode == CAMERA && resultCode == RESULT_OK) {
            Uri uri = CommonUtils.getImageContentUri(this, inputPhotoFile);
            outputPhotoFile = CommonUtils.startPhotoZoom(this, uri, 150, TAILOR);
        } else if (requestCode == TAILOR && resultCode == RESULT_OK && data != null) {
            Bitmap bitmap = BitmapFactory.decodeFile(outputPhotoFile.getAbsolutePath());
            String image_url = CommonUtils.saveImageToGallery(this, bitmap);

            Log.i(TAG, "=======imagePath=======" + image_url);
            upLoadHead(image_url);
        } else if (requestCode == PHOTO_ALBUM && resultCode == RESULT_OK && data != null) {
            outputPhotoFile = CommonUtils.startPhotoZoom(this, data.getData(), 150, TAILOR);
        }
    }

    /**
     * 图片上传
     */
    private void upLoadHead(String image_url) {
        RequestDialog.show(this);
        // The saved file is sent as the multipart part named img, with requestType "1" and the
        // token as query parameters.
        File file = new File(image_url);
        RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        MultipartBody.Part part = MultipartBody.Part.createFormData("img", file.getName(), requestFile);
        Retrofit retrofit = RetrofitHttp.getRetrofit(0, getApplicationContext());
        retrofit.create(LoginService.class).uploadImage("1", sp.getString("token", "null"), part).enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                // The dialog is dismissed as soon as a reply arrives; on success
                // updateUserHeadImage shows it again for the second request.
                RequestDialog.dismiss(AccountActivity.this);
                String jsonString = String.valueOf(response.body());
                Log.i(TAG, "上传用户头像---->jsonString=" + jsonString);
                JSONObject jsonObject = response.body();
                if (jsonObject == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                try {
                    int code = jsonObject.getInt("code");
                    if (code == 200) {
                        // On code 200, data holds the uploaded image's URL. That URL is then saved
                        // to the profile by a second request, and the avatar on screen stays
                        // unchanged until that request succeeds.
                        String imageUrl = jsonObject.getString("data");
                        updateUserHeadImage(imageUrl);
                    } else {
                        CommonUtils.onFailure(AccountActivity.this, code, TAG);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RequestDialog.dismiss(AccountActivity.this);
                CommonUtils.serviceError(AccountActivity.this, t);
            }
        });

    }

    /**
     * 修改用户头像地址
     */
    private void updateUserHeadImage(String image_url) {
        RequestDialog.show(this);
        // Sends requestType 20002 with the token and headUrl; the change counts only when the
        // reply has code 200 and its data is the string "1".
        Map<String, String> map = new HashMap<>();
        map.put("requestType", "20002");
        map.put("token", sp.getString("token", "null"));
        map.put("headUrl", image_url);
        Retrofit retrofit = RetrofitHttp.getRetrofit(0, getApplicationContext());
        retrofit.create(PersonalService.class).updateUserInfo(map).enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RequestDialog.dismiss(AccountActivity.this);
                String jsonString = String.valueOf(response.body());
                Log.i(TAG, "修改用户头像---->jsonString=" + jsonString);

                JSONObject jsonObject = response.body();
                if (jsonObject == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                try {
                    int code = jsonObject.getInt("code");
                    if (code == 200) {
                        String data = jsonObject.getString("data");
                        // Only when data is "1" is the new avatar displayed and cached under
                        // image_url; any other data value is only logged.
                        if ("1".equals(data)) {
                            imageHead.setVisibility(View.VISIBLE);
                            Glide.with(getApplicationContext()).load(image_url)
                                    .transform(new GlideCircleTransform(getApplicationContext()))
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .into(imageHead);
                            SharedPreferences.Editor edit = sp.edit();
                            edit.putString("image_url", image_url);
                            edit.commit();
                        } else {
                            Log.i(TAG, "---->修改失败！！！！");
                        }
                    } else {
                        CommonUtils.onFailure(AccountActivity.this, code, TAG);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RequestDialog.dismiss(AccountActivity.this);
                CommonUtils.serviceError(AccountActivity.this, t);
            }
        });
    }

}
