/*
 * Holds one bike order record: two date strings and the bike's value object, each with a plain
 * getter and setter, and a toString that prints all three. Extends BaseBean.
 */
package com.zenraren.aperider.features.googlemap.bean;

import com.zenraren.aperider.features.googlemap.BaseBean;

public class OrderBikeState extends BaseBean{

	private String date;
	private String out_date;
	private BikeVo bikeVo;

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getOut_date() {
		return out_date;
	}

	public void setOut_date(String out_date) {
		this.out_date = out_date;
	}

	public BikeVo getBikeVo() {
		return bikeVo;
	}

	public void setBikeVo(BikeVo bikeVo) {
		this.bikeVo = bikeVo;
	}

	@Override
	public String toString() {
		return "OrderBikeState{" +
				"date=" + date +
				"out_date=" + out_date +
				",bikeVo=" + bikeVo +
				"}";
	}
}
