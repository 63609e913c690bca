package com.ixlalor.mobile.android.sharebox.activity.diaporama;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;

import com.ixlalor.mobile.android.sharebox.activity.ext.BaseShareboxActivity;

/**
 * Full-screen slideshow of the photos and videos of a DiaporamaSource, given under EXTRA_SOURCE.
 * It reports RESULT_OK to its caller when items were deleted or added meanwhile.
 */
public class DiaporamaActivity extends BaseShareboxActivity {

    public static final String EXTRA_SOURCE = "EXTRA_SOURCE";

    private DiaporamaFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragment = (DiaporamaFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        if ( fragment == null ) {
            fragment = new DiaporamaFragment();
            final Bundle arguments = new Bundle();
            arguments.putParcelable(DiaporamaFragment.BUNDLE_KEY_SOURCE, getIntent().getParcelableExtra(EXTRA_SOURCE));
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    /**
     * The fragment sees every touch first: a touch that stops the slideshow goes no further.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if ( fragment.getView() != null && fragment.dispatchTouchEvent(ev) && ev.getAction() == MotionEvent.ACTION_DOWN ) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onBackPressed() {
        if ( !fragment.onBackPressed() ) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if ( item.getItemId() == android.R.id.home ) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        setResult(fragment.isItemsModified ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
        super.finish();
    }
}
