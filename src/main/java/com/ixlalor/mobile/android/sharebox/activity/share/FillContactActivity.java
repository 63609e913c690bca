/*
 * Shows a FillContactFragment so the user can fill in a list of ShareRecipient entries passed in
 * the intent. onCreate reads the extras, sets the layout and shrinks the window into a popup on
 * non-phone devices. It then adds or reattaches the fragment, which receives the list as its
 * argument and gets first say over back presses.
 */
package com.ixlalor.mobile.android.sharebox.activity.share;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.ext.BaseShareboxActivity;
import com.ixlalor.mobile.android.sharebox.activity.share.fragment.FillContactFragment;
import com.ixlalor.mobile.android.sharebox.model.bean.ShareRecipient;
import com.ixlalor.mobile.android.sharebox.utils.UIUtils;

import java.util.ArrayList;

public class FillContactActivity extends BaseShareboxActivity {
	/**
	 * Contains a list of recipients to fill
	 * 
	 * @see ShareRecipient
	 */
	public final static String EXTRA_RECIPIENTS_TO_FILL = "EXTRA_RECIPIENTS_TO_FILL";

	/**
	 * Null when the intent has no extras or no list under EXTRA_RECIPIENTS_TO_FILL; it is still
	 * passed on to the fragment unchanged.
	 */
	private ArrayList<ShareRecipient> mRecipientsToFill;

	private FillContactFragment mFragment;

	private static final int TABLET_WINDOW_WIDTH = 600;
	private static final int TABLET_WINDOW_HEIGHT = 450;

	/**
	 * Called when the activity is created
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		bindServices();
		// Must run before setupFragment, which copies mRecipientsToFill into the fragment's
		// arguments.
		injectExtras();

		setContentView(R.layout.activity_fill_contact);
		if (!UIUtils.isPhoneDevice(this)) {
			// resize the popup window
			UIUtils.resizePopupWindow(getWindow(), getApplicationContext());
		}

		bindViews();

		setupFragment();
	}

	private void bindServices() {

	}

	private void bindViews() {

	}

	private void injectExtras() {
		Bundle extras = getIntent().getExtras();
		if (extras == null) {
			return;
		}

		mRecipientsToFill = extras.getParcelableArrayList(EXTRA_RECIPIENTS_TO_FILL);
	}

	void onMenuHome() {
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		if (super.onOptionsItemSelected(item)) {
			return true;
		}
		// Reached only when the base activity did not consume the item; the home button closes the
		// screen.
		switch (item.getItemId()) {
		case android.R.id.home:
			onMenuHome();
			return true;
		default:
			return false;
		}
	}

	void setupFragment() {
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

		// The tag lookup finds a fragment kept across recreation because it retains its instance.
		// The extras are therefore packed into arguments only the first time, and later the
		// existing fragment and its state are reattached.
		mFragment = (FillContactFragment) getSupportFragmentManager().findFragmentByTag("fillcontact");
		if (mFragment == null) {
			Bundle bundle = new Bundle();
			bundle.putParcelableArrayList("ARG_RECIPIENTS_TO_FILL", mRecipientsToFill);

			mFragment = (FillContactFragment) Fragment.instantiate(this, FillContactFragment.class.getName(), bundle);
			mFragment.setRetainInstance(true);

			fragmentTransaction.add(android.R.id.content, mFragment, "fillcontact");
		} else {
			fragmentTransaction.attach(mFragment);
		}
		fragmentTransaction.commit();
	}

	/**
	 * Catch the back press action in order to send it to the fragment
	 */
	@Override
	public void onBackPressed() {
		// Notify the fragment
		if (!mFragment.onBackPressed()) {
			// else do the normal back action
			super.onBackPressed();
		}
	}
}
