/*
 * Holds the id, name, price and description strings of one product entry, set one at a time as the
 * list is parsed.
 */
package com.pelrofen.payment;

/**
 * One product of the purchase server's product list (Util.parseProductXml).
 */
public class Product {

	private String mId;
	private String mName;
	private String mPrice;
	private String mDescript;

	public void setId(String id) {
		mId = id;
	}

	public void setName(String name) {
		mName = name;
	}

	public void setPrice(String price) {
		mPrice = price;
	}

	public void setDescript(String descript) {
		mDescript = descript;
	}
}
