/*
 * Lists changelog versions in a ListView backed by the static ChangelogSource.sVersions list.
 * After the layout is inflated, onViewCreated binds the list view and attaches a NewsAdapter. The
 * adapter reads the shared list directly for both count and items, so rows show whatever that list
 * holds when the adapter is queried. Each row shows a version label above that version's entries,
 * joined into one text as dash-prefixed lines.
 */
package com.ixlalor.mobile.android.sharebox.activity.settings.news;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.main.MainActivityFragment;
import com.ixlalor.mobile.android.sharebox.model.ChangelogSource;

/**
 * Fragment listing the changelog entries.
 */
public class NewsFragment extends MainActivityFragment {

    private ListView listViewNews;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_news, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews();
        initializeListViewNews();
    }

    private void bindViews() {
        listViewNews = (ListView) findView(R.id.listViewNews);
    }

    private void initializeListViewNews() {
        final NewsAdapter newsAdapter = new NewsAdapter();
        listViewNews.setAdapter(newsAdapter);
    }

    public class NewsAdapter extends BaseAdapter {

        /**
         * One builder is shared by all getView calls rather than created per row. It is cleared
         * before each row is built, so it only ever holds the text of the row being bound.
         */
        private StringBuilder mBuilder = new StringBuilder();

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.listitem_news, parent, false);
            }

            // Recycled rows keep their holder in the view tag, so findViewById runs only once per
            // inflated row.
            ViewHolder holder = (ViewHolder) convertView.getTag();

            // Create holder
            if (holder == null) {
                holder = new ViewHolder();
                holder.tvNews = (TextView) convertView.findViewById(R.id.news);
                holder.tvVersion = (TextView) convertView.findViewById(R.id.version);
                convertView.setTag(holder);
            }

            // Get item
            final ChangelogSource.ChangelogVersion item = getItem(position);
            if (item != null) {
                holder.tvVersion.setText(item.version);
                // Append all entries
                mBuilder.setLength(0);
                for (ChangelogSource.ChangelogEntry entry : item.entries) {
                    // Each entry holds a string resource id, which is resolved through the
                    // fragment's getString.
                    mBuilder.append("- ").append(getString(entry.textId)).append("\n");
                }
                // Drop the trailing line break
                mBuilder.setLength(mBuilder.length() - 1);
                // Example: entries resolving to "A" and "B" build "- A\n- B\n". Trimming one
                // character leaves "- A\n- B".
                holder.tvNews.setText(mBuilder.toString());
            }
            return convertView;
        }

        @Override
        public int getCount() {
            return ChangelogSource.sVersions.size();
        }

        @Override
        public ChangelogSource.ChangelogVersion getItem(final int location) {
            return ChangelogSource.sVersions.get(location);
        }

        @Override
        public long getItemId(final int position) {
            // The list position doubles as the row id.
            return position;
        }

        @Override
        public boolean isEnabled(final int position) {
            // Every position returns false, so rows are display-only and never respond to taps.
            return false;
        }

        class ViewHolder {
            TextView tvNews;
            TextView tvVersion;
        }
    }
}
