package com.nordalio.api;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A view component that displays a UgiTag as a list cell, with a title TextView,
 * a detail TextView and a UgiTagReadHistoryView.
 */
public class UgiTagCell extends LinearLayout
{
    /*
     * Additional public properties
     */
    public UgiTag getDisplayTag() {
        // No child views are cached. Every property looks up its child by id in the inflated
        // layout.
        UgiTagReadHistoryView readHistoryView = findViewById(R.id.ugi_tag_list_item_history);
        return readHistoryView.getDisplayTag();
    }
    public void setDisplayTag(UgiTag value) {
        UgiTagReadHistoryView readHistoryView = findViewById(R.id.ugi_tag_list_item_history);
        readHistoryView.setDisplayTag(value);

        // The history view shows only for a non-null tag with a read history. A non-null tag must
        // already have a read state.
        readHistoryView.setVisibility(
                (value != null && value.getTagReadState().getReadHistory() != null) ?
                        View.VISIBLE :
                        View.GONE);
    }

    /**
     * Gets the color to use as the theme color for this component, overriding the theme
     * color defined in the application settings, or UgiUiUtil.NULL_COLOR if no override
     * is defined.
     */
    public int getThemeColorOverride() {
        UgiTagReadHistoryView readHistoryView = findViewById(R.id.ugi_tag_list_item_history);
        return readHistoryView.getThemeColorOverride();
    }

    /**
     * Sets the color to use as the theme color for this component.
     * @param value The theme color override.
     */
    public void setThemeColorOverride(int value) {
        UgiTagReadHistoryView readHistoryView = findViewById(R.id.ugi_tag_list_item_history);
        readHistoryView.setThemeColorOverride(value);
    }
    /*
     * API: Public methods
     */

    /**
     * Initializes this component during its creation, either at runtime or in
     * designer.
     */
    public UgiTagCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.ugi_tag_list_item, this, true);

        // In the layout editor preview the inflated layout is shown unchanged. Hiding, detail
        // setup and theme coloring happen only at runtime.
        if (!isInEditMode()) {
            UgiTagReadHistoryView readHistoryView = findViewById(R.id.ugi_tag_list_item_history);
            readHistoryView.setVisibility(View.GONE);

            setDetail(null);

            /* Change colors of controls based on theme. */
            UgiUiUtil.updateThemeColorsInChildren(this);
        }
    }

    /**
     *
     * @return The cell's title.
     */
    public String getTitle() {
        TextView titleView = findViewById(R.id.ugi_tag_list_item_title);
        return titleView.getText().toString();
    }

    /**
     * Sets the cell's title.
     * @param value A title string to set.
     */
    public void setTitle(String value) {
        TextView titleView = findViewById(R.id.ugi_tag_list_item_title);
        titleView.setText(value);
    }

    /**
     *
     * @return The cell's detail string.
     */
    public String getDetail() {
        TextView detailView = findViewById(R.id.ugi_tag_list_item_detail);
        return detailView.getText().toString();
    }

    /**
     * Sets the cell's detail string.
     * @param value A detail string to set.
     */
    public void setDetail(String value) {
        // After setDetail(null) the TextView holds empty text, so getDetail returns "" rather than
        // null.
        TextView detailView = findViewById(R.id.ugi_tag_list_item_detail);
        detailView.setText(value);

        LinearLayout linearLayout = findViewById(R.id.ugi_tag_list_item_linear_layout);

        // Padding is in pixels. Without a detail line the top and bottom padding grow from 4 to 8.
        if (value != null) {
            detailView.setVisibility(View.VISIBLE);
            linearLayout.setPadding(10, 4, 5, 4);
        } else {
            detailView.setVisibility(View.GONE);
            linearLayout.setPadding(10, 8, 5, 8);
        }
    }

    /**
     * Explicitly causes this cell and its UgiTagReadHistoryView to be redrawn.
     */
    public void updateHistoryView() {
        // Invalidating this layout does not by itself redraw the child history view, so both are
        // invalidated.
        super.invalidate();
        UgiTagReadHistoryView readHistoryView = findViewById(R.id.ugi_tag_list_item_history);
        readHistoryView.invalidate();
    }
}
