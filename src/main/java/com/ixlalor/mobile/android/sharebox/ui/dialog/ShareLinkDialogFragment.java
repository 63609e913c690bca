/*
 * Requests a share link for a list of item ids and shows it in a dialog with a copy-to-clipboard
 * button. The arguments carry the ids and the link type's enum name. onCreateDialog fetches the
 * services and starts the operation before building the dialog, whose text first reads LOADING.
 * The result listener replaces that text with the URL and stores it in mLink, or shows an error
 * text and a warning popup. onDestroyView aborts the operation if it is still held, so late
 * results are not delivered to a dismissed dialog.
 */
package com.ixlalor.mobile.android.sharebox.ui.dialog;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.ShareBoxApplication;
import com.ixlalor.mobile.android.sharebox.http.ErrorCodeUtils;
import com.ixlalor.mobile.android.sharebox.model.bean.ItemLink;
import com.ixlalor.mobile.android.sharebox.model.bean.ShareByLinkCreation;
import com.ixlalor.mobile.android.sharebox.operation.BaseOperationResultListener;
import com.ixlalor.mobile.android.sharebox.operation.OperationService;
import com.ixlalor.mobile.android.sharebox.operation.core.Operation;
import com.ixlalor.mobile.android.sharebox.operation.core.exception.OperationException;
import com.ixlalor.mobile.android.sharebox.operation.impl.ShareByLinkOperation;
import com.ixlalor.mobile.android.sharebox.service.AdvPopupManager;

import java.util.ArrayList;

import org.jetbrains.anko.design.DesignSnackbarKt;

/**
 * Dialog showing the share link for a list of item identifiers.
 */
public class ShareLinkDialogFragment extends SBDialogFragment {

    private static final String ARG_ITEM_IDS = "item_ids";
    private static final String ARG_SHARE_LINK_TYPE = "share_link_type";

    public static ShareLinkDialogFragment newInstance(ArrayList<Integer> toShareIds,
            ShareByLinkOperation.ShareLinkType shareLinkType) {
        final ShareLinkDialogFragment dialog = new ShareLinkDialogFragment();

        final Bundle bundle = new Bundle();
        bundle.putIntegerArrayList(ARG_ITEM_IDS, toShareIds);
        // The enum is stored by name() and restored with valueOf, so renaming a constant breaks
        // dialogs restored from saved arguments.
        bundle.putString(ARG_SHARE_LINK_TYPE, shareLinkType.name());
        dialog.setArguments(bundle);
        dialog.setCancelable(true);
        return dialog;
    }

    private OperationService mOperationService;
    private AdvPopupManager mAdvPopupManager;

    private TextView mTextViewLink;
    /**
     * Stays null until operationFinished sets it, so pressing copy before the link arrives passes
     * null to copy.
     */
    public String mLink;
    /**
     * Holds the running request so it can be cancelled before a new one starts and aborted when
     * the view is destroyed.
     */
    private Operation shareByLinkOperation;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The services must be read before generateShareLink, which uses mOperationService
        // straight away.
        final ShareBoxApplication application = getApplication();
        mOperationService = application.getOperationService();
        mAdvPopupManager = application.getAdvPopupManager();

        final Bundle args = getArguments();
        // The request starts before buildView assigns mTextViewLink below, and fillShareLink in
        // the listener relies on that view.
        generateShareLink(args.getIntegerArrayList(ARG_ITEM_IDS),
                ShareByLinkOperation.ShareLinkType.valueOf(args.getString(ARG_SHARE_LINK_TYPE)));

        final DialogBuilder dialogBuilder = DialogBuilder.from(getActivity()).setTitleColorResId(R.color.share)
                .setTitle(R.string.SHARE_LINK).setButtonAction1(R.string.COPY_TO_CLIPBOARD,
                        new DialogBuilder.OnDialogButtonClickListener() {

                            @Override
                            public boolean onDialogButtonClick(View button, View contentView) {
                                copy(mLink);
                                // The snackbar is attached to the activity's content view, so it
                                // stays visible after the dialog closes.
                                DesignSnackbarKt.longSnackbar(requireActivity().findViewById(android.R.id.content),
                                        R.string.SHARE_LINK_INTO_CLIPBOARD);
                                return true;
                            }
                        });
        dialogBuilder.setContent(buildView(dialogBuilder.getLayoutInflater()));

        return dialogBuilder.show();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (shareByLinkOperation != null) {
            // The field is cleared after aborting so the operation is not aborted or cancelled a
            // second time.
            shareByLinkOperation.abort();
            shareByLinkOperation = null;
        }
    }

    private void copy(String text) {
        final ClipboardManager clipboard = findSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
    }

    private View buildView(LayoutInflater inflater) {
        // Inflated without a parent; the DialogBuilder places the view through setContent.
        final View contentView = inflater.inflate(R.layout.popupcontent_link, null);
        mTextViewLink = (TextView) contentView.findViewById(R.id.textViewLink);
        mTextViewLink.setText(R.string.LOADING);
        // Links the placeholder text now; fillShareLink runs Linkify again because setText
        // replaces the text and its link spans.
        Linkify.addLinks(mTextViewLink, Linkify.WEB_URLS);
        mTextViewLink.setMovementMethod(LinkMovementMethod.getInstance());
        return contentView;
    }

    private void fillShareLink(String shareLink) {
        mTextViewLink.setText(shareLink);
        Linkify.addLinks(mTextViewLink, Linkify.WEB_URLS);
    }

    private void generateShareLink(ArrayList<Integer> items, ShareByLinkOperation.ShareLinkType shareLinkType) {
        final ShareByLinkCreation data = new ShareByLinkCreation();
        data.itemIds = items;
        // Cancels any earlier request so a new one replaces it; on the first call the field is
        // still null.
        mOperationService.cancelOperation(shareByLinkOperation);
        shareByLinkOperation = mOperationService.shareByLink(data, shareLinkType,
                new BaseOperationResultListener<ItemLink>() {

                    @Override
                    public void operationFailedDetailed(Operation operation, OperationException opException,
                            ErrorCodeUtils.ErrorCode errorCode) {
                        super.operationFailedDetailed(operation, opException, errorCode);
                        // A null activity means the fragment is detached, so the failure is
                        // dropped without touching the UI.
                        if (getActivity() == null) {
                            return;
                        }
                        // mLink keeps its earlier value; only the displayed text changes to the
                        // error message.
                        mAdvPopupManager.warning(getActivity(), errorCode);
                        fillShareLink(getString(R.string.SHARE_LINK_ERROR));
                    }

                    @Override
                    public void operationTerminated(Operation operation) {
                        super.operationTerminated(operation);
                    }

                    @Override
                    public void operationFinished(Operation operation, ItemLink link) {
                        super.operationFinished(operation, link);
                        // Same detach check as the failure path; the result is ignored once no
                        // activity is attached.
                        if (getActivity() == null) {
                            return;
                        }

                        mLink = link.url;
                        fillShareLink(link.url);
                    }
                });
    }
}
