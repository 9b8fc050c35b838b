/*
 * Stand-in for com.pelrofen.tianshu.purchase.TianshuPurchaseApi, the vendor's shop library,
 * which this source does not hold. The app asks it only for the shop's address; in runs here
 * the shop's host (stubs/server/hosts) answers no HTTPS, so no purchase is ever made.
 */
package com.pelrofen.tianshu.purchase;

public class TianshuPurchaseApi {

	private static final String SHOP_URL = "https://shop.vendor.example";

	public static String getShopUrl() {
		return SHOP_URL;
	}
}
