/*
 * One report record: bike number, date, type, status code and its display text, content, review
 * note, error type and attached images as ImageBean entries. Gson leaves a missing key null, so
 * listImage may be null rather than empty when no images were sent.
 */
package com.zenraren.aperider.features.personal.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 我的举报（30021）的一项
 */
public class ReportBean implements Serializable {
    private String bnumber;
    private String date;
    private String type;
    private String status;
    private String statusStr;
    private List<ImageBean> listImage;
    private String content;
    private String review_note;
    private String error_type;

    public String getBnumber() {
        return bnumber;
    }

    public String getDate() {
        return date;
    }

    public String getType() {
        return type;
    }

    public String getStatus() {
        return status;
    }

    public String getStatusStr() {
        return statusStr;
    }

    public List<ImageBean> getListImage() {
        return listImage;
    }

    public String getContent() {
        return content;
    }

    public String getReview_note() {
        return review_note;
    }

    public String getError_type() {
        return error_type;
    }
}
