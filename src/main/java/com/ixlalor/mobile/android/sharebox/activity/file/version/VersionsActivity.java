/*
 * Lists the versions of the item passed as an extra, one text row per version. The rows come from
 * a single server request that starts in onCreate and is cancelled in onDestroy. The message view
 * shows the loading text until the answer comes. After a success it stays visible only when the
 * list is empty, and after a failure its text depends on whether the device is online.
 */
package com.ixlalor.mobile.android.sharebox.activity.file.version;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.ext.BaseShareboxActivity;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.model.bean.ItemVersion;
import com.ixlalor.mobile.android.sharebox.operation.BaseOperationResultListener;
import com.ixlalor.mobile.android.sharebox.operation.core.Operation;
import com.ixlalor.mobile.android.sharebox.operation.core.exception.OperationException;
import com.ixlalor.mobile.android.sharebox.utils.FormatUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The versions the server keeps of the file given in "EXTRA_ITEM", newest first.
 */
public class VersionsActivity extends BaseShareboxActivity {

    private Operation versionsOperation;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_versions);
        // Callers must put an Item under this key, since item.name and item.id are read without a
        // check.
        final Item item = getIntent().getParcelableExtra("EXTRA_ITEM"); //$NON-NLS-1$
        setTitle(item.name);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final ListView list = (ListView) findView(R.id.listViewItems);
        final TextView msg = (TextView) findView(R.id.textViewMsg);
        msg.setText(R.string.LOADING);
        // The returned Operation is kept only so that onDestroy can cancel it if the screen goes
        // before the answer.
        versionsOperation = getShareBoxApplication().getOperationService().getVersions(item.id,
                new BaseOperationResultListener<List<ItemVersion>>() {
                    @Override
                    public void operationFinished(final Operation operation, final List<ItemVersion> versions) {
                        super.operationFinished(operation, versions);
                        final List<String> rows = new ArrayList<String>();
                        for ( final ItemVersion version : versions ) {
                            // Each row is "v", the version number and a middle dot, followed by
                            // VERSION_DETAILS filled with the date and time and the formatted
                            // size; for version 3 the row starts "v3 · ".
                            rows.add("v" + version.version + " · " + getString(R.string.VERSION_DETAILS, //$NON-NLS-1$ //$NON-NLS-2$
                                    FormatUtils.formatDate(VersionsActivity.this, version.modificationDate) + " "
                                            + FormatUtils.formatTime(VersionsActivity.this, version.modificationDate),
                                    FormatUtils.formatLength(VersionsActivity.this, version.size)));
                        }
                        list.setAdapter(new ArrayAdapter<String>(VersionsActivity.this, android.R.layout.simple_list_item_1, rows));
                        // The text is set to NO_VERSIONS in every case, and only its visibility
                        // depends on the result: visible for zero rows, gone otherwise.
                        msg.setText(R.string.NO_VERSIONS);
                        msg.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
                    }

                    @Override
                    public void operationFailed(final Operation operation, final OperationException exception) {
                        super.operationFailed(operation, exception);
                        // The loading text is replaced either way: a failure while online reads as
                        // having no versions, and offline it names the missing connection.
                        msg.setText(isOnline() ? R.string.NO_VERSIONS : R.string.NO_CONNECTION);
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the request kept from onCreate, which may still be pending when the screen goes.
        getShareBoxApplication().getOperationService().cancelOperation(versionsOperation);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The up arrow enabled in onCreate only closes this screen.
        if ( item.getItemId() == android.R.id.home ) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
