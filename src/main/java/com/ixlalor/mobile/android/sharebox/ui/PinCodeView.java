/*
 * Four-digit PIN entry widget: it inflates its own layout into itself, binds four fields and a
 * keypad made of rows of tagged keys, and gives every key one shared click handler. Digit keys
 * fill the first empty field, the BACK key clears the last filled one, and the CANCEL key notifies
 * the listener. After a digit or BACK, if no field is left empty, the four field texts are joined
 * and passed to the listener.
 */
package com.ixlalor.mobile.android.sharebox.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.utils.UIUtils;

public class PinCodeView extends LinearLayout {

	/**
	 * Tags compared against each clicked key; any other tag is cast to String and entered as the
	 * digit text, so digit keys need String tags.
	 */
	private static final String BACK = "BACK";
	private static final String CANCEL = "CANCEL";

	/* FIELDS
	================================================ */
	// VIEW
	private TextView textViewTitle;
	private EditText editText1;
	private EditText editText2;
	private EditText editText3;
	private EditText editText4;
	private LinearLayout linearLayoutPinKeyboard;

	// LOGIC 
	private PinCodeViewListener listener;
	/**
	 * Keeps a second onFinishInflate call from inflating and binding the layout again.
	 */
	private boolean mAlreadyInflated = false;

	/* INTERFACES
	================================================ */

	public interface PinCodeViewListener {
		public void onCancelPinCodeView();

		public void onCompletePinCodeView(String pinCode);
	}

	/* CONSTRUCTOR
	================================================ */

	public PinCodeView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public PinCodeView(final Context context) {
		this(context, null);
	}

	/* LIFE CYCLE
	================================================ */

	@Override
	public void onFinishInflate() {
		if (!mAlreadyInflated) {
			mAlreadyInflated = true;

			// This MUST be call before wiring up any onClickListener. 
			// Thanks to that, view will be inflated before listener so no NPE could occured.
			inflate(getContext(), R.layout.view_pincode, this);

			// BIND
			bindViews();

			// INIT
			init();
		}

		super.onFinishInflate();
	}

	/* FUNCTIONS
	================================================ */

	private void init() {
		// IF Design time mode
		if (isInEditMode()) {
			// In the layout editor no click listeners are attached, though the views are still
			// bound.
			return;
		}

		initializeGridLayoutPinKeyboard();
	}

	private void bindViews() {
		editText3 = (EditText) UIUtils.findViewById(this, R.id.editText3);
		editText2 = (EditText) UIUtils.findViewById(this, R.id.editText2);
		editText1 = (EditText) UIUtils.findViewById(this, R.id.editText1);
		editText4 = (EditText) UIUtils.findViewById(this, R.id.editText4);
		linearLayoutPinKeyboard = (LinearLayout) UIUtils.findViewById(this, R.id.linearLayoutPinKeyboard);
		textViewTitle = (TextView) UIUtils.findViewById(this, R.id.textViewTitle);
	}

	/* PUBLIC METHOD
	================================================ */

	public void setTitle(final int stringId) {
		// Needs the views bound in onFinishInflate; before that textViewTitle is null.
		textViewTitle.setText(stringId);
	}

	/**
	 * Empties all four fields without notifying the listener.
	 */
	public void clear() {
		editText1.setText("");
		editText2.setText("");
		editText3.setText("");
		editText4.setText("");
	}

	/* PRIVATE METHOD
	================================================ */

	private EditText getNextEditText() {
		// Fields are checked in order 1 to 4, so digits always fill left to right; null means all
		// four hold text.
		if (UIUtils.isEmpty(editText1)) {
			return editText1;
		}

		if (UIUtils.isEmpty(editText2)) {
			return editText2;
		}

		if (UIUtils.isEmpty(editText3)) {
			return editText3;
		}

		if (UIUtils.isEmpty(editText4)) {
			return editText4;
		}

		return null;
	}

	/**
	 * Scans from field 4 down to 1 so BACK removes the most recent digit; null when every field is
	 * empty.
	 */
	private EditText getLastFilledEditText() {

		if (!UIUtils.isEmpty(editText4)) {
			return editText4;
		}

		if (!UIUtils.isEmpty(editText3)) {
			return editText3;
		}

		if (!UIUtils.isEmpty(editText2)) {
			return editText2;
		}

		if (!UIUtils.isEmpty(editText1)) {
			return editText1;
		}

		return null;
	}

	/**
	 * Hides each keypad key tagged CANCEL; every direct child of the keypad must be a LinearLayout
	 * row, and the views must already be bound.
	 */
	public void hideCancelButton() {
		LinearLayout linearLayoutRow;
		View cancelKey;

		for (int j = 0; j < linearLayoutPinKeyboard.getChildCount(); j++) {
			linearLayoutRow = (LinearLayout) linearLayoutPinKeyboard.getChildAt(j);
			for (int i = 0; i < linearLayoutRow.getChildCount(); i++) {
				cancelKey = linearLayoutRow.getChildAt(i);
				if (cancelKey != null && CANCEL.equals(cancelKey.getTag())) {
					cancelKey.setVisibility(View.GONE);
				} // IF Cancel cell
			} // FOR Each cell
		} // FOR Each row
	}

	/* PRIVATE METHOD BINDING
	================================================ */

	private void initializeGridLayoutPinKeyboard() {
		LinearLayout linearLayoutRow;
		View cell;

		for (int j = 0; j < linearLayoutPinKeyboard.getChildCount(); j++) {
			linearLayoutRow = (LinearLayout) linearLayoutPinKeyboard.getChildAt(j);
			for (int i = 0; i < linearLayoutRow.getChildCount(); i++) {
				cell = linearLayoutRow.getChildAt(i);

				if (cell != null) {
					// Only null cells are skipped; every other cell gets the same handler, which
					// decides what to do from the clicked view's tag.
					cell.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(final View cellView) {
							EditText nextEditText = null;
							Object cellTag = cellView.getTag();

							// CANCEL returns before the completion check and does nothing when no
							// listener is set.
							if (CANCEL.equals(cellTag)) {
								if (PinCodeView.this.listener != null) {
									PinCodeView.this.listener.onCancelPinCodeView();
								}
								return;
							} // IF Cancel cell
							else if (BACK.equals(cellTag)) {
								nextEditText = getLastFilledEditText();

								// BACK with all fields empty does nothing.
								if (nextEditText == null) {
									return;
								}

								nextEditText.setText("");
							} // IF Back cell
							else {
								nextEditText = getNextEditText();
								// A digit pressed after all four fields are full is ignored.
								if (nextEditText == null) {
									return;
								}

								nextEditText.setText((String) cellTag);
							} // ELSE number cell

							// Checked after every digit or Back; Back always leaves a field empty.
							if (getNextEditText() == null) {
								// Pin code completed, send it to the listener
								if (PinCodeView.this.listener != null) {
									// Joins the field texts in order 1 to 4, so digits 1, 9, 0, 5
									// give "1905"; the fields are not cleared here, and clear
									// resets them.
									PinCodeView.this.listener.onCompletePinCodeView(
										UIUtils.getText(editText1) +
											UIUtils.getText(editText2) +
											UIUtils.getText(editText3) +
											UIUtils.getText(editText4)
										);
								} // IF Listener is not null
							}

						} // METHOD onClick
					} // CLASS OnClickListener
					);
				} // IF Cell is not null
			} // FOR Each cell in the row
		} // FOR Each row
	}

	/* SETTER
	================================================ */

	public void setListener(final PinCodeViewListener listener) {
		// The listener may be null, in which case cancel and completion events are dropped.
		this.listener = listener;
	}

}
