/*
 * Callbacks for a slip from one point to another, or a tap.
 */
package com.pelrofen.view;

public interface TouchListener {

	void onSlip(int startX, int startY, int endX, int endY);

	void onTap(int x, int y);
}
