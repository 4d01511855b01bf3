package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import resources.LayoutIds;

import java.util.ArrayList;

/**
 * Adapter over a fixed array of items filled by Builder; it is also the click listener for every
 * row view it inflates.
 */
public class PreferenceAdapter extends BaseAdapter implements View.OnClickListener
{
    /**
     * Defines the interface that will handle 'onClick' for all items.
     */
    public interface ItemListener {

        /**
         * The item has been tapped.
         * 
         * @param item
         *            the tapped item
         * @return {@code true} if the click was handled.
         */
        boolean onItemClick(Item item);

    }

    public SharedPreferences preferences;

    public LayoutInflater    inflater;

    public ItemListener      listener;

    /**
     * Null until Builder.build assigns it; getCount, getItem, getView and findItem index it
     * directly.
     */
    public Item[]            items;

    public PreferenceAdapter(Context context) {
        super();
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.inflater = LayoutInflater.from(context);
        this.listener = null;
        this.items = null;
    }

    /**
     * Returns the number of items.
     */
    @Override
    public int getCount() {
        return items.length;
    }

    /**
     * Returns the item at a defined position.
     */
    @Override
    public Item getItem(int position) {
        return items[position];
    }

    /**
     * Returns the id of an item. In this adapter, the id is the position in the list.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * A way to get the context.
     * 
     * @return the context associated with this adapter.
     */
    public Context getContext2() {
        return inflater.getContext();
    }

    /**
     * A way to get the preferences.
     *
     * @return the preferences associated with this adapter.
     */
    public SharedPreferences getPreferences() {
        return preferences;
    }

    /**
     * Sets the listener that will be notified when the user taps on an item.
     * 
     * @param listener
     *            the new listener.
     */
    public void setListener(ItemListener listener) {
        this.listener = listener;
    }

    /**
     * Skips the refresh while items is still null, so an Item.setSummary call before build does
     * not reach BaseAdapter.
     */
    @Override
    public void notifyDataSetChanged() {
        if (this.items != null) {
            super.notifyDataSetChanged();
        }
    }

    /**
     * Implements {@link View.OnClickListener#onClick(View)}.
     */
    @Override
    public void onClick(View view) {
        /*
         * Let the listener handle the tapped item.
         */
        listener.onItemClick((Item) view.getTag());
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        Item item = items[position];
        int id = item.getLayoutId();
        // A recycled row is reused only when its tagged item has the same layout id, because a
        // category title and a preference row have different view trees.
        if ((convertView == null) || (id != ((Item) convertView.getTag()).getLayoutId()))
        {
            convertView = inflater.inflate(id, parent, false);
            convertView.setOnClickListener(this);
        }
        // The tag follows the item shown, also in a reused row; the layout comparison above and
        // onClick read it.
        convertView.setTag(item);
        // bindView gets the id computed here, so binding always matches the layout that was
        // inflated.
        return item.bindView(id, convertView);
    }

    /**
     * Searches the items for the one given by the key.
     *
     * @param key
     *            the key.
     * @return the corresponding item, or null if not found.
     */
    public Item findItem(String key) {
        // A null key returns null without scanning; entries with a null key, such as titles, never
        // match, and the first match wins on duplicate keys.
        for (int i = 0; ((key != null) && (i < items.length)); i++) {
            if ((items[i].key != null) && items[i].key.equals(key)) {
                return items[i];
            }
        }

        return null;
    }

    /**
     * Item is an inner class, so each created item is bound to this adapter and its setSummary
     * refreshes this adapter.
     */
    public final Item createItem(String key, String title, String summary) {
        return new Item(key, title, summary);
    }

    /**
     * An item ready to be displayed in the list.
     */
    public class Item {

        public String key;
        public String title;
        public String summary;

        public Item(String key, String title, String summary) {
            super();
            this.key = key;
            this.title = title;
            this.summary = summary;
        }

        /**
         * Defines a getter for the key of each item.
         * 
         * @return the key that defines this preference.
         */
        public String getKey() {
            return key;
        }

        /**
         * Returns the layout id to use to build the view for this item.
         */
        public int getLayoutId() {
            // A null summary marks a category title: addTitle passes null while addItemRes passes
            // "", so an empty summary still gives a preference row.
            return (summary == null ? android.R.layout.preference_category : LayoutIds.preferenceItem);
        }

        /**
         * Sets a new summary and refresh the view.
         */
        public void setSummary(String summary) {
            // Changing summary between null and non-null also switches the layout id that getView
            // uses for this item.
            this.summary = summary;
            notifyDataSetChanged();
        }

        /**
         * Build the view.
         * 
         * @param layoutId
         *            The layout to use to build a view for this item.
         * @param view
         *            The element to (re)use for this view.
         * @return the bound view.
         */
        public View bindView(int layoutId, View view) {
            // The category layout's root is itself the TextView, so it is cast directly instead of
            // searched by id.
            if (layoutId == android.R.layout.preference_category) {
                TextView title = (TextView) view;
                title.setText(this.title);
            }
            else if (layoutId == LayoutIds.preferenceItem) {
                TextView title = (TextView) view.findViewById(android.R.id.title);
                title.setText(this.title);
                TextView summary = (TextView) view.findViewById(android.R.id.summary);
                summary.setText(this.summary);
            }

            return view;
        }

    }

    /**
     * Use this builder to fill the adapter with items.
     */
    public static class Builder
    {
        public PreferenceAdapter    adapter;

        public ArrayList<Item> entries;

        public Builder(Context context) {
            this.adapter = new PreferenceAdapter(context);
            this.entries = new ArrayList<Item>();
        }

        public Builder addTitleRes(int resId)
        {
            return addTitle(adapter.inflater.getContext().getString(resId));
        }

        public Builder addTitle(String title)
        {
            return addItem(null, title, null);
        }

        public Builder addItemRes(String key, int resId) {
            return addItem(key, adapter.inflater.getContext().getString(resId), "");
        }

        public Builder addItem(String key, String title, String summary) {

            entries.add(adapter.createItem(key, title, summary));
            return this;
        }

        /**
         * Each call reallocates items from entries and returns the same adapter, so calling it
         * again after more adds replaces the array.
         */
        public PreferenceAdapter build()
        {
            // Allocate the item array in the adapter.
            adapter.items = new Item[entries.size()];

            // Copy the items.
            entries.toArray(adapter.items);
            
            return adapter;
        }
    }
}
