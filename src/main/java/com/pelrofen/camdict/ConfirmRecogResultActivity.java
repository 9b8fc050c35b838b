/*
 * Activity in which the user edits the recognized text over the marked photo before sending it
 * back to the caller. It reads the bitmap and the boxes from CamDictApplication and reads the text
 * from the intent, then hands both to ImageViewTouchConfirm and the EditText. Only the confirm
 * button produces a result.
 */
package com.pelrofen.camdict;

import android.app.Activity;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.pelrofen.util.AppUtil;
import com.pelrofen.view.ImageViewTouchConfirm;
import com.pelrofen.view.RotateBitmap;

/**
 * Shows the photo with the recognized lines marked, beside the recognized text, so the user can
 * correct the text. The bitmap and the line boxes (in bitmap pixels) come from the application
 * object, the text from the intent under TranslateActivity.CONFIRM_TEXT_KEY. Confirming returns
 * RESULT_OK with the edited text under the same key; going back returns RESULT_CANCELED.
 */
public class ConfirmRecogResultActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "ConfirmRecogResultActivity";

	private ImageViewTouchConfirm mImageView;
	private EditText mEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camdict_translate_confirm_result);
		setTitle(R.string.a_translate_title_confirm_result);

		mImageView = (ImageViewTouchConfirm) findViewById(R.id.image);
		mEditText = (EditText) findViewById(R.id.editText1);
		Button confirm = (Button) findViewById(R.id.btn_confirm);
		// The activity is its own listener; onClick tells the buttons apart by id.
		confirm.setOnClickListener(this);

		String text = getIntent().getStringExtra(TranslateActivity.CONFIRM_TEXT_KEY);
		if (text != null) {
			mEditText.setText(text);
			// Puts the cursor after the last character, so typing continues the recognized text.
			mEditText.setSelection(text.length());
		}

		CamDictApplication app = (CamDictApplication) getApplication();
		RectF[] rects = app.getRectArray();
		// The view draws its boxes on every frame, so it always gets an array.
		mImageView.setRectArray(rects != null ? rects : new RectF[0]);
		RotateBitmap bitmap = app.getConfirmBitmap();
		// With no bitmap, the view keeps only its boxes and no picture is shown.
		if (bitmap != null) {
			mImageView.setImageRotateBitmapResetBase(bitmap, true);
		}
		// Logs how many boxes were handed to the view, zero when the application held none.
		AppUtil.LOGD(TAG, "boxes " + (rects != null ? rects.length : 0));
	}

	public void onClick(View v) {
		// Any other view that is routed here is ignored.
		if (v.getId() == R.id.btn_confirm) {
			Intent data = new Intent();
			// Edited text goes back under the same key the caller used to send it in.
			data.putExtra(TranslateActivity.CONFIRM_TEXT_KEY, mEditText.getText().toString());
			setResult(RESULT_OK, data);
			// The bitmap and the boxes stay in the application object after finish; nothing here
			// clears them.
			finish();
		}
	}
}
