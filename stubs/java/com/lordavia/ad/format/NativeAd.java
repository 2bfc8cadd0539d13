// Stand-in for the maker's ad service (com.lordavia.ad): a native ad that has no ad.
package com.lordavia.ad.format;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

public class NativeAd extends NativeAdLoader {
    public void setAdCount(int count) {
    }

    /** Leaves the list as it is. */
    public void bindRecyclerView(RecyclerView recyclerView, int position) {
    }

    /** Shows nothing and tells the listener there is no ad. */
    public void show(ViewGroup container) {
        if (listener != null) {
            listener.onError("no ad");
        }
    }

    public void resume() {
    }

    public void release() {
    }

    public void destroy() {
    }
}
