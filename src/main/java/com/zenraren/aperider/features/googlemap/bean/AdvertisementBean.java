/*
 * An ad item with an id, a title and an image path nested in ImageVo; the class exposes only
 * getters.
 */
package com.zenraren.aperider.features.googlemap.bean;

/**
 * 首页广告（30006 的 newsVo）
 */
public class AdvertisementBean {
    private String id;
    private String title;
    private ImageVo imageVo;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public ImageVo getImageVo() {
        return imageVo;
    }

    public static class ImageVo {
        private String path;

        public String getPath() {
            return path;
        }
    }

    @Override
    public String toString() {
        // imageVo may be null, so its path is printed as null instead of throwing.
        return "AdvertisementBean{id=" + id + ",title=" + title + ",path=" + (imageVo == null ? null : imageVo.path) + "}";
    }
}
