/*
 * Shows one list with a header row for each transfer kind, followed by that kind's items when the
 * aggregator lets them be observed, plus a global remaining count above it. The activity registers
 * itself with the application's aggregator in onCreate and unregisters in onDestroy. Every
 * progress notification and every cancel click rebuilds the whole row list and hands it to the
 * adapter. The adapter then reads counts, progress and cancellability straight from the aggregator
 * as each row is drawn. Header rows and item rows share one layout and differ only in what fills
 * it.
 */
package com.ixlalor.mobile.android.sharebox.activity.settings.transfercenter;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.ext.BaseShareboxActivity;
import com.ixlalor.mobile.android.sharebox.activity.settings.transfercenter.TransferCenterAgregator.TransferCenterType;

import java.util.ArrayList;
import java.util.List;

/**
 * The transfer center: for each kind of transfer, what is left of it and its items with their
 * progress; a transfer, or all of a kind, can be cancelled where the kind allows it.
 */
public class TransferCenterActivity extends BaseShareboxActivity implements TransferCenterAgregator.OnTransferCenterProgressListener {

    /**
     * Indexed by a kind's ordinal in getView, so this array must hold one name per
     * TransferCenterType constant, in the enum's declaration order; a kind beyond its end throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final int[] TYPE_NAMES = { R.string.TRANSFER_BACKGROUND_UPLOAD, R.string.TRANSFER_INSTANT_UPLOAD,
            R.string.TRANSFER_GALLERY_SYNC, R.string.TRANSFER_SHARE_IMPORT, R.string.TRANSFER_ITEM_SYNC };

    /**
     * The application-wide source of every count, flag and cancel call; it is set in onCreate
     * before any row is drawn.
     */
    private TransferCenterAgregator agregator;
    private TextView remainingTv;
    private final TransferAdapter adapter = new TransferAdapter();

    /** A row: a kind of transfer (item null) or one of its items. */
    private static class Row {
        final TransferCenterType type;
        /**
         * Null marks the kind's header row; getView and the cancel click both branch on it.
         */
        final TransferCenterServiceItemObservable item;

        Row(final TransferCenterType type, final TransferCenterServiceItemObservable item) {
            this.type = type;
            this.item = item;
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.TRANSFER_CENTER);
        setContentView(R.layout.activity_transfer_center);
        remainingTv = (TextView) findView(R.id.transfer_remaining);
        ((ListView) findView(R.id.transfer_list)).setAdapter(adapter);
        agregator = getShareBoxApplication().getTransferCenterAgregator();
        // Must be undone in onDestroy, or the aggregator keeps calling back into a finished
        // activity and its views.
        agregator.addOnTransferCenterProgressListener(this);
        // Fills the list once at start instead of waiting for the first progress event.
        onTransferProgress();
    }

    @Override
    protected void onDestroy() {
        agregator.removeOnTransferCenterProgressListener(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if ( item.getItemId() == android.R.id.home ) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTransferProgress() {
        remainingTv.setText(getString(R.string.TRANSFER_REMAINING, agregator.globalRemaining()));
        final List<Row> rows = new ArrayList<Row>();
        // Rows follow enum order: each kind's header comes first, then its items, but only when
        // isItemsObservable is true, so such a kind shows just its header.
        for ( final TransferCenterType type : TransferCenterType.values() ) {
            rows.add(new Row(type, null));
            if ( agregator.isItemsObservable(type) ) {
                for ( final TransferCenterServiceItemObservable item : agregator.items(type) ) {
                    rows.add(new Row(type, item));
                }
            }
        }
        // The list is swapped whole rather than edited, so the adapter never sees a half-built
        // list; notifyDataSetChanged then redraws the visible rows.
        adapter.rows = rows;
        adapter.notifyDataSetChanged();
    }

    /** Uploads count what is left in progress(); the other kinds count what is done. */
    private int remaining(final TransferCenterType type) {
        // For example, with total 10 and progress() 3, an upload kind shows 3 remaining while any
        // other kind shows 10 - 3 = 7.
        if ( type == TransferCenterType.BACKGROUND_UPLOAD || type == TransferCenterType.INSTANT_UPLOAD ) {
            return agregator.progress(type);
        }
        return agregator.total(type) - agregator.progress(type);
    }

    private final class TransferAdapter extends BaseAdapter {

        List<Row> rows = new ArrayList<Row>();

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Row getItem(final int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            // Reuses the recycled row view when the ListView offers one, otherwise inflates a new
            // one.
            final View view = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.listitem_transfer, parent, false);
            final Row row = getItem(position);
            final TextView name = (TextView) view.findViewById(R.id.transfer_name);
            final ProgressBar progress = (ProgressBar) view.findViewById(R.id.transfer_progress);
            final TextView cancel = (TextView) view.findViewById(R.id.transfer_cancel);
            // Cancellability is per kind, so a header and all its items show or hide their cancel
            // control together; INVISIBLE keeps the space so rows stay aligned.
            final boolean cancellable = agregator.isCancellable(row.type);
            if ( row.item == null ) {
                final int total = agregator.total(row.type);
                final int remaining = remaining(row.type);
                name.setText(getString(R.string.TRANSFER_TYPE, getString(TYPE_NAMES[row.type.ordinal()]), remaining, total));
                // The bar spins without a value while the kind is still starting.
                progress.setIndeterminate(agregator.starting(row.type));
                // Percentage done, guarded against division by zero: total 8 and remaining 2 give
                // 100 * 6 / 8 = 75, and total 0 gives 0; integer division truncates.
                progress.setProgress(total > 0 ? 100 * (total - remaining) / total : 0);
                cancel.setText(R.string.CANCEL_ALL);
            } else {
                name.setText(row.item.name());
                progress.setIndeterminate(false);
                // Item progress is a fraction; 0.427 becomes 42 because the cast truncates.
                progress.setProgress((int) (100 * row.item.progress()));
                cancel.setText(R.string.CANCEL);
            }
            cancel.setVisibility(cancellable ? View.VISIBLE : View.INVISIBLE);
            // A new listener is set on every draw and captures this row, so a recycled view always
            // cancels the row it currently shows.
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if ( row.item == null ) {
                        agregator.cancel(row.type);
                    } else {
                        agregator.cancel(row.type, row.item);
                    }
                    // Redraws at once instead of waiting for the aggregator's next notification.
                    onTransferProgress();
                }
            });
            return view;
        }
    }
}
