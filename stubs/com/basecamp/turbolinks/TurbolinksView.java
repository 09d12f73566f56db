// Stand-in for the Turbolinks Android library (com.basecamp:turbolinks), which no registry here serves:
// the view that the layouts hold and that TurbolinksSession shows its WebView in.
package com.basecamp.turbolinks;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class TurbolinksView extends FrameLayout {
    public TurbolinksView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
