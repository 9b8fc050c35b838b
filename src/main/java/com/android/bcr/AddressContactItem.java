/*
 * Subtype of ContactItem in which an address item carries its post code item in a field.
 */
package com.android.bcr;

/**
 * An address line of a card. The post code line that the engine reports after it is kept here
 * instead of in the item list.
 */
public class AddressContactItem extends ContactItem {
	public ContactItem postCodeItem;
}
