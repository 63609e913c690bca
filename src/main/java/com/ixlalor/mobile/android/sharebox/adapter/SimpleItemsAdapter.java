/*
 * Keeps the items to list and a separate list of disabled items. A row is disabled when its item
 * is contained in the disabled list, so the test relies on Item equality. The ListView asks
 * isEnabled for each row because areAllItemsEnabled returns false, and getView fades disabled
 * rows.
 */
package com.ixlalor.mobile.android.sharebox.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.utils.FileUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain list of items (name and icon), as the folder pickers show them. Disabled items are
 * greyed out and cannot be clicked, so that a folder cannot be picked as its own destination.
 */
public class SimpleItemsAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private ArrayList<Item> items = new ArrayList<Item>();
    private ArrayList<Item> disabledItems = new ArrayList<Item>();

    public SimpleItemsAdapter(final Context context) {
        inflater = LayoutInflater.from(context);
    }

    /**
     * Copies into the current list in place; if setItems stored a caller's list, that list is the
     * one changed.
     */
    public void populate(final List<Item> newItems) {
        items.clear();
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, not a copy; changes made through it appear only after
     * notifyDataSetChanged.
     */
    public ArrayList<Item> getItems() {
        return items;
    }

    /**
     * Keeps the given list itself; null becomes an empty list.
     */
    public void setItems(final ArrayList<Item> items) {
        this.items = items != null ? items : new ArrayList<Item>();
        notifyDataSetChanged();
    }

    public ArrayList<Item> getDisabledItems() {
        return disabledItems;
    }

    public void setDisabledItems(final ArrayList<Item> disabledItems) {
        this.disabledItems = disabledItems != null ? disabledItems : new ArrayList<Item>();
        notifyDataSetChanged();
    }

    /**
     * Adds to the existing disabled items instead of replacing them.
     */
    public void disableItems(final ArrayList<Item> toDisable) {
        disabledItems.addAll(toDisable);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Item getItem(final int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Must be false, or the ListView skips isEnabled and every row stays clickable.
        return false;
    }

    @Override
    public boolean isEnabled(final int position) {
        return !disabledItems.contains(items.get(position));
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        if ( convertView == null ) {
            convertView = inflater.inflate(R.layout.listitem_simple_item, parent, false);
        }
        final Item item = getItem(position);
        ((TextView) convertView.findViewById(R.id.textViewName)).setText(item.name);
        ((ImageView) convertView.findViewById(R.id.imageViewIcon)).setImageResource(
                item.isDir ? R.drawable.ic_type_folder : FileUtils.getIconResourceByExtension(item.name));
        // Alpha is set on both branches, because a recycled view keeps its previous alpha;
        // disabled rows are drawn at 0.4.
        convertView.setAlpha(isEnabled(position) ? 1f : 0.4f);
        return convertView;
    }
}
