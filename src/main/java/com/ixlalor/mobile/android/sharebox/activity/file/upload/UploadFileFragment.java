/*
 * Lets the user pick a destination folder for content shared into the app and then hands the
 * shared URIs to PrepareUploadService for upload. On view creation it checks for stored
 * credentials, reads the URIs from an ACTION_SEND or ACTION_SEND_MULTIPLE intent, and starts
 * browsing at the root item. Each folder load goes through loadFolders, which records the folder
 * in itemHistory, asks the operation service for its children, and merges and displays them from
 * an AsyncTask. The last entry of itemHistory is always the folder being shown; back navigation
 * and the upload target both read it.
 */
package com.ixlalor.mobile.android.sharebox.activity.file.upload;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.ShareBoxApplication;
import com.ixlalor.mobile.android.sharebox.activity.ItemActionFragment;
import com.ixlalor.mobile.android.sharebox.adapter.SimpleItemsAdapter;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.model.utils.ItemUtils;
import com.ixlalor.mobile.android.sharebox.operation.BaseOperationResultListener;
import com.ixlalor.mobile.android.sharebox.operation.core.Operation;
import com.ixlalor.mobile.android.sharebox.operation.core.exception.OperationException;
import com.ixlalor.mobile.android.sharebox.service.PrepareUploadService;
import com.ixlalor.mobile.android.sharebox.utils.PopupUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class UploadFileFragment extends ItemActionFragment {
    /**
     * Shared stream URIs; stays null when the intent is neither send action or carries no
     * EXTRA_STREAM, which makes onViewCreated cancel.
     */
    ArrayList<Uri> fileUris;
    /**
     * Navigation stack of visited folders; the last element is the folder currently displayed and
     * the one files are uploaded into.
     */
    ArrayList<Item> itemHistory = new ArrayList<>();
    SimpleItemsAdapter itemsAdapter;
    private Operation getFoldersOperation;
    /**
     * Pending merge task for the latest folder result; replaced or cancelled whenever a new folder
     * load starts or the fragment is destroyed.
     */
    protected AsyncTask<Void, Void, List<Item>> asyncTask;

    private TextView textViewInfos;
    private TextView textViewMsg;
    private ListView listViewItems;
    private LinearLayout linearLayoutEmpty;
    private TextView textViewCurrent;
    private ContentResolver contentResolver;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_uploadfile, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.bindViews();
        this.bindListeners();

        // Without credentials the user is sent to login and this activity closes before any intent
        // parsing or view setup.
        if (!preferenceService.containsCredentials()) {
            PopupUtils.showToast(getActivity(), R.string.YOU_MUST_CONNECT);
            startActivity(ShareBoxApplication.loginActivityIntent(getActivity()));
            getActivity().finish();
            return;
        }

        // The intent is parsed only while fileUris is unset, so URIs already held by this instance
        // are kept.
        if (fileUris == null) {
            Intent intent = getActivity().getIntent();
            if (intent == null) {
                this.cancelMe();
                return;
            }
            if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
                handleMultipleSend(intent);
            } else if (Intent.ACTION_SEND.equals(intent.getAction())) {
                handleSimpleSend(intent);
            }
        }

        // An empty or missing URI list ends the activity with RESULT_CANCELED through cancelMe.
        if (fileUris == null || fileUris.isEmpty()) {
            this.cancelMe();
            return;
        }
        // The content resolver is stored here, after the early returns, and is used only by
        // getFilePath.
        contentResolver = getActivity().getContentResolver();
        this.setCustomActionBar();
        this.initializeListViewItems();
    }

    private void bindViews() {
        textViewInfos = (TextView) findView(R.id.textViewInfos);
        textViewMsg = (TextView) findView(R.id.textViewMsg);
        listViewItems = (ListView) findView(R.id.listViewItems);
        linearLayoutEmpty = (LinearLayout) findView(R.id.linearLayoutEmpty);
        textViewCurrent = (TextView) findView(R.id.textViewCurrent);
    }

    private void bindListeners() {
        listViewItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Item item = (Item) parent.getAdapter().getItem(position);
                loadFolders(item);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the in-flight folder request so its listener does not start a merge task after
        // the fragment is gone.
        mOperationService.cancelOperation(getFoldersOperation);
        if (asyncTask != null) {
            // cancel(false) lets a running doInBackground finish but marks the task cancelled so
            // its result is not applied to the views.
            asyncTask.cancel(false);
            asyncTask = null;
        }
    }

    private void setCustomActionBar() {
        ActionBar actionBar = getSupportActionBar();
        LayoutInflater inflator = (LayoutInflater) actionBar.getThemedContext()
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflator.inflate(R.layout.view_ab_upload_discard, null);

        v.findViewById(R.id.actionbar_done).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onButtonUploadClick();

            }
        });

        v.findViewById(R.id.actionbar_discard).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getActivity().finish();

            }
        });

        // The mask lists custom, home and title, while only custom is in the options, so home and
        // title are hidden and only the done/discard view shows.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM
            | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
        actionBar.setCustomView(v, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
            ActionBar.LayoutParams.MATCH_PARENT));
    }

    private void cancelMe() {
        PopupUtils.showToast(getActivity(), R.string.IMPORT_FAILED);
        getActivity().setResult(Activity.RESULT_CANCELED);
        getActivity().finish();
    }

    void handleSimpleSend(Intent intent) {

        // A single shared item arrives as one Parcelable under EXTRA_STREAM and is wrapped in a
        // one-element list.
        Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (imageUri != null) {
            fileUris = new ArrayList<>();
            fileUris.add(imageUri);
        }
    }

    void handleMultipleSend(Intent intent) {
        // Multiple items arrive as an ArrayList under the same key and are used as is.
        ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (imageUris != null) {
            fileUris = imageUris;
        }
    }

    private void initializeListViewItems() {
        if (itemsAdapter == null) {
            itemsAdapter = new SimpleItemsAdapter(getActivity());
        }
        listViewItems.setAdapter(itemsAdapter);

        // When history already has entries, its last folder is popped before reloading because
        // loadFolders pushes it again, so the stack does not gain a duplicate.
        if (itemHistory.isEmpty()) {
            this.loadFolders(beanService.getRootItem());
        } else {
            this.loadFolders(itemHistory.remove(itemHistory.size() - 1));
        }
    }

    private void onButtonUploadClick() {
        sendFiles();
    }

    @Override
    public boolean onBackPressed() {
        // Folder navigation consumes back first; only at the root does the press fall through to
        // the base fragment.
        return this.back() || super.onBackPressed();
    }

    /**
     * Pops the current folder and its parent, then reloads the parent, which pushes it back.
     * Example: [root, A, B] becomes [root], then loadFolders(A) leaves [root, A]. With one entry
     * it returns false, so the root is never popped.
     */
    private boolean back() {
        if (itemHistory.size() >= 2) {
            itemHistory.remove(itemHistory.size() - 1);
            Item item = itemHistory.remove(itemHistory.size() - 1);
            this.loadFolders(item);
            return true;
        }
        return false;
    }

    private void loadFolders(final Item parentItem) {
        // Pushed first because updateCurrentDir and getCurrentParentItem read the last history
        // entry.
        itemHistory.add(parentItem);
        updateCurrentDir();
        // Cancels the previous request so a slower reply for another folder cannot fill the list.
        mOperationService.cancelOperation(getFoldersOperation);
        itemsAdapter.clear();

        showLoadingView();

        if (asyncTask != null) {
            asyncTask.cancel(false);
            asyncTask = null;
        }
        // Listener callbacks capture parentItem, so a result is always merged into the folder that
        // was requested.
        getFoldersOperation = mOperationService.getFolders(parentItem.id.intValue(), new BaseOperationResultListener<List<Item>>() {

            @Override
            public void operationFinished(Operation operation, final List<Item> items) {
                super.operationFinished(operation, items);
                asyncTask = new AsyncTask<Void, Void, List<Item>>() {
                    @Override
                    protected List<Item> doInBackground(Void... params) {
                        // The server list is merged with the stored children off the UI thread,
                        // then the stored children are read again so the returned list reflects
                        // the merge.
                        beanService.mergeItems(parentItem, items, beanService.getDirectoryItems(parentItem));
                        return beanService.getDirectoryItems(parentItem);
                    }

                    @Override
                    protected void onPostExecute(List<Item> newList) {
                        // A task cancelled by a newer load or onDestroy leaves the views
                        // untouched.
                        if (isCancelled())
                            return;
                        ItemUtils.sortByName(newList);
                        itemsAdapter.populate(newList);
                        updateEmptyView();
                    }

                }.execute();
            }

            @Override
            public void operationFailed(Operation operation, OperationException exception) {
                // On failure the adapter is still empty from the clear in loadFolders, so this
                // shows the no-connection or add-into message.
                super.operationFailed(operation, exception);
                updateEmptyView();
            }
        });
    }

    private Item getCurrentParentItem() {
        // Throws if history is empty; every caller runs after loadFolders has pushed at least one
        // item.
        return itemHistory.get(itemHistory.size() - 1);
    }

    private void updateCurrentDir() {
        Item currentParentItem = getCurrentParentItem();
        textViewCurrent.setText(currentParentItem.name);
        textViewInfos.setText(getString(R.string.ADD_INTO, currentParentItem.name));
    }

    private void showLoadingView() {
        textViewMsg.setText(R.string.LOADING);
        linearLayoutEmpty.setVisibility(View.VISIBLE);
        textViewInfos.setVisibility(View.GONE);
        listViewItems.setVisibility(View.GONE);
    }

    private void updateEmptyView() {

        if (itemsAdapter.isEmpty()) {

            // An empty list while offline is reported as no connection; online, an empty folder is
            // a valid target and tapping the placeholder uploads into it.
            if (!isOnline()) {
                textViewMsg.setText(R.string.NO_CONNECTION);
            } else {
                textViewMsg.setText(getString(R.string.ADD_INTO, getCurrentParentItem().name));
                linearLayoutEmpty.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onButtonUploadClick();
                    }
                });
            }

            linearLayoutEmpty.setVisibility(View.VISIBLE);
            textViewInfos.setVisibility(View.GONE);
            listViewItems.setVisibility(View.GONE);
        } else {
            linearLayoutEmpty.setVisibility(View.GONE);
            textViewInfos.setVisibility(View.VISIBLE);
            listViewItems.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The upload target is whichever folder is on top of the history stack at the moment the
     * button is pressed.
     */
    private void sendFiles() {
        Item currentParentItem = getCurrentParentItem();
        final Intent i = new Intent(getActivity(), PrepareUploadService.class);
        // The parent id and the URI list travel as intent extras under these keys; the service
        // does the rest and this activity finishes with RESULT_OK at once.
        i.putExtra("EXTRA_PARENT_ITEM_ID", currentParentItem.id);
        i.putParcelableArrayListExtra("EXTRA_URIS", fileUris);
        getActivity().startService(i);
        PopupUtils.showToast(getActivity(), R.string.PREPARING_UPLOAD);

        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }


    /**
     * Turns URIs into local files: content URIs go through getFilePath, file URIs use their path
     * directly, and any URI whose file cannot be found or does not exist is left out.
     */
    private Collection<File> fileUrisToFile(ArrayList<Uri> fileUris) {
        List<File> list = new ArrayList<>();
        for (Uri uri : fileUris) {
            File file = null;
            if ("content".equals(uri.getScheme())) {
                String path = getFilePath(uri);
                if (path != null)
                    file = new File(path);
            } else if ("file".equals(uri.getScheme()) && uri.getPath() != null) {
                file = new File(uri.getPath());
            }
            if (file != null && file.exists())
                list.add(file);
        }
        return list;
    }

    /**
     * Opens the URI as a plain and as an asset file descriptor only to log their sizes, closing
     * each; open failures are printed and do not stop the lookup.
     */
    private String getFilePath(Uri uri) {
        try {
            ParcelFileDescriptor parcelFileDescriptor = contentResolver.openFileDescriptor(uri, "r");
            if (parcelFileDescriptor!=null){
                ShareBoxLogger.d(this,"Size : "+parcelFileDescriptor.getStatSize());
                parcelFileDescriptor.close();
            }
            AssetFileDescriptor assetFileDescriptor = contentResolver.openAssetFileDescriptor(uri, "r");
            if (assetFileDescriptor!=null){
                ShareBoxLogger.d(this,"size: "+assetFileDescriptor.getLength());
                assetFileDescriptor.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        final String column = MediaStore.Images.Media.DATA;
        final String[] projection = new String[] { column };
        // The query asks for all columns (null projection), logs every column of the first row,
        // and the projection array only supplies the name of the data column to look up.
        try (Cursor cursor = contentResolver.query(uri, null,
            null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    ShareBoxLogger.d(this, cursor.getColumnName(i) + " : " + cursor.getString(i));
                }
                final int column_index = cursor.getColumnIndex(projection[0]);
                // getColumnIndex returns -1 when the provider has no data column, so that case, an
                // empty cursor, and a null cursor all return null.
                if (column_index >= 0) {
                    return cursor.getString(column_index);
                }
            }
        }
        return null;
    }

}
