/*
 * Hosts the app's sections behind a navigation drawer, sending users without stored credentials to
 * the login screen first. The drawer's position indexes both the title list and sections;
 * showSection builds a fresh fragment for that position, and currentSection is saved so a
 * recreated activity restores the title and rebinds the fragment the FragmentManager restored. The
 * search action view forwards expand and submit to the shown fragment through
 * MainActivityFragment, and fragments call back through MainActivityFragmentListener. Back closes
 * an open drawer first, then lets the fragment consume it.
 */
package com.ixlalor.mobile.android.sharebox.activity.main;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.favorite.FavoritePhoneFragment;
import com.ixlalor.mobile.android.sharebox.activity.favorite.FavoriteTabletFragment;
import com.ixlalor.mobile.android.sharebox.activity.file.fragment.FilePhoneFragment;
import com.ixlalor.mobile.android.sharebox.activity.file.fragment.FileTabletFragment;
import com.ixlalor.mobile.android.sharebox.activity.note.NotesFragment;
import com.ixlalor.mobile.android.sharebox.utils.UIUtils;
import com.ixlalor.mobile.android.sharebox.ShareBoxApplication;
import com.ixlalor.mobile.android.sharebox.activity.EnterPinCodeActivity;
import com.ixlalor.mobile.android.sharebox.activity.ext.BaseShareboxActivity;
import com.ixlalor.mobile.android.sharebox.activity.gallery.fragment.GalleryPhoneFragment;
import com.ixlalor.mobile.android.sharebox.activity.gallery.fragment.GalleryTabletFragment;
import com.ixlalor.mobile.android.sharebox.activity.settings.SettingsFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * The launcher: a navigation drawer to the app's sections and a search field in the action bar
 * that the shown section handles.
 */
public class MainActivity extends BaseShareboxActivity implements MainActivityFragmentListener {

    /**
     * Saved-state key for currentSection.
     */
    private static final String STATE_SECTION = "section";

    /** A drawer entry: its title and the fragment that shows it. */
    private static class Section {
        final int titleResId;
        /**
         * A supplier rather than a fragment, so each choice of the section builds a new instance.
         */
        final Supplier<Fragment> fragment;

        Section(int titleResId, Supplier<Fragment> fragment) {
            this.titleResId = titleResId;
            this.fragment = fragment;
        }
    }

    /**
     * Index in this list equals the row position in the drawer.
     */
    private final List<Section> sections = new ArrayList<>();
    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Null until onCreateOptionsMenu runs; setSearchQuery and collapseSearch check for that.
     */
    private MenuItem searchItem;
    private int currentSection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without stored credentials the activity hands over to login and returns before any view
        // is set up.
        if ( !getShareBoxApplication().getPreferencesService().containsCredentials() ) {
            startActivity(ShareBoxApplication.loginActivityIntent(this));
            finish();
            return;
        }
        EnterPinCodeActivity.askOnOpen(this);
        setContentView(R.layout.activity_main);
        // Sections must be filled before their titles are read for the drawer.
        addSections();

        drawerLayout = findViewById(R.id.main_drawer_layout);
        drawerList = findViewById(R.id.main_drawer);
        List<String> titles = new ArrayList<>();
        for (Section section : sections) {
            titles.add(getString(section.titleResId));
        }
        // The activated row layout shows the row marked by setItemChecked in showSection as
        // selected.
        drawerList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_activated_1, titles));
        drawerList.setOnItemClickListener((parent, view, position, id) -> showSection(position));
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        // The up button becomes the drawer toggle; its taps reach drawerToggle in
        // onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Brings the toggle's icon in line with the drawer's current open or closed state.
        drawerToggle.syncState();

        // A first launch opens section 0, the documents. On recreation the FragmentManager has
        // already restored the content fragment, so only the index, title and listener are
        // restored and no new fragment replaces it.
        if ( savedInstanceState == null ) {
            showSection(0);
        } else {
            currentSection = savedInstanceState.getInt(STATE_SECTION);
            setSectionTitle();
            attach(getSupportFragmentManager().findFragmentById(R.id.main_content));
        }
    }

    /** The app's sections, in the drawer's order. */
    private void addSections() {
        final boolean phone = UIUtils.isPhoneDevice(this);
        sections.add(new Section(R.string.MY_DOCUMENTS, () -> phone ? new FilePhoneFragment() : new FileTabletFragment()));
        sections.add(new Section(R.string.FAVORITES, () -> phone ? new FavoritePhoneFragment() : new FavoriteTabletFragment()));
        sections.add(new Section(R.string.GALLERY, () -> phone ? new GalleryPhoneFragment() : new GalleryTabletFragment()));
        sections.add(new Section(R.string.NOTES, NotesFragment::new));
        sections.add(new Section(R.string.SETTINGS, SettingsFragment::new));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SECTION, currentSection);
    }

    void showSection(int position) {
        collapseMenuDrawer();
        // The drawer still closes for a position past the end, say 5 with five sections, but
        // nothing else changes.
        if ( position >= sections.size() ) {
            return;
        }
        currentSection = position;
        drawerList.setItemChecked(position, true);
        setSectionTitle();
        Fragment fragment = sections.get(position).fragment.get();
        // The listener is set before the transaction is committed, so the fragment has it once it
        // runs.
        attach(fragment);
        getSupportFragmentManager().beginTransaction().replace(R.id.main_content, fragment).commit();
        // Rebuilds the options menu, which runs onCreateOptionsMenu again and refreshes
        // searchItem.
        invalidateOptionsMenu();
    }

    private void setSectionTitle() {
        if ( currentSection < sections.size() ) {
            setTitle(sections.get(currentSection).titleResId);
        }
    }

    private void attach(Fragment fragment) {
        if ( fragment instanceof MainActivityFragment ) {
            ((MainActivityFragment) fragment).setListener(this);
        }
    }

    /**
     * Null when the content area is empty or holds a fragment that is not a MainActivityFragment,
     * such as SettingsFragment, which extends ListFragment.
     */
    private MainActivityFragment shownFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_content);
        return fragment instanceof MainActivityFragment ? (MainActivityFragment) fragment : null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        searchItem = menu.findItem(R.id.menu_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        // Opening the search tells the fragment; closing returns true without telling it.
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                MainActivityFragment fragment = shownFragment();
                if ( fragment != null ) {
                    fragment.onSearchOpen();
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                return true;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                MainActivityFragment fragment = shownFragment();
                if ( fragment != null ) {
                    fragment.onSearchStart(query);
                }
                // Focus leaves the field once the query has been handed on.
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves typing unhandled: the fragment searches only on submit.
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle sees the up button tap before anything else.
        if ( drawerToggle.onOptionsItemSelected(item) ) {
            return true;
        }
        if ( item.getItemId() == R.id.menu_logout ) {
            getShareBoxApplication().logout(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        final MainActivityFragment fragment = shownFragment();
        // Back first closes an open drawer; otherwise the fragment may consume it, and only if
        // there is none or it declines does the activity go back.
        if ( drawerLayout.isDrawerOpen(GravityCompat.START) ) {
            collapseMenuDrawer();
        } else if ( fragment == null || !fragment.onBackPressed() ) {
            super.onBackPressed();
        }
    }

    @Override
    public void setSearchQuery(String query) {
        if ( searchItem != null ) {
            // The view is expanded before setQuery so the text lands in the visible field; false
            // fills it without submitting.
            searchItem.expandActionView();
            ((SearchView) searchItem.getActionView()).setQuery(query, false);
        }
    }

    @Override
    public void collapseSearch() {
        if ( searchItem != null ) {
            searchItem.collapseActionView();
        }
    }

    @Override
    public void collapseMenuDrawer() {
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    @Override
    public int getDarkCloudColor() {
        return ContextCompat.getColor(this, R.color.dark_cloud);
    }
}
