package com.evrarel.notes.ui;

public interface ItemSelectionCallback {
    // Select item
    void setSelectedItem(int position);
    boolean isItemSelectable(int position, int selectType);
    int getItemCount2();
}
