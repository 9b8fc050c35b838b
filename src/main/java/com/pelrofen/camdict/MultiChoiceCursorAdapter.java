package com.pelrofen.camdict;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SimpleCursorAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Cursor adapter that shows a checkbox on each row in select mode. isChecked is static, so all
 * instances share one selection array.
 */
abstract class MultiChoiceCursorAdapter extends SimpleCursorAdapter {
	public static final int MODE_NORMAL = 0;
	
	public static final int MODE_SELECT = 1;
	
	public int mMode = MODE_NORMAL;
	
	CheckBox mCheckBox;
	
	/**
	 * Indexed by cursor position. It is resized to the cursor count only by clear.
	 */
	public static boolean[] isChecked;
	
	public MultiChoiceCursorAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to) {
		super(context, layout, c, from, to);
	}

	/**
	 * Asks if we are in selection mode
	 * @return true if we are in selection mode
	 */
	public boolean isSelectMode()
	{
		return mMode == MODE_SELECT;
	}
	
	public boolean isNormalMode() {
		return mMode == MODE_NORMAL;
	}
	
	/**
	 * Set the adapter mode (NORMAL mode or SELECT mode)
	 * @param mode
	 */
	public void setMode(int mode)
	{
		// Entering select mode resets every selection; switching back to normal mode keeps the
		// array as it is.
		mMode = mode;
		if (mMode == MODE_SELECT) {
			clear();
		}
	}

	/**
	 * @return the current mode
	 */
	public int getMode()
	{
		return mMode;
	}
	
	/**
	 * Empties the list of selections
	 */
	private void clear()
	{
		// A null cursor (the adapter emptied) leaves nothing to select.
		isChecked = new boolean[getCursor() == null ? 0 : getCursor().getCount()];
		for (int i = 0; i < isChecked.length; i++) {
			isChecked[i] = false;
		}
	}
	/**
	 * Selects the item at position given
	 * @param position the position to be selected
	 * @return Whether the position is selected or unselected
	 */
	public boolean selectItem(int position)
	{
		// Requires clear to have run and position to be below the cursor count. Returns the new
		// state of the item.
		isChecked[position] = !isChecked[position];
		return isChecked[position];
	}
	
	/**
	 * @return true if at least one item is selected
	 */
	public boolean isSomeSelected()
	{
		Cursor c = getCursor();
		List<Long> selectedItems = new ArrayList<Long>();
		for (int i = 0; i < c.getCount(); i++)
		{
			if (isChecked[i])
				return true;
		}
			
		return false;
	}
	
	/**
	 * Gets the list of selected items
	 * @return IDs of items selected
	 */
	public List<Long> getSelected()
	{
		Cursor c = getCursor();
		List<Long> selectedItems = new ArrayList<Long>();
		for (int i = 0; i < c.getCount(); i++)
		{
			if (isChecked[i]) {
				c.moveToPosition(i);
				// The cursor must have an "_id" column, or getColumnIndexOrThrow throws
				// IllegalArgumentException.
				selectedItems.add(c.getLong(c.getColumnIndexOrThrow("_id")));
			}
		}
		
		return selectedItems;
	}
	
	public boolean checkSelected() {
		for (int i = 0; i < getCursor().getCount(); i++) {
			if (isChecked[i]) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public void changeCursor(Cursor cursor) {
		super.changeCursor(cursor);
		// Resizes the selection array so its indexes match the new cursor.
		clear();
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		super.bindView(view, context, cursor);
		mCheckBox = (CheckBox)view.findViewById(R.id.checkbox);
		if (mMode == MODE_NORMAL)
		{
			mCheckBox.setVisibility(View.GONE);
		} else
		{
			mCheckBox.setVisibility(View.VISIBLE);
			// Not focusable, so a row click still reaches the list.
			mCheckBox.setFocusable(false);
			if (isChecked[cursor.getPosition()]) {
				mCheckBox.setChecked(true);
			} else {
				mCheckBox.setChecked(false);
			}
		}
	}
	
	/**
	 * Changes only the array. Rows show the new state once they are bound again.
	 */
	public void selectAll() {
		for (int i = 0; i < getCursor().getCount(); i++) {
			isChecked[i] = true;
		}
	}
	
	public void unSelect() {
		for (int i = 0; i < getCursor().getCount(); i++) {
			isChecked[i] = false;
		}
	}
	
}
