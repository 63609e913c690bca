/*
 * Shows a list of FAQ questions and, when one is tapped, flips a ViewSwitcher to a text view
 * holding its answer, with the question as the action bar title. Two parallel arrays of string
 * resource ids pair each question with its answer by index, and both the adapter and showAnswer
 * format those strings with one argument. The answer mode and the selected position are kept in
 * fields, so when this instance gets a new view, onViewCreated reopens the same answer. Back and
 * home leave answer mode first, and only otherwise fall through to the base handling or finish the
 * activity.
 */
package com.ixlalor.mobile.android.sharebox.activity.settings.faq;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.main.MainActivityFragment;

/**
 * Fragment listing the FAQ questions and showing the answer of the selected one.
 */
public class FaqFragment extends MainActivityFragment {
    /**
     * Question title ids; entry i must pair with faqAnswerIds[i], because showAnswer indexes both
     * arrays with the same list position. The adapter's row count is this array's length.
     */
    private final int[] faqQuestionIds = new int[] { R.string.FAQ_NO_VALIDATION_EMAIL_TITLE,
            R.string.FAQ_ACCOUNT_BLOCKED_TITLE, R.string.FAQ_HOW_TO_MODIFY_PASSWORD_TITLE,
            R.string.FAQ_HOW_TO_DISCONNECT_APP_TITLE, R.string.FAQ_HOW_TO_ADD_FILES_TITLE,
            R.string.FAQ_HOW_TO_DOWNLOAD_FILES_TITLE, R.string.FAQ_HOW_TO_CREATE_SHARE_LINK_TITLE,
            R.string.FAQ_HOW_TO_CREATE_SHARE_BY_MAIL_TITLE, R.string.FAQ_HOW_TO_DELETE_FILES_TITLE,
            R.string.FAQ_CAN_DOWNLOAD_FILES_ON_MOBILE_TITLE, R.string.FAQ_HOW_TO_PROTECT_SHARES_TITLE,
            R.string.FAQ_HOW_TO_DISABLE_SHARE_TITLE, R.string.FAQ_WHERE_DATA_ARE_STORED_TITLE,
            R.string.FAQ_WHAT_IS_CIPHER_KEY_TITLE, R.string.FAQ_PASSWORD_FORGOTTEN_TITLE };

    /**
     * Answer ids in the same order as faqQuestionIds; both arrays must keep the same length, or a
     * click on the last rows would index past the end of this one.
     */
    private final int[] faqAnswerIds = new int[] { R.string.FAQ_NO_VALIDATION_EMAIL_VALUE,
            R.string.FAQ_ACCOUNT_BLOCKED_VALUE, R.string.FAQ_HOW_TO_MODIFY_PASSWORD_VALUE,
            R.string.FAQ_HOW_TO_DISCONNECT_APP_VALUE, R.string.FAQ_HOW_TO_ADD_FILES_VALUE,
            R.string.FAQ_HOW_TO_DOWNLOAD_FILES_VALUE, R.string.FAQ_HOW_TO_CREATE_SHARE_LINK_VALUE,
            R.string.FAQ_HOW_TO_CREATE_SHARE_BY_MAIL_VALUE, R.string.FAQ_HOW_TO_DELETE_FILES_VALUE,
            R.string.FAQ_CAN_DOWNLOAD_FILES_ON_MOBILE_VALUE, R.string.FAQ_HOW_TO_PROTECT_SHARES_VALUE,
            R.string.FAQ_HOW_TO_DISABLE_SHARE_VALUE, R.string.FAQ_WHERE_DATA_ARE_STORED_VALUE,
            R.string.FAQ_WHAT_IS_CIPHER_KEY_VALUE, R.string.FAQ_PASSWORD_FORGOTTEN_VALUE };

    private ListView listViewFaq;

    private TextView textViewAnswer;

    /**
     * True while the answer page is showing; it outlives the view, so onViewCreated can restore
     * the answer page.
     */
    private boolean isAnswerMode;

    /**
     * Index into both id arrays of the answer last opened by showAnswer.
     */
    private int itemPosition;

    private ViewSwitcher viewSwitcher;

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_faq, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // bindViews must run first, since initializeListViewFaq and showAnswer use the bound
        // views.
        bindViews();
        initializeListViewFaq();
        // A new view's ViewSwitcher starts on its first child (the list), so showAnswer's showNext
        // moves it to the answer again.
        if (isAnswerMode)
            showAnswer(itemPosition);
    }

    private void bindViews() {
        listViewFaq = (ListView) findView(R.id.listViewFaq);
        textViewAnswer = (TextView) findView(R.id.textViewAnswer);
        viewSwitcher = (ViewSwitcher) findView(R.id.viewSwitcher);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The base class gets the item first; only the home item is handled here.
        if (super.onOptionsItemSelected(item))
            return true;

        if (item.getItemId() == android.R.id.home) {
            onMenuHome();
            return true;
        }
        return false;
    }

    @Override
    public boolean onBackPressed() {
        // Clears the answer, restores the FAQ title and flips back to the list. Returning true
        // tells the hosting activity the press was consumed, so it does not also close.
        if (isAnswerMode) {
            textViewAnswer.setText("");
            getSupportActionBar().setTitle(R.string.FAQ);
            viewSwitcher.showPrevious();
            isAnswerMode = false;
            return true;
        } else
            return super.onBackPressed();
    }

    public boolean isAnswerMode() {
        return isAnswerMode;
    }

    /**
     * Home acts like back while an answer is open, otherwise it closes the host activity.
     */
    private void onMenuHome() {
        if (isAnswerMode)
            onBackPressed();
        else
            getActivity().finish();
    }

    private void showAnswer(int position) {
        itemPosition = position;
        // Each answer string gets one format argument: the WEBSITE string for the
        // no-validation-email entry and APP_NAME for every other entry. For example position 0
        // maps to FAQ_NO_VALIDATION_EMAIL_VALUE and gets WEBSITE, position 1 gets APP_NAME. Java's
        // String.format ignores an argument the string has no placeholder for.
        final String answer = String.format(getString(faqAnswerIds[itemPosition]),
                faqAnswerIds[itemPosition] == R.string.FAQ_NO_VALIDATION_EMAIL_VALUE ? getString(R.string.WEBSITE)
                        : getString(R.string.APP_NAME));
        // The action bar title is formatted with APP_NAME for every entry.
        final String title = String.format(getString(faqQuestionIds[itemPosition]), getString(R.string.APP_NAME));

        getSupportActionBar().setTitle(title);
        textViewAnswer.setText(answer);
        // The mode is set before the flip, so a back press afterwards finds answer mode and flips
        // back.
        isAnswerMode = true;
        viewSwitcher.showNext();
    }

    private void initializeListViewFaq() {
        listViewFaq.setAdapter(new FaqItemsAdapter());
        listViewFaq.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showAnswer(position);
            }
        });
    }

    /**
     * Adapter backed by faqQuestionIds; row positions equal array indices, which the click
     * listener passes to showAnswer.
     */
    public class FaqItemsAdapter extends BaseAdapter {
        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            View view;
            // A recycled row is reused; its ViewHolder, kept in the view tag, means findViewById
            // runs only once per row view.
            if (convertView == null) {
                final LayoutInflater inflater = getActivity().getLayoutInflater();
                view = inflater.inflate(R.layout.listitem_faq_item, null);
            } else
                view = convertView;

            ViewHolder holder = (ViewHolder) view.getTag();
            if (holder == null) {
                holder = new ViewHolder();
                holder.textViewTitle = (TextView) view.findViewById(R.id.textViewTitle);
                view.setTag(holder);
            }
            final String title = getItem(position);
            if (title != null) {
                holder.textViewTitle.setText(title);
            }
            return view;
        }

        @Override
        public int getCount() {
            return faqQuestionIds.length;
        }

        @Override
        public String getItem(final int position) {
            // Same argument rule as showAnswer: WEBSITE for the no-validation-email title,
            // APP_NAME for every other title.
            return String.format(getString(faqQuestionIds[position]),
                    faqQuestionIds[position] == R.string.FAQ_NO_VALIDATION_EMAIL_TITLE ? getString(R.string.WEBSITE)
                            : getString(R.string.APP_NAME));
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        private class ViewHolder {
            TextView textViewTitle;
        }
    }
}
