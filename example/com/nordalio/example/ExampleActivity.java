/*
 * Shows an activity that lists every tag a running inventory reports, one cell per tag. onCreate
 * makes sure the Ugi singleton exists before the UgiUiActivity setup runs, then builds a title bar
 * above a scrolling vertical list. onResume opens the connection. Once connectionStateChanged sees
 * the reader connected with no inventory running, it clears the list and starts an inventory with
 * this activity as delegate, so inventoryTagFound then appends a cell per tag. The two accessors
 * let code that drives the activity, such as ExampleRunner, read the list.
 */
package com.nordalio.example;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.nordalio.api.R;
import com.nordalio.api.Ugi;
import com.nordalio.api.UgiInventory;
import com.nordalio.api.UgiInventoryDelegate;
import com.nordalio.api.UgiRfidConfiguration;
import com.nordalio.api.UgiTag;
import com.nordalio.api.UgiTagCell;
import com.nordalio.api.UgiTitleView;
import com.nordalio.api.UgiUiActivity;

/**
 * The SDK's example app: creates the SDK with the default configuration UI, shows a title bar
 * and a list of tag cells, opens the connection and, once connected, runs an inventory that
 * lists each tag found.
 */
public class ExampleActivity extends UgiUiActivity implements UgiInventoryDelegate, UgiInventoryDelegate.InventoryTagFoundListener {
    /**
     * Holds only UgiTagCell children, one per inventoryTagFound call. It is set in onCreate, and
     * the other methods rely on it already existing.
     */
    private LinearLayout tagList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The null check creates the singleton once per process, so a recreated activity reuses
        // the existing singleton and its connection state.
        if (Ugi.getSingleton() == null) {
            Ugi.createSingleton(getApplicationContext());
        }
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        UgiTitleView titleView = new UgiTitleView(this, null);
        titleView.setId(R.id.ugi_title_view);
        titleView.setTheTitle("NordaLio example");
        layout.addView(titleView);
        tagList = new LinearLayout(this);
        tagList.setOrientation(LinearLayout.VERTICAL);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(tagList);
        layout.addView(scrollView);
        setContentView(layout);
    }

    @Override
    public void onResume() {
        super.onResume();
        // the default configuration UI shows its dialogs over the current (resumed) activity
        if (!Ugi.getSingleton().isInOpenConnection()) {
            Ugi.getSingleton().openConnection();
        }
    }

    @Override
    public void connectionStateChanged() {
        Ugi ugi = Ugi.getSingleton();
        // Both conditions are needed: repeated state callbacks while connected must not start a
        // second inventory. The list is cleared first, so each new connection starts with an empty
        // list.
        if (ugi.isConnected() && ugi.getActiveInventory() == null) {
            tagList.removeAllViews();
            ugi.startInventory(this, UgiRfidConfiguration.INVENTORY_DISTANCE);
        }
    }

    @Override
    public void inventoryTagFound(UgiTag tag, UgiInventory.DetailedPerReadData[] readData) {
        // A cell is appended on every call and nothing is matched against earlier cells, so the
        // cell count equals the number of callbacks.
        UgiTagCell cell = new UgiTagCell(this, null);
        cell.setTitle(tag.getEpc().toString());
        cell.setDisplayTag(tag);
        tagList.addView(cell);
    }

    /** The tags found so far, as their cells show them. */
    public int getTagCellCount() {
        return tagList.getChildCount();
    }

    public UgiTagCell getTagCell(int index) {
        // The cast holds because inventoryTagFound is the only code that adds children to tagList.
        // index must lie in 0 to getTagCellCount() - 1.
        return (UgiTagCell) tagList.getChildAt(index);
    }
}
