package com.ixlalor.mobile.android.sharebox.activity.ext;

import android.os.AsyncTask;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ixlalor.mobile.android.sharebox.ShareBoxApplication;
import com.ixlalor.mobile.android.sharebox.ui.utils.ContextExtensionKt;

/**
 * Common base of the app's fragments: typed access to the application and the host activity,
 * view lookup in the fragment's own view, threading helpers and the back key hook.
 */
public class BaseSherlockFragment extends Fragment {

    public ShareBoxApplication getShareBoxApplication() {
        return (ShareBoxApplication) requireActivity().getApplication();
    }

    public AppCompatActivity getActionBarActivity() {
        return (AppCompatActivity) getActivity();
    }

    public ActionBar getSupportActionBar() {
        return getActionBarActivity().getSupportActionBar();
    }

    /**
     * Looks the id up in the fragment's view, so it can be called from onViewCreated on.
     */
    public View findView(int id) {
        View view = getView();
        return view == null ? null : view.findViewById(id);
    }

    protected boolean isOnline() {
        return ContextExtensionKt.isOnline(requireContext());
    }

    public void runOnUiThread(Runnable runnable) {
        FragmentActivity activity = getActivity();
        if ( activity != null ) {
            activity.runOnUiThread(runnable);
        }
    }

    public void runInBackground(Runnable runnable) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(runnable);
    }

    /**
     * Called by the host activity on a back press; true when the fragment has handled it.
     */
    public boolean onBackPressed() {
        return false;
    }
}
