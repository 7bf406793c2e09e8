/*
 * A region entry. id and name are read-only, while select and index have setters so a list can
 * mark the chosen item and its position. Serializable for use in Intent extras.
 */
package com.zenraren.aperider.features.login.Bean;

import java.io.Serializable;

/**
 * 注册大区 (50005)
 */
public class RegionBean implements Serializable {
    private String id;
    private String name;
    private boolean select;
    private int index;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
