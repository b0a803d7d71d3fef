/*
 * Shows the launcher list and opens whatever is tapped. onCreate fills the rows from the title
 * resources in order and appends the store entry. onListItemClick maps a tapped row's position to
 * the class at the same index in PAGES, or to the store link for the last row.
 */
package com.mivorio.dev137436.app217442;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the app's pages by their titles, and the store link last.
 */
public class MainActivity extends ListActivity {

    /** The pages, each by its title string and its activity. */
    static final int[] PAGE_TITLES = {
            R.string.Custompage519870_activity_title,
            R.string.Radio25999_activity_title,
            R.string.Radio26000_activity_title,
            R.string.Radio26001_activity_title,
            R.string.Radio26002_activity_title,
            R.string.Radio26003_activity_title,
            R.string.Radio26004_activity_title,
            R.string.Radio26005_activity_title,
            R.string.Radio26006_activity_title,
            R.string.Radio26007_activity_title,
            R.string.Radio53479_activity_title,
    };
    /**
     * Must keep the same length and order as PAGE_TITLES, since a row's position indexes both
     * arrays.
     */
    static final Class<?>[] PAGES = {
            Custompage519870.class,
            Radio25999.class,
            Radio26000.class,
            Radio26001.class,
            Radio26002.class,
            Radio26003.class,
            Radio26004.class,
            Radio26005.class,
            Radio26006.class,
            Radio26007.class,
            Radio53479.class,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayAdapter<String> entries = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        for (int title : PAGE_TITLES) {
            entries.add(getString(title));
        }
        // Added after every page title, so with the eleven pages here it sits at position 11.
        entries.add(getString(R.string.Market150713_title));
        setListAdapter(entries);
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // Positions 0 to 10 open pages; position 11, equal to PAGES.length, falls through to the
        // store link.
        if (position < PAGES.length) {
            startActivity(new Intent(this, PAGES[position]));
        } else {
            new Market150713().runIntent(this);
        }
    }
}
