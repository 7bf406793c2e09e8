/*
 * Holds one image path of a report entry, read only through getPath.
 */
package com.zenraren.aperider.features.personal.bean;

import java.io.Serializable;

/**
 * 举报的图片
 */
public class ImageBean implements Serializable {
    private String path;

    public String getPath() {
        return path;
    }
}
