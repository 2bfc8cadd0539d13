// Stand-in for the maker's common library (com.lordavia.core), which no registry serves.
package com.lordavia.core.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The splash screen's "skip" counter; the app only places it.
 */
public class SkipCounterView extends TextView {
    public SkipCounterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
