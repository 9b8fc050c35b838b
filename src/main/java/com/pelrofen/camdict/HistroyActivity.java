/*
 * Shows two lists of looked-up words in one screen, the vocabulary book and the query history,
 * each read from its own content provider, newest first, and lets the user open, share or delete
 * entries. The two top tabs swap the list by calling fillData_shengci or fillData_history, each of
 * which builds a new MultiChoiceAdapter. The static is_shengci_shown flag records which list is
 * showing and picks the URI for deletes, views and shares. A delete-mode button switches the
 * adapter between normal and select mode and shows a bottom bar for select all, unselect, delete
 * and cancel. Deletions go through confirmation dialogs that run the provider delete.
 */
package com.pelrofen.camdict;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrofen.log.UserBehaviorLogger;
import com.pelrofen.util.AppUtil;

import java.util.List;

public class HistroyActivity extends ListActivity implements View.OnClickListener {

	/**
	 * Provider URI for the vocabulary book; every query and delete on that list goes through it.
	 */
	public static final Uri CONTENT_URI = Uri
			.parse("content://com.pelrofen.camdict.DcitHistroyProvider/camdict");
	/**
	 * Provider URI for the query history list; used whenever is_shengci_shown is false.
	 */
	public static final Uri CONTENT_URI_HISTORY = Uri
			.parse("content://com.pelrofen.camdict.DictQueryHistoryProvider/camdict_history");

	private static final String AUTHORITY = "com.pelrofen.camdict.DcitHistroyProvider";
	private static final String AUTHORITY_HISTORY = "com.pelrofen.camdict.DictQueryHistoryProvider";
	private static final String DATABASE_TABLE = "camdict";
	private static final String DATABASE_TABLE_HISTORY = "camdict_history";
	private Cursor mCamdictCursor;
	private Cursor mCamdictHistoryCursor;
	/**
	 * Static, so the value is shared by every instance of this activity; onCreate resets it to
	 * false before reading the intent extra.
	 */
	private static boolean is_shengci_shown = false;
	private static final int ACTIVITY_CREATE = 0;
	private static final int DELETE_ID = 2;
	private static final int SHARE_ID = 3;
	private static final int VIEW_ID = 4;
	public static final int menuDelete_ID = 1;

	private static final int DIAG_CONFIRM_DELETE = 101;
	private static final int DIAG_CONFIRM_DELETE_MULTIPLE = 102;

	/**
	 * Extra key sent to DictViewActivity, paired with VALUE_FROM_HISTORY or VALUE_FROM_VOCA, so
	 * the viewer knows which list the word came from.
	 */
	public static final String KEY_IS_FROM_HISTORY = "history";
	public static final int VALUE_FROM_HISTORY = 0;
	public static final int VALUE_FROM_VOCA = 1;

	private TextView mTitleBarTextView;
	private LinearLayout mTopBarLeft, mTopBarRight;
	private LinearLayout mTopBar;
	/**
	 * Selection for a single-row delete, set by the context menu's delete item and read later by
	 * the DIAG_CONFIRM_DELETE dialog's OK handler.
	 */
	private String where;
	/**
	 * Replaced each time a list is filled, so it always belongs to the list now showing; every
	 * click and dialog handler reads it.
	 */
	MultiChoiceAdapter adapter;
	Button deleteBtn;
	CheckBox cb;
	ImageButton btnDeleteMode;
	View mBottomBar;


	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history_list);
		((CamDictApplication)getApplication()).adCheckGoogle(
				findViewById(R.id.adGoogleView));
		// The list to show comes from the "is_shengci_shown" intent extra and defaults to the
		// history list when there is no extra.
		is_shengci_shown = false;
		if (getIntent() != null && getIntent().getExtras() != null) {
			is_shengci_shown = getIntent().getExtras().getBoolean(
					"is_shengci_shown", false);
		}

		// Long-pressing a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(getListView());
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		deleteBtn = (Button) findViewById(R.id.btn_delete);
		deleteBtn.setOnClickListener(this);
		findViewById(R.id.btn_select_all).setOnClickListener(this);
		findViewById(R.id.btn_unselect).setOnClickListener(this);
		btnDeleteMode = (ImageButton) findViewById(R.id.btn_deleteMode);
		btnDeleteMode.setOnClickListener(this);
		mBottomBar = findViewById(R.id.bottom_action_bar);

		mTopBar = (LinearLayout) findViewById(R.id.linearLayout_tab);
		mTopBarLeft = (LinearLayout) findViewById(R.id.linearLayoutLeft);
		mTopBarRight = (LinearLayout) findViewById(R.id.linearLayoutRight);
		mTitleBarTextView = (TextView) findViewById(R.id.textView_title);

		mTopBarLeft.setOnClickListener(this);
		mTopBarRight.setOnClickListener(this);

		// Fills the chosen list and highlights its tab; the left tab is the vocabulary book and
		// the right tab is the history.
		if (is_shengci_shown) {
			fillData_shengci();
			mTopBarLeft
					.setBackgroundResource(R.drawable.dict_history_segment_shengciben_hl);
			mTopBarRight
					.setBackgroundResource(R.drawable.dict_history_segment_history);
			mTitleBarTextView.setText(getResources().getString(
					R.string.a_history_title_shengci));
		} else {
			fillData_history();
			mTopBarLeft
					.setBackgroundResource(R.drawable.dict_history_segment_shengciben);
			mTopBarRight
					.setBackgroundResource(R.drawable.dict_history_segment_history_hl);
			mTitleBarTextView.setText(getResources().getString(
					R.string.a_history_title_history));

		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_select_all:
			UserBehaviorLogger.print(UserBehaviorLogger.EVENT_HISTORY_DELETE_SELECTALL);
			adapter.selectAll();
			// The delete button is enabled only while at least one row is checked, so an empty
			// select-all leaves it disabled.
			if (adapter.isSomeSelected()) {
				deleteBtn.setEnabled(true);
			} else {
				deleteBtn.setEnabled(false);
			}
			break;
		case R.id.btn_unselect:
			UserBehaviorLogger.print(UserBehaviorLogger.EVENT_HISTORY_DELETE_UN_SELECTALL);
			adapter.unSelect();
			if (adapter.isSomeSelected()) {
				deleteBtn.setEnabled(true);
			} else {
				deleteBtn.setEnabled(false);
			}
			break;
		case R.id.btn_delete:
			UserBehaviorLogger.print(UserBehaviorLogger.EVENT_HISTORY_DELETE_DELETE);
			// Asks for confirmation; the actual deletion of the checked rows runs in that dialog's
			// OK handler.
			showDialog(DIAG_CONFIRM_DELETE_MULTIPLE);
			break;
		case R.id.btn_cancel:
			UserBehaviorLogger.print(UserBehaviorLogger.EVENT_HISTORY_DELETE_BACK);
			// Cancel only leaves select mode; nothing is deleted and nothing is unchecked here.
			if(adapter.mMode == MultiChoiceCursorAdapter.MODE_SELECT){
				adapter.setMode(MultiChoiceCursorAdapter.MODE_NORMAL);
				mBottomBar.setVisibility(View.GONE);
			}
			break;
		case R.id.linearLayoutLeft:
			UserBehaviorLogger.print(UserBehaviorLogger.EVENT_HISTORY_TAB_VACABLARY);
			// Switching tabs always hides the bottom bar and disables delete, but the list is
			// refilled only when the other tab was showing, so tapping the current tab does not
			// query again.
			mBottomBar.setVisibility(View.GONE);
			deleteBtn.setEnabled(false);
			if (!is_shengci_shown) {
				fillData_shengci();
				mTopBarLeft
						.setBackgroundResource(R.drawable.dict_history_segment_shengciben_hl);
				mTopBarRight
						.setBackgroundResource(R.drawable.dict_history_segment_history);
				is_shengci_shown = true;
				mTitleBarTextView.setText(getResources().getString(
						R.string.a_history_title_shengci));
			}
			break;
		case R.id.linearLayoutRight:
			UserBehaviorLogger.print(UserBehaviorLogger.EVENT_HISTORY_TAB_HISTORY);
			mBottomBar.setVisibility(View.GONE);
			deleteBtn.setEnabled(false);
			// Mirror of the left tab: refills only when the vocabulary book was showing.
			if (is_shengci_shown) {
				fillData_history();
				mTopBarLeft
						.setBackgroundResource(R.drawable.dict_history_segment_shengciben);
				mTopBarRight
						.setBackgroundResource(R.drawable.dict_history_segment_history_hl);
				is_shengci_shown = false;
				mTitleBarTextView.setText(getResources().getString(
						R.string.a_history_title_history));
			}
			break;
			case R.id.btn_deleteMode:
				// toggle between viewing and multiple selection
				if (adapter.getMode() == MultiChoiceCursorAdapter.MODE_NORMAL) {
					changeMode(true);
				} else {
					changeMode(false);
				}
		}
		// Runs after every click so the list redraws in the new mode or with the new selection.
		onContentChanged();
	}
	
	/**
	 * Shows the bottom bar and sets select mode when enter is true, and hides it and sets normal
	 * mode when false. In both cases delete starts disabled until a row is checked.
	 */
	void changeMode(boolean enter){
		if (enter) {
			adapter.setMode(MultiChoiceCursorAdapter.MODE_SELECT);
			mBottomBar.setVisibility(View.VISIBLE);
		} else {
			adapter.setMode(MultiChoiceCursorAdapter.MODE_NORMAL);
			mBottomBar.setVisibility(View.GONE);
		}
		deleteBtn.setEnabled(false);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0, DELETE_ID, 0, R.string.delete);
		menu.add(0, SHARE_ID, 0, R.string.share);
		menu.add(0, VIEW_ID, 0, R.string.view);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Column 1 of the projection in both fill methods is "word", so the menu header shows the
		// pressed row's word.
		Cursor c = (Cursor) adapter.getItem(info.position);
		if (c != null) {
			menu.setHeaderTitle(c.getString(1));
		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialogs made here are kept by the activity under their id, so later showDialog calls
		// with the same id reuse them.
		switch (id) {
		case DIAG_CONFIRM_DELETE:
			return new AlertDialog.Builder(HistroyActivity.this)
					.setTitle(R.string.a_dictinfo_confirm_deltete_title)
					.setMessage(R.string.history_delete_msg)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									UserBehaviorLogger
											.print(UserBehaviorLogger.EVENT_HISTORY_LONGPRESS_DELETE_CONFIRM);
									deleteBtn
											.setEnabled(false);

									// Deletes the row named by the where field. Refilling builds a
									// new adapter, so the old mode is saved and set again so the
									// user stays in select mode if they were in it.
									if (is_shengci_shown) {
										getContentResolver().delete(CONTENT_URI,
												where, null);
										int mode = adapter.getMode();
										fillData_shengci();
										adapter.setMode(mode);
									} else {
										getContentResolver().delete(
												CONTENT_URI_HISTORY, where, null);
										int mode = adapter.getMode();
										fillData_history();
										adapter.setMode(mode);
									}
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									UserBehaviorLogger
											.print(UserBehaviorLogger.EVENT_HISTORY_LONGPRESS_DELETE_CANCEL);
									dialog.dismiss();
								}
							}).create();
			
		case DIAG_CONFIRM_DELETE_MULTIPLE:
			return new AlertDialog.Builder(HistroyActivity.this)
			.setTitle(R.string.a_dictinfo_confirm_deltete_title)
			.setMessage(R.string.history_delete_msg)
			.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							UserBehaviorLogger
									.print(UserBehaviorLogger.EVENT_HISTORY_LONGPRESS_DELETE_CONFIRM);
							// Runs only when rows are checked; each selected _id is deleted from
							// the provider of the list now showing, one delete call per row.
							if (adapter.checkSelected()) {
								showDialog(DIAG_CONFIRM_DELETE_MULTIPLE);
								List<Long> toDelete = adapter
										.getSelected();
								// Row count taken before deleting; if every row was selected, for
								// example 5 of 5, the list will be empty, so select mode and the
								// bottom bar are left. With 3 of 5 the user stays in select mode.
								int itemNums = adapter.getCount();
								for (Long id : toDelete) {
									String selection = "_id ="+id;
									if (is_shengci_shown) {
										getContentResolver().delete(CONTENT_URI,
												selection, null);
									} else {
                getContentResolver().delete(CONTENT_URI_HISTORY,
                    selection, null);
									}
								}
								if (toDelete.size() == itemNums) {
									adapter.setMode(MultiChoiceCursorAdapter.MODE_NORMAL);
									mBottomBar.setVisibility(View.GONE);
								}
								// Clears the selection after deleting so ids that are gone cannot
								// stay selected.
								adapter.unSelect();
							}
							deleteBtn.setEnabled(false);
						}
					})
			.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							UserBehaviorLogger
									.print(UserBehaviorLogger.EVENT_HISTORY_LONGPRESS_DELETE_CANCEL);
							dialog.dismiss();
						}
					}).create();
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		Intent shareIntent;
		Intent i;

		switch (item.getItemId()) {

		case DELETE_ID:
			where = "_id=" + info.id;
			showDialog(DIAG_CONFIRM_DELETE);
			UserBehaviorLogger.print(UserBehaviorLogger.EVENT_HISTORY_LONGPRESS_DELETE);
			break;

		case SHARE_ID:
			UserBehaviorLogger
					.print(UserBehaviorLogger.EVENT_HISTORY_LONGPRESS_SHARE);
			// Shares plain text as "word:translate", built from the word and translation first
			// stored as extras on the same intent.
			shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			Cursor c;
			if (is_shengci_shown) {
				c = mCamdictCursor;
				shareIntent.putExtra("word", c.getString(c
						.getColumnIndexOrThrow("word")));
				shareIntent.putExtra("translate", c.getString(c
						.getColumnIndexOrThrow("translate")));
				shareIntent
						.putExtra(
								android.content.Intent.EXTRA_TEXT,
								shareIntent.getExtras().getString("word")
										+ ":"
										+ shareIntent.getExtras().getString(
												"translate"));
			} else {
				c = mCamdictHistoryCursor;
				shareIntent.putExtra("word", c.getString(c
						.getColumnIndexOrThrow("word")));
				shareIntent.putExtra("translate", c.getString(c
						.getColumnIndexOrThrow("translate")));
				shareIntent
						.putExtra(
								android.content.Intent.EXTRA_TEXT,
								shareIntent.getExtras().getString("word")
										+ ":"
										+ shareIntent.getExtras().getString(
												"translate"));

			}
			// Without a MIME type the ACTION_SEND intent would not resolve to share targets.
			shareIntent.setType("text/plain");
			startActivity(shareIntent);
			break;

		case VIEW_ID:
			UserBehaviorLogger
					.print(UserBehaviorLogger.EVENT_HISTORY_LONGPRESS_VIEW);
			// Opens the viewer with the word, translation, both language columns and the
			// source-list flag, the same extras a normal tap sends.
			i = new Intent(this, DictViewActivity.class);
			i.setAction(Intent.ACTION_VIEW);
			Cursor cursor;
			if (is_shengci_shown) {
				cursor = mCamdictCursor;
			} else {
				cursor = mCamdictHistoryCursor;
			}
			String langFrom = cursor.getString(cursor
					.getColumnIndexOrThrow("translate_from"));
			String langTo = cursor.getString(cursor
					.getColumnIndexOrThrow("translate_to"));
			i.putExtra("word", cursor.getString(cursor
					.getColumnIndexOrThrow("word")));
			i.putExtra(
					"translate",
					cursor.getString(cursor
							.getColumnIndexOrThrow("translate")));

			if (is_shengci_shown) {
				i.putExtra(KEY_IS_FROM_HISTORY, VALUE_FROM_VOCA);
			} else {
				i.putExtra(KEY_IS_FROM_HISTORY, VALUE_FROM_HISTORY);
			}
			i.putExtra(
					"translate_from",
					langFrom);
			i.putExtra(
					"translate_to",
					langTo);

			startActivity(i);
			break;

		default:
			break;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result=false;
		// In select mode, back leaves select mode instead of reaching the superclass, so the
		// activity is not closed; every other key and back in normal mode go to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(adapter.mMode == MultiChoiceCursorAdapter.MODE_SELECT){
				adapter.setMode(MultiChoiceCursorAdapter.MODE_NORMAL);
				mBottomBar.setVisibility(View.GONE);
			}else{
				result = super.onKeyDown(keyCode, event);
			}
		}else{
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	private void fillData_shengci() {
		// Both fill methods use the same projection, so the "_id" column the cursor adapter needs
		// and the columns read on view and share are always present.
		String[] PROJECTION = new String[] { "_id",
				"word", "translate",
				"date_added",
				"translate_from", "translate_to" };
		// Sorted by date_added descending so the newest entries come first.
		mCamdictCursor = getContentResolver().query(CONTENT_URI, PROJECTION,
				null, null, "date_added DESC");
		// Lets the activity manage the cursor's lifecycle, so it is not closed by hand here.
		startManagingCursor(mCamdictCursor);

		// Maps word, translate and date_added to the three row text views; a new adapter replaces
		// the previous list's adapter.
		adapter = new MultiChoiceAdapter(this, R.layout.camdict_row,
				mCamdictCursor, new String[] { "word",
						"translate",
						"date_added" }, new int[] { R.id.word,
						R.id.translate, R.id.date });
		setListAdapter(adapter);
	}

	private void fillData_history() {
		String[] PROJECTION = new String[] { "_id",
				"word", "translate",
				"date_added",
			"translate_from", "translate_to" };
		// Same query as the vocabulary list but against the history provider; keeps its own cursor
		// so the two lists never share one.
		mCamdictHistoryCursor = getContentResolver().query(CONTENT_URI_HISTORY,
				PROJECTION, null, null, "date_added DESC");
		startManagingCursor(mCamdictHistoryCursor);
		adapter = new MultiChoiceAdapter(this, R.layout.camdict_row,
				mCamdictHistoryCursor, new String[] { "word",
						"translate",
						"date_added" }, new int[] { R.id.word,
						R.id.translate, R.id.date });
		setListAdapter(adapter);
	}


	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		AppUtil.LOGE("itemHeight", Integer.toString(v.getHeight()));
		// In normal mode a tap opens the entry; in select mode it toggles the row's check.
		if (adapter.mMode == MultiChoiceCursorAdapter.MODE_NORMAL) {
			UserBehaviorLogger.print(UserBehaviorLogger.EVENT_HISTORY_VIEW);
			Intent i = new Intent(this, DictViewActivity.class);
			i.setAction(Intent.ACTION_VIEW);
			Cursor c;
			if (is_shengci_shown) {
				c = mCamdictCursor;
			} else {
				c = mCamdictHistoryCursor;
			}

			// The cursor is moved to the tapped row first; otherwise the columns below would come
			// from whatever row it last stood on.
			c.moveToPosition(position);
			String langFrom = c.getString(c
					.getColumnIndexOrThrow("translate_from"));
			String langTo = c.getString(c
					.getColumnIndexOrThrow("translate_to"));

			i.putExtra("word", c.getString(c
					.getColumnIndexOrThrow("word")));
			i.putExtra(
					"translate",
					c.getString(c
							.getColumnIndexOrThrow("translate")));
			i.putExtra(
					"translate_from",
					langFrom);
			i.putExtra(
					"translate_to",
					langTo);
			if (is_shengci_shown) {
				i.putExtra(KEY_IS_FROM_HISTORY, VALUE_FROM_VOCA);
			} else {
				i.putExtra(KEY_IS_FROM_HISTORY, VALUE_FROM_HISTORY);
			}

			startActivity(i);
		} else {
			CheckBox cb = (CheckBox) v.findViewById(R.id.checkbox);
			// The result of selectItem becomes the checkbox's new state, and the delete button is
			// then enabled only while some row is still selected.
			cb.setChecked(adapter.selectItem(position));
			if (adapter.isSomeSelected()) {
				deleteBtn.setEnabled(true);
			} else {
				deleteBtn.setEnabled(false);
			}
		}
	}
	
	/**
	 * Cursor adapter for both lists that also keeps the delete-mode button in step with whether
	 * the list has rows.
	 */
	class MultiChoiceAdapter extends MultiChoiceCursorAdapter {

		public MultiChoiceAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to) {
			super(context, layout, c, from, to);
		}

		@Override
		public int getCount() {
			// hide the delete-mode button when the list is empty
			if (super.getCount() < 1) {
				btnDeleteMode.setVisibility(View.GONE);
			} else {
				btnDeleteMode.setVisibility(View.VISIBLE);
			}
			return super.getCount();
		}
	}
}
