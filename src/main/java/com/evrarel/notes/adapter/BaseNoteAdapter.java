/*
 * Keeps multi-select state for a RecyclerView adapter over grouped items: groups holds the item
 * lists, currentGroup picks which one getCurrentChildren returns, and selectedItems records the
 * picked items. isChecked folds ids from selectedIds into selectedItems as items are queried, and
 * toggleItem flips both the list and the item's checked flag, so getSelectedCount and
 * getSelectedItems reflect both sources.
 */
package com.evrarel.notes.adapter;

import android.support.v7.widget.RecyclerView;

import com.evrarel.notes.data.ImageFolder;
import com.evrarel.notes.data.ItemData;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseNoteAdapter<VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> {

    private static final String TAG = BaseNoteAdapter.class.getSimpleName();
    protected List<ImageFolder> groups = new ArrayList<>();
    protected List<ItemData> selectedItems = new ArrayList<>();
    protected ArrayList<String> selectedIds = null;
    public int currentGroup = 0;

    public BaseNoteAdapter() {

    }


    /**
     * An item whose id is in selectedIds is added to selectedItems the first time it is queried,
     * so preselected ids become real selections lazily; the answer then comes from the list alone.
     */
    public boolean isChecked(ItemData item) {

        if (selectedIds != null && selectedIds.contains(item.getId()) && !selectedItems.contains(item)) {
            selectedItems.add(item);
        }

        return getSelectedItems().contains(item);
    }


    public void setCurrentGroup(int currentGroup) {
        this.currentGroup = currentGroup;
    }

    public void toggleItem(ItemData item) {

        if (selectedItems.contains(item)) {
            selectedItems.remove(item);
            item.checked = false;

            // Dropping the id as well keeps the next isChecked call from re-adding the item that
            // was just deselected.
            if (selectedIds != null && selectedIds.contains(item.getId()))
                selectedIds.remove(item.getId());

        } else {
            selectedItems.add(item);
            item.checked = true;
        }

    }

    public int getSelectedCount() {
        return selectedItems.size();
    }

    /**
     * Throws when currentGroup is outside the range of groups, for example 0 while groups is still
     * empty.
     */
    public List<ItemData> getCurrentChildren() {
        return groups.get(currentGroup).getItems();
    }

    public List<ItemData> getSelectedItems() {
        return selectedItems;
    }


}
