/*
 * Shows one repair report passed in through the launching Intent: bike number and date, a progress
 * image with stage labels highlighted by status, the first attached photo, the free-text content,
 * the review note, and nine fault checkboxes ticked from a comma-separated type list. init stores
 * the ReportBean, and initView binds every view, collects the checkboxes in order and then calls
 * initData, which fills them in. initData therefore needs reportBean to be set already. The
 * optional sections (photo, content, review result, fault grid) are made visible only when their
 * data is present; otherwise the layout defaults stay as they are.
 */
package com.zenraren.aperider.features.personal.activity;

import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zenraren.aperider.R;
import com.zenraren.aperider.features.BaseActivity;
import com.zenraren.aperider.features.personal.bean.ImageBean;
import com.zenraren.aperider.features.personal.bean.ReportBean;
import com.zenraren.aperider.utils.CommonUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * @Description:报修详情界面
 */
public class ReportDetailActivity extends BaseActivity {
    private static final String TAG = "ReportDetailActivity";
    /**
     * Stage labels of the progress bar; setAuditProgress recolours them, and for status "3" it
     * also changes the text of approvedText.
     */
    private TextView number, time, pendingReviewText, underReviewText, approvedText, completeText, resultText;
    private TextView contentText;
    private LinearLayout auditResultLayout, malfunctionSelectLayout;
    private ImageView malfunctionImg;
    private ImageView progressImg;
    private CheckBox one, two, three, four, five, six, seven, eight, nine;
    /**
     * Index i holds the box for fault type i + 1, and setSelect relies on that position-to-type
     * mapping.
     */
    private List<CheckBox> checkBoxList = new ArrayList<>();
    /**
     * Filled from the "reportBean" extra in init; initData reads it directly, so it must be
     * non-null by the time initView runs.
     */
    private ReportBean reportBean = null;

    @Override
    protected void init() {
        reportBean = (ReportBean) getIntent().getSerializableExtra("reportBean");
    }

    @Override
    protected void initView() {
        baseTitleText.setText(getString(R.string.report_detail));
        number = (TextView) findViewById(R.id.report_detail_number);
        time = (TextView) findViewById(R.id.report_detail_time);
        progressImg = (ImageView) findViewById(R.id.audit_progress_image);
        pendingReviewText = (TextView) findViewById(R.id.pending_review_text);
        underReviewText = (TextView) findViewById(R.id.under_review_text);
        approvedText = (TextView) findViewById(R.id.approved_text);
        completeText = (TextView) findViewById(R.id.complete_text);
        malfunctionImg = (ImageView) findViewById(R.id.malfunction_image);
        contentText = (TextView) findViewById(R.id.report_detail_content_text);
        auditResultLayout = (LinearLayout) findViewById(R.id.audit_result_layout);
        resultText = (TextView) findViewById(R.id.audit_result_text);
        malfunctionSelectLayout = (LinearLayout) findViewById(R.id.malfunction_select_layout);
        one = (CheckBox) findViewById(R.id.checkbox_one);
        two = (CheckBox) findViewById(R.id.checkbox_two);
        three = (CheckBox) findViewById(R.id.checkbox_three);
        four = (CheckBox) findViewById(R.id.checkbox_four);
        five = (CheckBox) findViewById(R.id.checkbox_five);
        six = (CheckBox) findViewById(R.id.checkbox_six);
        seven = (CheckBox) findViewById(R.id.checkbox_seven);
        eight = (CheckBox) findViewById(R.id.checkbox_eight);
        nine = (CheckBox) findViewById(R.id.checkbox_nine);
        // Keep this order: a box's position in the list decides which fault type number it stands
        // for.
        checkBoxList.add(one);
        checkBoxList.add(two);
        checkBoxList.add(three);
        checkBoxList.add(four);
        checkBoxList.add(five);
        checkBoxList.add(six);
        checkBoxList.add(seven);
        checkBoxList.add(eight);
        checkBoxList.add(nine);

        // Runs last, after every view above is bound, because it writes into those views.
        initData();

    }

    private void initData() {
        number.setText(getString(R.string.report_bike_number_text) + getString(R.string.blank) + reportBean.getBnumber());
        // The returned stamp is passed to Long.parseLong and then to Date(long) as epoch
        // milliseconds, so it must be a plain numeric string or NumberFormatException is thrown.
        String stamp = CommonUtils.dateToStamp(reportBean.getDate());
        // Month-day-year with two-digit month and day, formatted in the device's default locale
        // and time zone.
        SimpleDateFormat format = new SimpleDateFormat("MM-dd-yyyy");
        String timeStr = format.format(new Date(Long.parseLong(stamp)));
        time.setText(getString(R.string.report_time_text) + getString(R.string.blank) + timeStr);

        //设置审核进度
        setAuditProgress(reportBean.getStatus());

        //显示图片，目前只显示一张图
        if (reportBean.getListImage() != null && reportBean.getListImage().size() > 0) {
            List<ImageBean> pathImage = reportBean.getListImage();
            if (pathImage.size() > 0) {
                malfunctionImg.setVisibility(View.VISIBLE);
                // Only the first ImageBean is loaded, even when the list holds several.
                ImageBean imageBean = pathImage.get(0);

                // Bound to the application context rather than the activity, and
                // DiskCacheStrategy.ALL keeps the fetched image in Glide's disk cache.
                Glide.with(getApplicationContext())
                        .load(imageBean.getPath())
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(malfunctionImg);
            }
        }

        //若填写了故障，则显示内容
        if (!TextUtils.isEmpty(reportBean.getContent())) {
            contentText.setVisibility(View.VISIBLE);
            contentText.setText(reportBean.getContent());
        }

        //有审核备注时显示审核结果
        if (!TextUtils.isEmpty(reportBean.getReview_note())) {
            auditResultLayout.setVisibility(View.VISIBLE);
            resultText.setText(reportBean.getReview_note());
        }

        //显示故障类型
        String errorType = reportBean.getError_type();
        if (!TextUtils.isEmpty(errorType)) {
            malfunctionSelectLayout.setVisibility(View.VISIBLE);
            // Longer values are treated as a list: "2,5" splits into {"2","5"} and ticks boxes two
            // and five, while a single character such as "3" ticks box three. Each item must be a
            // bare integer, because "2, 5" makes parseInt throw on " 5".
            if (errorType.length() > 1) {
                String[] types = errorType.split(",");

                for (int i = 0; i < types.length; i++) {
                    int type = Integer.parseInt(types[i]);
                    setSelect(type);
                }

            } else {
                int type = Integer.parseInt(errorType);
                setSelect(type);
            }

        }
    }

    /**
     * Linear scan for the box whose position i + 1 equals type. Values outside 1..9, such as 0 or
     * 10, tick nothing, and boxes are only ever set to checked here, never cleared.
     */
    private void setSelect(int type) {
        for (int i = 0; i < checkBoxList.size(); i++) {
            if (type == (i + 1)) {
                checkBoxList.get(i).setChecked(true);
            }
        }
    }

    //设置报修审核进度条
    private void setAuditProgress(String status) {
        // equals is called on the literal, so a null status simply matches nothing. "0" highlights
        // the first label, "1" the first two and "2" all four. Any other value leaves the image
        // and colours untouched.
        if ("0".equals(status)) {
            progressImg.setImageResource(R.drawable.audit_1);
            pendingReviewText.setTextColor(ContextCompat.getColor(this,R.color.report_detail_color));
        } else if ("1".equals(status)) {
            progressImg.setImageResource(R.drawable.audit_2);
            pendingReviewText.setTextColor(ContextCompat.getColor(this,R.color.report_detail_color));
            underReviewText.setTextColor(ContextCompat.getColor(this,R.color.report_detail_color));
        } else if ("2".equals(status)) {
            progressImg.setImageResource(R.drawable.audit_3);
            pendingReviewText.setTextColor(ContextCompat.getColor(this,R.color.report_detail_color));
            underReviewText.setTextColor(ContextCompat.getColor(this,R.color.report_detail_color));
            approvedText.setTextColor(ContextCompat.getColor(this,R.color.report_detail_color));
            completeText.setTextColor(ContextCompat.getColor(this,R.color.report_detail_color));
        } else if ("3".equals(status)) {
            // "3" stops after the second stage: it shows image audit_4, and the third label's text
            // becomes not_approved in the second colour, while the completion label keeps its
            // default.
            progressImg.setImageResource(R.drawable.audit_4);
            pendingReviewText.setTextColor(ContextCompat.getColor(this,R.color.report_detail_color));
            underReviewText.setTextColor(ContextCompat.getColor(this,R.color.report_detail_color));
            approvedText.setText(R.string.not_approved);
            approvedText.setTextColor(ContextCompat.getColor(this,R.color.report_detail_color_two));
        } else if ("4".equals(status)) {
            // "4" renders exactly like "2": same image and all four labels highlighted.
            progressImg.setImageResource(R.drawable.audit_3);
            pendingReviewText.setTextColor(ContextCompat.getColor(this,R.color.report_detail_color));
            underReviewText.setTextColor(ContextCompat.getColor(this,R.color.report_detail_color));
            approvedText.setTextColor(ContextCompat.getColor(this,R.color.report_detail_color));
            completeText.setTextColor(ContextCompat.getColor(this,R.color.report_detail_color));
        }
    }

    @Override
    public void onClick(View v) {
        // Only forwards to BaseActivity; no view on this screen has its own click handling here.
        super.onClick(v);
    }

    @Override
    protected int getContentViewId() {
        // findViewById in initView expects every id it looks up to exist in this layout.
        return R.layout.report_detail_activity;
    }
}
