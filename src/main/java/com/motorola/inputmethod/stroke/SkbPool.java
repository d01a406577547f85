/*
 * Process-wide singleton caching soft keyboards and inflated views in separate portrait and
 * landscape stores keyed by layout resource id. Each getter picks the store from the context's
 * orientation, returns a matching cached entry if present, and otherwise builds one and caches it.
 * Any orientation other than portrait, or a null context, uses the landscape store. resetCachedSkb
 * empties all four stores, so later requests rebuild from resources.
 */
package com.motorola.inputmethod.stroke;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class SkbPool {
    private static SkbPool mInstance = null;

    private Vector<LatinKeyboard> mSoftKeyboards = new Vector<LatinKeyboard>();

    private Map<Integer, View> mViews = new HashMap<Integer, View>();

    private Vector<LatinKeyboard> mSoftKeyboardsLand = new Vector<LatinKeyboard>();

    private Map<Integer, View> mViewsLand = new HashMap<Integer, View>();

    /**
     * Lazily creates the single instance on first call.
     */
    public static SkbPool getInstance() {
        if (mInstance == null) {
            mInstance = new SkbPool();
        }
        return mInstance;
    }

    private SkbPool() {
    }

    /**
     * Clears the cached soft keyboards and views for both orientations.
     */
    public void resetCachedSkb() {
        mSoftKeyboards.clear();
        mSoftKeyboardsLand.clear();
        mViews.clear();
        mViewsLand.clear();
    }

    /**
     * Always creates a new soft keyboard instead of reusing a cached one.
     */
    public LatinKeyboard getSoftKeyboard(Context context, int xmlLayoutResId, int mode) {
        Vector<LatinKeyboard> softKeyboards = null;
        if (isPortrait(context)) {
            softKeyboards = mSoftKeyboards;
        } else {
            softKeyboards = mSoftKeyboardsLand;
        }

        LatinKeyboard skb;
        if (context != null) {
            skb = new LatinKeyboard(context, xmlLayoutResId, mode);
        } else {
            skb = null;
        }

        return skb;
    }

    /**
     * Linear search by resource id; the first keyboard with that id is returned, so each id is
     * cached at most once per orientation.
     */
    public synchronized LatinKeyboard getSoftKeyboard(Context context, int xmlLayoutResId) {
        Vector<LatinKeyboard> softKeyboards = null;
        if (isPortrait(context)) {
            softKeyboards = mSoftKeyboards;
        } else {
            softKeyboards = mSoftKeyboardsLand;
        }

        LatinKeyboard skb = null;
        int i = 0;
        for (i = 0; i < softKeyboards.size(); i++) {
            skb = softKeyboards.elementAt(i);
            if (skb.getXmlResId() == xmlLayoutResId) {
                return skb;
            }
        }
        // A null context cannot build a keyboard, so null is returned and nothing is cached.
        if (context != null) {
            skb = new LatinKeyboard(context, xmlLayoutResId);
            if (skb != null) {
                softKeyboards.add(skb);
            }
        } else {
            skb = null;
        }

        return skb;
    }

    public View getView(Context context, LayoutInflater inflater, int xmlViewResId) {
        Map<Integer, View> views = null;
        if (isPortrait(context)) {
            views = mViews;
        } else {
            views = mViewsLand;
        }

        View view = null;
        // A cached view is detached from its current parent so the caller can add it to a new
        // container.
        if (views.containsKey(xmlViewResId)) {
            view = views.get(xmlViewResId);
            if (view != null) {
                ViewParent vp = view.getParent();
                if (vp != null && vp instanceof ViewGroup) {
                    ViewGroup parent = (ViewGroup) view.getParent();
                    parent.removeView(view);
                }
                return view;
            }
        }
        if (context != null && inflater != null) {
            // Inflated with no parent, so it can be attached anywhere later.
            view = inflater.inflate(xmlViewResId, null);
            if (view != null) {
                views.put(xmlViewResId, view);
            }
        } else {
            view = null;
        }

        return view;
    }

    private boolean isPortrait(Context context) {
        boolean bRet = false;

        if (context != null) {
            Configuration config = context.getResources().getConfiguration();
            if (Configuration.ORIENTATION_PORTRAIT == config.orientation) {
                bRet = true;
            }
        }

        return bRet;
    }
}
