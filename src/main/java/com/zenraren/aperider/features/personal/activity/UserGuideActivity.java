/*
 * Lists user guide topics from a string array resource and sends each tap either to a dedicated
 * submit screen or to UserGuideWebActivity with a numeric type. The title bar's right button, made
 * visible in initView, opens MyReportActivity.
 */
package com.zenraren.aperider.features.personal.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zenraren.aperider.R;
import com.zenraren.aperider.features.BaseActivity;
import com.zenraren.aperider.features.personal.adapter.UserGuideAdapter;

public class UserGuideActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private ListView listview;
    private String[] title;

    @Override
    protected void init() {
        // initView builds the adapter from title, so title must already be loaded by then.
        title = getResources().getStringArray(R.array.user_guide_item);
    }

    @Override
    protected void initView() {
        baseTitleText.setText(getString(R.string.user_guide_title));
        baseRightLayout.setVisibility(View.VISIBLE);
        baseRightImg.setImageResource(R.drawable.report_img);
        listview = (ListView) findViewById(R.id.user_guide_list);
        listview.setOnItemClickListener(this);
        listview.setAdapter(new UserGuideAdapter(this, title));
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Only the right title button is handled here; every other click is left to the base
        // class.
        switch (v.getId()) {
            case R.id.title_right_layout:
                startActivity(new Intent(this, MyReportActivity.class));
                break;
        }
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_user_guide;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position is the index in the user_guide_item array. Positions 2, 3 and 5 open the
        // web screen with types 5, 2 and 3, and any position past 6 does nothing.
        switch (position) {
            case 0:
                startActivity(new Intent(this, UserGuideSubmitOneActivity.class));
                break;
            case 1:
                startActivity(new Intent(this, UserGuideSubmitTwoActivity.class));
                break;
            case 2:
                startWebActivity(5);
                break;
            case 3:
                startWebActivity(2);
                break;
            case 4:
                startActivity(new Intent(this, UserGuideSubmitThreeActivity.class));
                break;
            case 5:
                startWebActivity(3);
                break;
            case 6:
                startActivity(new Intent(this, UserGuideSubmitFourActivity.class));
                break;
        }
    }

    /**
     * Only the type extra distinguishes one web guide page from another.
     */
    private void startWebActivity(int i) {
        Intent intent = new Intent(this, UserGuideWebActivity.class);
        intent.putExtra("type", i);
        startActivity(intent);
    }
}
