/*
 * Keeps the menu's open state and its sub-items' visibility in step. The button's click switches
 * between openFabSubItems and closeFabSubItems. setSubItemsShow adds items to or removes them from
 * hiddenSubItems, and openFabSubItems reads that set.
 */
package com.dradazo.gbrowser.misc;

import android.view.View;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The floating menu: its button opens and closes the sub-items; an item hidden with
 * setSubItemsShow stays hidden while the menu is open.
 */
public class FloatingActionMenu {
    private final List<View> subItems;
    private final Set<View> hiddenSubItems = new HashSet<>();
    private boolean isOpen;

    public FloatingActionMenu(View fabButton, View... subItems) {
        // Arrays.asList gives a fixed-size list over the passed array, so the set of sub-items is
        // fixed after construction.
        this.subItems = Arrays.asList(subItems);
        fabButton.setOnClickListener(v -> {
            if (isOpen) {
                closeFabSubItems();
            } else {
                openFabSubItems();
            }
        });
        // Starts closed, so every sub-item is GONE whatever the layout set.
        closeFabSubItems();
    }

    private void openFabSubItems() {
        isOpen = true;
        for (View item : subItems) {
            item.setVisibility(hiddenSubItems.contains(item) ? View.GONE : View.VISIBLE);
        }
    }

    public void closeFabSubItems() {
        isOpen = false;
        for (View item : subItems) {
            item.setVisibility(View.GONE);
        }
    }

    public void setSubItemsShow(View item, boolean show) {
        if (show) {
            hiddenSubItems.remove(item);
        } else {
            hiddenSubItems.add(item);
        }
        // The change also applies now: the item is shown only if the menu is open, so showing an
        // item while the menu is closed takes effect at the next open.
        item.setVisibility(isOpen && show ? View.VISIBLE : View.GONE);
    }
}
