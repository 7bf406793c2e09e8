/*
 * Holds the download URL and the description text of a newer app version; read-only.
 */
package com.zenraren.aperider.features.googlemap.bean;

/**
 * 新版本信息（topVersion）
 */
public class ApkUpdateBean {
    private String url;
    private String content;

    public String getUrl() {
        return url;
    }

    public String getContent() {
        return content;
    }
}
