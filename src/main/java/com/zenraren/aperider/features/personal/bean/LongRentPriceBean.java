/*
 * One price row of id, price and unit type, all strings; getUnit_type keeps the underscore of the
 * field name.
 */
package com.zenraren.aperider.features.personal.bean;

/**
 * 价格表 (30007)
 */
public class LongRentPriceBean {
    private String id;
    private String price;
    private String unit_type;

    public String getId() {
        return id;
    }

    public String getPrice() {
        return price;
    }

    public String getUnit_type() {
        return unit_type;
    }
}
