/*
 * Declares callbacks fired when an action begins and when it ends.
 */
package com.evrarel.notes.ui;

public interface ActionCallback {
    void onActionStart();
    void onActionEnd();
}
