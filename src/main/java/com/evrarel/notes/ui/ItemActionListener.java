/*
 * Listener told of an action on an item, with its data, selection state and position.
 */
package com.evrarel.notes.ui;

import com.evrarel.notes.data.ItemData;

// Item操作侦听器
public interface ItemActionListener {
    boolean onItemAction(int id, ItemData itemData, boolean selected, int position);
}
