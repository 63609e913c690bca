/*
 * Holds the full contact list in contacts and the current suggestions in shown, and implements
 * Filterable so an autocomplete field can narrow the suggestions as text is typed. Each filter
 * pass scans contacts, builds a new list of matches and swaps it into shown, leaving contacts
 * untouched; populate resets shown to everything.
 */
package com.ixlalor.mobile.android.sharebox.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.ixlalor.mobile.android.sharebox.model.bean.SBContact;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The account's contacts as suggestions of a recipient field: those whose name or email holds the
 * typed text. A picked suggestion fills the field with its email.
 */
public class SearchContactAdapter extends BaseAdapter implements Filterable {

    private final LayoutInflater inflater;
    private List<SBContact> contacts = new ArrayList<>();
    private List<SBContact> shown = new ArrayList<>();

    public SearchContactAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void populate(List<SBContact> contacts) {
        // Copies the caller's list; until the next filter pass, shown refers to this same copy.
        this.contacts = new ArrayList<>(contacts);
        shown = this.contacts;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return shown.size();
    }

    @Override
    public SBContact getItem(int position) {
        return shown.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final TextView view = (TextView) (convertView != null ? convertView
                : inflater.inflate(android.R.layout.simple_dropdown_item_1line, parent, false));
        final SBContact contact = getItem(position);
        final String name = ((contact.firstName != null ? contact.firstName : "") + " "
                + (contact.lastName != null ? contact.lastName : "")).trim();
        view.setText(name.isEmpty() ? contact.email : name + " <" + contact.email + ">");
        return view;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Runs on the filter's worker thread and only reads contacts; shown changes solely
                // in publishResults, on the UI thread.
                final List<SBContact> matching = new ArrayList<>();
                // A null or empty constraint becomes "", which every string contains, so all
                // contacts match; Locale.ROOT keeps case folding independent of the device
                // language.
                final String typed = constraint == null ? "" : constraint.toString().toLowerCase(Locale.ROOT);
                for (SBContact contact : contacts) {
                    // Matches a substring of email, first and last name joined by spaces, so
                    // typing "ann smi" finds first name "Ann", last name "Smith".
                    if ( (contact.email + " " + contact.firstName + " " + contact.lastName).toLowerCase(Locale.ROOT).contains(typed) ) {
                        matching.add(contact);
                    }
                }
                final FilterResults results = new FilterResults();
                results.values = matching;
                results.count = matching.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                shown = (List<SBContact>) results.values;
                notifyDataSetChanged();
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // Puts the email, not the displayed text, into the field.
                return ((SBContact) resultValue).email;
            }
        };
    }
}
