/*
 * Checks that a tag list cell built from the library's layout writes its title and detail into the
 * layout's text views, has a history view, and hides the detail view when the detail is set to
 * null.
 */
package com.nordalio.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.TextView;


import org.junit.Test;

public class UgiTagCellTest extends SdkTestBase {
    @Test
    public void cellFromLibraryLayoutShowsTitleDetailAndHasHistoryView() {
        Ugi.createSingleton(app, null);
        UgiTagCell cell = new UgiTagCell(startActivity(), null);
        cell.setTitle("3000ABCD");
        cell.setDetail("TID E2801160");
        assertEquals("3000ABCD", ((TextView) cell.findViewById(R.id.ugi_tag_list_item_title)).getText().toString());
        // The detail view is kept from here on, so the GONE check at the end is on the same view
        // that was just shown VISIBLE with text.
        TextView detail = cell.findViewById(R.id.ugi_tag_list_item_detail);
        assertEquals("TID E2801160", detail.getText().toString());
        assertEquals(View.VISIBLE, detail.getVisibility());
        assertNotNull(cell.findViewById(R.id.ugi_tag_list_item_history));
        cell.setDetail(null);
        assertEquals(View.GONE, detail.getVisibility());
    }
}
