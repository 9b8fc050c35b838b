/*
 * Turns the view's pressed state into focus calls and its clicks into click calls on one listener;
 * drawableStateChanged compares against the last pressed state it saw, reporting a press at once
 * and a release through the message queue, so that the click callback from performClick comes
 * between them.
 */
package com.pelrofen.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The camera shutter. Besides clicks it reports press changes as focus: a press gives
 * onShutterButtonFocus(true), then the click gives onShutterButtonClick, then the release gives
 * onShutterButtonFocus(false).
 */
public class ShutterButton extends ImageView {

	public interface OnShutterButtonListener {
		/** Called when the button is pressed (true) or released (false). */
		void onShutterButtonFocus(ShutterButton button, boolean pressed);

		/** Called when the button is clicked. */
		void onShutterButtonClick(ShutterButton button);
	}

	private OnShutterButtonListener mListener;
	/**
	 * Last pressed state reported, so state changes that leave the press as it was, such as focus
	 * or enabled, call nothing.
	 */
	private boolean mOldPressed;

	public ShutterButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	public void setOnShutterButtonListener(OnShutterButtonListener listener) {
		mListener = listener;
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		final boolean pressed = isPressed();
		if (pressed != mOldPressed) {
			if (!pressed) {
				// The view is unpressed before performClick runs. The release is posted so that
				// the listener sees the click before the focus ends.
				post(new Runnable() {
					public void run() {
						callShutterButtonFocus(pressed);
					}
				});
			} else {
				callShutterButtonFocus(pressed);
			}
			// Updated before the posted release runs, so a second state change in the meantime
			// does not post it again.
			mOldPressed = pressed;
		}
	}

	private void callShutterButtonFocus(boolean pressed) {
		if (mListener != null) {
			mListener.onShutterButtonFocus(this, pressed);
		}
	}

	@Override
	public boolean performClick() {
		boolean result = super.performClick();
		if (mListener != null) {
			mListener.onShutterButtonClick(this);
		}
		return result;
	}
}
