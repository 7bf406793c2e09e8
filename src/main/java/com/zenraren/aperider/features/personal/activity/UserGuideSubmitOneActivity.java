/*
 * Submits an opinion with type "1" made of a required bike number and optional text. The number is
 * typed or filled in by ScanBroad when a scan_success broadcast arrives after startScan opens
 * CaptureActivity, which first needs the camera permission checked in getCameraPermission and
 * onRequestPermissionsResult. Pressing submit reads both fields, shows a hint when the number is
 * empty and otherwise calls submitContent, whose success closes the screen.
 */
package com.zenraren.aperider.features.personal.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.zenraren.aperider.R;
import com.zenraren.aperider.data.api.old.RetrofitHttp;
import com.zenraren.aperider.features.BaseActivity;
import com.zenraren.aperider.features.capture.CaptureActivity;
import com.zenraren.aperider.features.personal.service.PersonalService;
import com.zenraren.aperider.utils.CommonUtils;
import com.zenraren.aperider.utils.RequestDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class UserGuideSubmitOneActivity extends BaseActivity
{
    private ImageView scan;
    private EditText number;
    private EditText contentEdit;

    private String bikeNumber;
    private String content;
    private ScanBroad scanBroad;

    private final static String TAG = "=====UserGuide=====";

    @Override
    protected int getContentViewId()
    {
        return R.layout.activity_user_guide_submit_one;
    }

    @Override
    protected void initView()
    {
        baseTitleText.setText(getString(R.string.customer_service));
        scan = (ImageView) findViewById(R.id.submit_one_image);
        number = (EditText) findViewById(R.id.bike_number_text);
        contentEdit = (EditText) findViewById(R.id.user_guide_one_edit);
        scan.setOnClickListener(this);
        findViewById(R.id.user_guide_submit_one_bt).setOnClickListener(this);
        // The receiver stays registered until onDestroy, so a scan result arriving while the
        // screen exists fills the number field.
        registerBroad();
    }

    //register broadcast
    private void registerBroad()
    {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("scan_success");
        scanBroad = new ScanBroad();
        registerPrivateReceiver(scanBroad, intentFilter);
    }

    //onClick event
    @Override
    public void onClick(View v)
    {
        super.onClick(v);
        switch (v.getId())
        {
            case R.id.submit_one_image:
                getCameraPermission();
                break;
            case R.id.user_guide_submit_one_bt:
                // Fields are read at press time; a scanned number has already been put into the
                // number field by ScanBroad.
                content = contentEdit.getText().toString().trim();
                bikeNumber = number.getText().toString().trim();
                if (TextUtils.isEmpty(bikeNumber))
                {
                    showDialog(getResources().getString(R.string.submit_one_scan_description_text));
                }
                else
                {
                    submitContent();
                }
                break;
        }
    }

    //get Camera permission
    private void getCameraPermission()
    {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
        {
            // Request code 1 is answered in onRequestPermissionsResult, which starts the scan only
            // when the camera is granted.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
        }else
        {
            startScan();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        if (requestCode == 1)
        {
            // An empty grantResults array, as when the request is interrupted, counts as a denial
            // and shows the permission hint.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                startScan();
            }else
            {
                CommonUtils.hintDialog(this,getResources().getString(R.string.please_access_permission));
            }
        }
    }

    //start scan
    private void startScan()
    {
        Intent intent = new Intent(this, CaptureActivity.class);
        // The extra tells CaptureActivity that it was opened from this screen.
        intent.putExtra("isUserGuide",true);
        startActivity(intent);
    }

    //Submit content
    private void submitContent()
    {
        RequestDialog.show(this);
        Map<String, String> map = new HashMap<>();
        map.put("requestType", "30016");
        // When no token is stored, the literal string "null" is sent.
        map.put("token",sp.getString("token","null"));
        map.put("number",bikeNumber);
        map.put("type","1");
        // Text is optional; an empty entry omits the content key entirely.
        if (!TextUtils.isEmpty(content))
        {
            map.put("content",content);
        }
        RetrofitHttp.getRetrofit(0, getApplicationContext()).create(PersonalService.class).submitOpinion(map).enqueue(new Callback<JSONObject>()
        {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response)
            {
                RequestDialog.dismiss(UserGuideSubmitOneActivity.this);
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
                    if (code == 200){
                        String result = jsonObject.getString("data");
                        // The screen closes only when code is 200 and data is "1"; other data is
                        // only logged and the form stays open.
                        if ("1".equals(result))
                        {
                            finish();
                        }else
                        {
                            Log.i(TAG, "submit fail ！！！");
                        }
                    }else if (code == 203){
                        // Code 203 shows the audit hint in this screen's own dialog; all other
                        // codes go to CommonUtils.onFailure.
                        showDialog(getResources().getString(R.string.audit_system));
                    }else
                    {
                        CommonUtils.onFailure(UserGuideSubmitOneActivity.this,code,TAG);
                    }
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t)
            {
                RequestDialog.dismiss(UserGuideSubmitOneActivity.this);
                CommonUtils.serviceError(UserGuideSubmitOneActivity.this,t);
            }
        });
    }

    //broadcast receiver
    private class ScanBroad extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Only the scan_success action is handled; the "number" extra is shown in the field so
            // the user can still edit it.
            if ("scan_success".equals(intent.getAction()))
            {
                bikeNumber = intent.getStringExtra("number");
                number.setText(bikeNumber);
            }
        }
    }

    private void showDialog(String info)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(info);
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
    protected void onDestroy()
    {
        super.onDestroy();
        // Pairs with the registration made in initView through registerBroad.
        unregisterReceiver(scanBroad);
    }
}
