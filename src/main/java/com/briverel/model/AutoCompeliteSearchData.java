/*
 * Holds one autocomplete entry, a place name and its district, both fixed at construction;
 * toString yields just the name.
 */
package com.briverel.model;

/**
 * 地点输入自动补全的一项：地点名和所在区。
 */
public class AutoCompeliteSearchData {
	private String name;
	private String district;

	public AutoCompeliteSearchData(String name, String district) {
		this.name = name;
		this.district = district;
	}

	public String getName() {
		return name;
	}

	public String getDistrict() {
		return district;
	}

	/** 选中一项时输入框里填的字 */
	@Override
	public String toString() {
		return name;
	}
}
