package com.ixlalor.mobile.android.sharebox.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.ui.dialog.ProgressDialogFragment;

/**
 * Functions to notify the user through popups
 */
public class PopupUtils {

	/**
	 * Displays a waiting popup with a message on a given Fragment, using a ressource ID
	 * @param fragment Fragment
	 * @param messageResId Text to display on the popup, using a ressource ID
	 * @param cancelable Flag passed to the progress dialog
	 * @param intent Intent passed to the progress dialog
	 * @param requestCode Request code used when setting the fragment as target of the dialog
	 */
	public static void waiting(Fragment fragment, int messageResId, boolean cancelable, Intent intent, int requestCode) {
		waiting(fragment, fragment.getString(messageResId), cancelable, intent, requestCode);
	}

	/**
	 * Resolves the resource ID through the activity and delegates to the String overload, so the
	 * popup gets the same "loading" tag as every other variant.
	 */
	public static void waiting(FragmentActivity activity, int messageResId, boolean cancelable, Intent intent) {
		waiting(activity, activity.getString(messageResId), cancelable, intent);
	}

	/**
	 * Displays a waiting popup with a message on a given Activity
	 * @param activity Activity
	 * @param message Message to display on the popup
	 * @param cancelable Flag passed to the progress dialog
	 * @param intent Intent passed to the progress dialog
	 */
	public static void waiting(FragmentActivity activity, String message, boolean cancelable, Intent intent) {
		ProgressDialogFragment dialog = ProgressDialogFragment.newInstance(message, cancelable, intent);
		// updateWaiting and hideWaiting look this dialog up by the "loading" tag, so the tag must
		// match in all of them.
		dialog.show(activity.getSupportFragmentManager(), "loading");
	}

	/**
	 * Displays a waiting popup with a message on a given Fragment
	 * @param fragment Fragment
	 * @param message Message to display on the popup
	 * @param cancelable Flag passed to the progress dialog
	 * @param intent Intent passed to the progress dialog
	 * @param requestCode Request code used when setting the fragment as target of the dialog
	 */
	public static void waiting(Fragment fragment, String message, boolean cancelable, Intent intent, int requestCode) {
		ProgressDialogFragment dialog = ProgressDialogFragment.newInstance(message, cancelable, intent);
		// Makes the calling fragment the dialog's target with this request code, so the dialog can
		// reach it through getTargetFragment.
		dialog.setTargetFragment(fragment, requestCode); 
		// Shown in the fragment's own manager. The Fragment variants of updateWaiting and
		// hideWaiting search that manager, and the activity variants search the activity's support
		// manager.
		dialog.show(fragment.getFragmentManager(), "loading");
	}

	/**
	 * Displays a waiting popup with a message, allowing the user to cancel the operation using the back button.
	 * @param fragment Fragment
	 * @param message Text to display on the popup, using a ressource ID
	 * @param intent Intent passed to the progress dialog
	 * @param requestCode Request code used when setting the fragment as target of the dialog
	 */
	public static void waitingCancelable(Fragment fragment, int message, Intent intent, int requestCode) {
		// Same as waiting with cancelable forced to true.
		waiting(fragment, message, true, intent, requestCode);
	}

	/**
	 * Displays a default waiting popup, allowing the user to cancel the operation using the back button.
	 * @param fragment Fragment
	 * @param intent Intent passed to the progress dialog
	 * @param requestCode Request code used when setting the fragment as target of the dialog
	 */
	public static void waitingCancelable(Fragment fragment, Intent intent, int requestCode) {
		waiting(fragment, R.string.LOADING, true, intent, requestCode);
	}

	/**
	 * Displays a waiting popup with a message on a given Activity, using a ressource ID
	 * @param activity Activity
	 * @param message Text to display on the popup, using a ressource ID
	 */
	public static void waiting(FragmentActivity activity, int message) {
		waiting(activity, message, false, null);
	}

	/**
	 * Displays a waiting popup with a message, using a ressource ID
	 * @param fragment Fragment
	 * @param message Text to display on the popup, using a ressource ID
	 */
	public static void waiting(Fragment fragment, int message) {
		// Callers that expect no result pass no intent and request code 0.
		waiting(fragment, message, false, null, 0);
	}

	/**
	 * Displays a waiting popup with a message
	 * @param fragment Fragment
	 * @param message Text to display on the popup
	 */
	public static void waiting(Fragment fragment, String message) {
		waiting(fragment, message, false, null, 0);
	}

	/**
	 * Displays a default waiting popup with the loading message
	 * @param fragment Fragment
	 */
	public static void waiting(Fragment fragment) {
		waiting(fragment, R.string.LOADING);
	}

	/**
	 * Displays a default waiting popup with the loading message
	 * @param activity Activity
	 */
	public static void waiting(FragmentActivity activity) {
		waiting(activity, R.string.LOADING);
	}

	/**
	 * Update the value of an existing waiting popup message
	 * @param activity Activity
	 * @param message New message of the popup
	 */
	public static void updateWaiting(FragmentActivity activity, String message) {
		ProgressDialogFragment dialog = (ProgressDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("loading");
		// getDialog() is null before the dialog is created and after it is torn down, so the
		// message is set only on a live dialog. The cast assumes ProgressDialogFragment builds a
		// ProgressDialog.
		if(dialog != null && dialog.getDialog() != null) {
			((ProgressDialog) dialog.getDialog()).setMessage(message);
		}
	}

	/**
	 * Update the value of an existing waiting popup message
	 * @param fragment Fragment
	 * @param message New message of the popup
	 */
	public static void updateWaiting(Fragment fragment, String message) {
		FragmentManager fm = fragment.getFragmentManager();
		// getFragmentManager() is null when the fragment is not attached. In that case nothing is
		// updated.
		if(fm != null) {
			ProgressDialogFragment dialog = (ProgressDialogFragment) fm.findFragmentByTag("loading");
			if(dialog != null && dialog.getDialog() != null) {
				((ProgressDialog) dialog.getDialog()).setMessage(message);
			}
		}
	}

	/**
	 * Remove the waiting popup created.
	 * @param activity Activity
	 */
	public static void hideWaiting(FragmentActivity activity) {
		ProgressDialogFragment dialog = (ProgressDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("loading");
		// The fragment is dismissed even before its dialog is built, so the popup never shows.
		if(dialog != null) {
			// dismissAllowingStateLoss lets the popup be hidden even after the host has saved its
			// state, where a plain dismiss would throw.
			dialog.dismissAllowingStateLoss();
		}
	}

	/**
	 * Remove the waiting popup created.
	 * @param fragment Fragment
	 */
	public static void hideWaiting(Fragment fragment) {
		FragmentManager fm = fragment.getFragmentManager();
		if(fm != null) {
			ProgressDialogFragment dialog = (ProgressDialogFragment) fm.findFragmentByTag("loading");
			if(dialog != null) {
				dialog.dismissAllowingStateLoss();
			}
		}
	}

	/**
	 * Show a message for a short amount of time, using a string resource
	 * 
	 * @param context Context
	 * @param messageRes Message to display
	 */
	public static void showToast(Context context, int messageRes) {
		// messageRes must be a string resource ID. Both overloads use LENGTH_SHORT.
		Toast.makeText(context, messageRes, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Show a message for a short amount of time
	 * 
	 * @param context Context
	 * @param message Message to display
	 */
	public static void showToast(Context context, CharSequence message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

}
