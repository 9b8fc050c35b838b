/*
 * Mutable bean for one recommended app, made of plain getters and setters over string fields plus
 * a list of screenshot addresses. The free and paid editions each keep a market address and a web
 * address of their own. The screenshot list starts empty and grows only through addScreenUrl.
 */
package com.pelrofen.appstar;

import java.util.ArrayList;

/****************************************
 * 一个推荐应用的信息：名称、图标、介绍、免费版和付费版的地址、评论和截图
 ****************************************/
public class AppInfo {
	private String name;
	private String iconUrl;
	private String description;
	private String freeMarketUrl;
	private String freeWebUrl;
	private String paidMarketUrl;
	private String paidWebUrl;
	private String review;
	private String screenVersion;
	/**
	 * Created with the object, so getScreenUrlList never returns null, even for an app with no
	 * screenshots.
	 */
	private ArrayList<String> screenUrlList = new ArrayList<String>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getFreeMarketUrl() {
		return freeMarketUrl;
	}

	public void setFreeMarketUrl(String freeMarketUrl) {
		this.freeMarketUrl = freeMarketUrl;
	}

	public String getFreeWebUrl() {
		return freeWebUrl;
	}

	public void setFreeWebUrl(String freeWebUrl) {
		this.freeWebUrl = freeWebUrl;
	}

	public String getPaidMarketUrl() {
		return paidMarketUrl;
	}

	public void setPaidMarketUrl(String paidMarketUrl) {
		this.paidMarketUrl = paidMarketUrl;
	}

	public String getPaidWebUrl() {
		return paidWebUrl;
	}

	public void setPaidWebUrl(String paidWebUrl) {
		this.paidWebUrl = paidWebUrl;
	}

	public String getReview() {
		return review;
	}

	public void setReview(String review) {
		this.review = review;
	}

	public String getScreenVersion() {
		return screenVersion;
	}

	public void setScreenVersion(String screenVersion) {
		this.screenVersion = screenVersion;
	}

	/**
	 * 截图地址列表（网络地址、本地文件路径或资源id）
	 */
	public ArrayList<String> getScreenUrlList() {
		// Returns the live list, not a copy, so a caller that adds to or clears it changes this
		// object.
		return screenUrlList;
	}

	public void addScreenUrl(String url) {
		// Appends in call order with no checks, so duplicate and null entries are kept.
		screenUrlList.add(url);
	}
}
