/*
 * Tints the icon of each item directly in a menu with one color; items without an icon are
 * skipped, and submenu items are not visited.
 */
package com.ui;

import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.Menu;
import android.view.MenuItem;

public class MenuTinter {


    public static void tintMenu(Menu menu, int color) {
        for(int i=0; i < menu.size(); i++) {
            tintItem(color, menu.getItem(i));
        }

    }


    private static void tintItem(int color, MenuItem item) {

        Drawable drawable = item.getIcon();
        if(drawable != null) {
            Drawable wrapped = DrawableCompat.wrap(drawable);
            // mutate() gives this drawable its own state, so the tint does not reach other uses of
            // the same icon resource.
            drawable.mutate();
            DrawableCompat.setTint(wrapped, color);
            item.setIcon(drawable);
        }
    }


}
