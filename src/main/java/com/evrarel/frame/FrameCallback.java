/*
 * Hooks that BaseFragment detects by instanceof and calls around view creation and destruction.
 */
package com.evrarel.frame;

/**
 * Lifecycle callbacks of a BaseFragment that implements it: onPrepare before its views are made
 * (init), onRelease when it is destroyed.
 */
public interface FrameCallback {
    void onPrepare();

    void onRelease();
}
