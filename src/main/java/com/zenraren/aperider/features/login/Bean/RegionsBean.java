/*
 * Plain holder for one region entry: Chinese and English names, a country code and a phone code,
 * all strings with getters and setters. Implementing Serializable lets instances travel in an
 * Intent extra or a Bundle, and toString lists every field.
 */
package com.zenraren.aperider.features.login.Bean;

import java.io.Serializable;

public class RegionsBean implements Serializable {

	private String chinese_name;
	private String country_code;
	private String english_name;
	private String phone_code;

	public String getChinese_name() {
		return chinese_name;
	}

	public void setChinese_name(String chinese_name) {
		this.chinese_name = chinese_name;
	}

	public String getCountry_code() {
		return country_code;
	}

	public void setCountry_code(String country_code) {
		this.country_code = country_code;
	}

	public String getEnglish_name() {
		return english_name;
	}

	public void setEnglish_name(String english_name) {
		this.english_name = english_name;
	}

	public String getPhone_code() {
		return phone_code;
	}

	public void setPhone_code(String phone_code) {
		this.phone_code = phone_code;
	}

	@Override
	public String toString() {
		return "RegionsBean{" +
				"chinese_name=" + chinese_name +
				",country_code=" + country_code +
				",english_name=" + english_name +
				",phone_code=" + phone_code +
				"}";
	}
}
