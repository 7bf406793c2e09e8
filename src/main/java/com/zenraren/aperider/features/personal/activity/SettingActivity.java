/*
 * Settings screen: a ListView of four entries whose clicks start a version check, open one of two
 * web pages by type code, or open the about page. The version check posts requestType 20021 with
 * the token and the current version code, shows a request dialog until the reply arrives, and on
 * code 200 offers the download in an AlertDialog. Accepting starts DownloadService directly, or
 * first asks for external storage write permission with request code 5, in which case
 * onRequestPermissionsResult starts the same service. The apkUrl field carries the download
 * address between the dialog and that permission callback.
 */
package com.zenraren.aperider.features.personal.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zenraren.aperider.R;
import com.zenraren.aperider.data.api.old.RetrofitHttp;
import com.zenraren.aperider.features.BaseActivity;
import com.zenraren.aperider.features.googlemap.bean.ApkUpdateBean;
import com.zenraren.aperider.features.personal.adapter.SetAdapter;
import com.zenraren.aperider.features.personal.service.PersonalService;
import com.zenraren.aperider.utils.CommonUtils;
import com.zenraren.aperider.utils.DownloadService;
import com.zenraren.aperider.utils.RequestDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * @Description:用户个人中心设置
 */
public class SettingActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private static final String TAG = "SettingActivity";
    private ListView lvSettings;
    private SetAdapter setAdapter;
    /**
     * Labels in list order. onItemClick switches on the same positions, so reordering this array
     * changes which label sits over which action: position 1 shows set_item3 and opens help, and
     * position 2 shows set_item2 and opens the about page.
     */
    private int[] setNameIds = {R.string.set_item1,
            R.string.set_item3, R.string.set_item2, R.string.set_item4};
    /**
     * Set in updateVersion and read again in onRequestPermissionsResult, a separate callback that
     * cannot reach the local url.
     */
    private String apkUrl = null;

    @Override
    protected void initView() {
        baseTitleText.setText(getString(R.string.settings_title_text));

        lvSettings = (ListView) findViewById(R.id.lv_settings);
        setAdapter = new SetAdapter(this);
        setAdapter.setItemNameIds(setNameIds);
        lvSettings.setAdapter(setAdapter);
        lvSettings.setOnItemClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions 1 and 3 both open UserGuideWebActivity and differ only by the type extra (1
        // and 8); any other position does nothing.
        switch (position) {
            case 0://版本检测
                detectionVersion();
                break;
            case 1://使用帮助
                startWebActivity(1);
                break;
            case 2://关于我们
                startActivity(new Intent(this, AboutUsActivity.class));
                break;
            case 3:
                startWebActivity(8);
                break;

            default:
                break;
        }
    }

    /**
     * 启动使用帮助等网页显示页面
     *
     * @param type 查看类型，type=1是使用帮助
     */
    private void startWebActivity(int type) {
        // The same activity is used for every page; the "type" extra alone selects what it shows.
        Intent intent = new Intent(this, UserGuideWebActivity.class);
        intent.putExtra("type", type);
        startActivity(intent);
    }

    //-------------版本检测----------------------
    private void detectionVersion() {
        // Shown before the call and dismissed in both onResponse and onFailure.
        RequestDialog.show(this);
        Map<String, String> map = new HashMap<>();
        map.put("requestType", "20021");
        map.put("token", sp.getString("token", "null"));
        map.put("versionCode", CommonUtils.getVersionCode(this));

        RetrofitHttp.getRetrofit(0, getApplicationContext()).create(PersonalService.class)
                .getNewVersion(map)
                .enqueue(new Callback<JSONObject>() {
                    @Override
                    public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                        RequestDialog.dismiss(SettingActivity.this);
                        JSONObject body = response.body();
                        // A null body, for example on a non-2xx HTTP status, is routed to
                        // onFailure with an HttpException, so both error paths end in
                        // serviceError.
                        if (body == null) {
                            onFailure(call, new HttpException(response));
                            return;
                        }
                        Gson gson = new GsonBuilder().create();
                        try {
                            int code = body.getInt("code");
                            // 200 means a newer version exists and data carries its url and notes.
                            // 202 means the installed version is current. Any other code goes to
                            // the shared failure handler.
                            if (code == 200) {
                                //更新apk
                                ApkUpdateBean apkUpdateBean = gson.fromJson(((JSONObject) body.get("data")).toString(),
                                        ApkUpdateBean.class);
                                String url = apkUpdateBean.getUrl();
                                //将接口传回来的换行符替换成Java可以识别的换行符
                                String content = apkUpdateBean.getContent().replace("\\n", "\n");
                                // With no url, the reply is dropped and no dialog appears.
                                if (url != null) {
                                    updateVersion(url, content);
                                }
                            } else if (code == 202) {
                                CommonUtils.hintDialog(SettingActivity.this,
                                        getResources().getString(R.string.new_version));
                            } else {
                                CommonUtils.onFailure(SettingActivity.this, code, TAG);
                            }

                        } catch (JSONException e) {
                            // Parse errors are only logged; the request dialog was already
                            // dismissed at the top of onResponse.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<JSONObject> call, Throwable t) {
                        RequestDialog.dismiss(SettingActivity.this);
                        CommonUtils.serviceError(SettingActivity.this, t);
                    }
                });
    }

    /**
     * 检测到新版本，询问是否需要更新
     *
     * @param url     下载地址
     * @param content 更新日志
     */
    private void updateVersion(final String url, String content) {
        // Stored before the dialog is built so that the permission callback can still reach it.
        apkUrl = url;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.version_update));
        builder.setMessage(content);
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(getResources().getString(R.string.update_now), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Without write permission the download is deferred: the request uses code 5, and
                // the service is then started from onRequestPermissionsResult instead.
                if (ContextCompat.checkSelfPermission(SettingActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(SettingActivity.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 5); //请求权限
                } else {
                    Intent intent = new Intent(SettingActivity.this, DownloadService.class);
                    intent.putExtra("apkUrl", apkUrl);
                    startService(intent);//启动服务
                }
                // Dismissed in both branches; the system permission prompt, if any, takes over
                // from here.
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // requestCode即所声明的权限获取码，在requestPermissions时传入
        switch (requestCode) {
            case 5:
                // Only the first result is checked because exactly one permission was requested.
                // An empty array, which Android delivers when the request is interrupted, is
                // treated as a refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(this, DownloadService.class);
                    intent.putExtra("apkUrl", apkUrl);
                    startService(intent);//启动服务
                    Log.i(TAG, "onRequestPermissionsResult: 请求sd卡的写权限OK");
                } else { //请求失败
                    // A refusal only shows a hint, and no download starts until the user taps
                    // update again.
                    CommonUtils.hintDialog(this, getString(R.string.refuse_hint));
                }
                break;
        }
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_settings;
    }

}
