/*
 * Base for fragments hosted by a BaseActivity. onAttach keeps the host in a general field and in a
 * typed field, and onCreateView calls init and returns whatever rootView it set. Menu creation is
 * forwarded to onCreateCustomOptionsMenus. mHandler passes every message to ui on the main thread,
 * so callDelayed schedules a ui call after a delay. Fragments that also implement FrameCallback
 * get onPrepare before init and onRelease on destroy.
 */
package com.evrarel.frame;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Fragment shown by a BaseActivity. Subclasses build their views in init (setting rootView), get
 * mHandler's messages in ui(msg.what, msg) and add options menu items in onCreateCustomOptionsMenus.
 */
public class BaseFragment extends Fragment implements View.OnClickListener {
    /**
     * Null when the host activity is not a BaseActivity.
     */
    public BaseActivity mDoMoActivity;
    public Activity mActivity;
    public View rootView;
    /**
     * Bound to the main looper, so ui runs on the main thread whichever thread sends the message.
     */
    public Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            ui(msg.what, msg);
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = getActivity();
        if (mActivity instanceof BaseActivity) {
            mDoMoActivity = (BaseActivity) mActivity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the framework never calls onCreateOptionsMenu below.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (this instanceof FrameCallback) {
            ((FrameCallback) this).onPrepare();
        }
        init(inflater, container, savedInstanceState);
        // Null unless init set rootView; findViewById depends on rootView being set.
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this instanceof FrameCallback) {
            ((FrameCallback) this).onRelease();
        }
    }

    /** Builds the views and sets rootView. */
    public void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    }

    /** Handles a message of mHandler on the main thread. */
    public void ui(int what, Message msg) {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        onCreateCustomOptionsMenus(menu, inflater);
    }

    public void onCreateCustomOptionsMenus(Menu menu, MenuInflater inflater) {
    }

    public MenuInflater getMenuInflater() {
        // mActivity is set in onAttach, so this works only once the fragment is attached.
        return mActivity.getMenuInflater();
    }

    /** Whether the host's toolbar floats over this fragment instead of sitting above it. */
    public boolean isToolBarFloat() {
        return false;
    }

    public View findViewById(int id) {
        return rootView.findViewById(id);
    }

    public void callDelayed(int what, long delayMillis) {
        // what becomes msg.what, and ui receives it once the delay has passed.
        mHandler.sendEmptyMessageDelayed(what, delayMillis);
    }

    @Override
    public void onClick(View v) {
    }
}
