// Stand-in for the maker's ad service (com.lordavia.ad).
package com.lordavia.ad.format;

/**
 * Loads native ads and reports to its listener.
 */
public class NativeAdLoader {
    public interface Listener {
        void onLoaded();

        void onError(String error);

        void onResult(int num);
    }

    protected Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
