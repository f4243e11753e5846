package com.dradazo.gbrowser.misc;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * In a full-screen activity the window does not resize for the soft keyboard, so the focused
 * input can end up under it. While the keyboard is up, this fits the content view's child to the
 * visible area, and gives it back its full height when the keyboard goes.
 */
public class AndroidBug5497Workaround {

    /**
     * Call this after setContentView, since the content view's first child is looked up now. The
     * registered listener holds the instance, so the caller need not keep it.
     */
    public static void assistActivity(Activity activity) {
        new AndroidBug5497Workaround(activity);
    }

    private final View childOfContent;
    private final ViewGroup.LayoutParams childLayoutParams;
    private int usableHeightPrevious;

    private AndroidBug5497Workaround(Activity activity) {
        FrameLayout content = activity.findViewById(android.R.id.content);
        childOfContent = content.getChildAt(0);
        childLayoutParams = childOfContent.getLayoutParams();
        childOfContent.getViewTreeObserver().addOnGlobalLayoutListener(this::possiblyResizeChildOfContent);
    }

    private void possiblyResizeChildOfContent() {
        Rect visible = new Rect();
        childOfContent.getWindowVisibleDisplayFrame(visible);
        // The bottom edge is used rather than the height, so space taken at the top is not counted
        // as hidden.
        int usableHeightNow = visible.bottom;
        // Layout passes are frequent. Acting only on a change keeps requestLayout from running on
        // every pass. Because the stored height starts at 0, the first pass always acts.
        if (usableHeightNow != usableHeightPrevious) {
            int fullHeight = childOfContent.getRootView().getHeight();
            // More than a quarter of the screen hidden means the keyboard is up.
            if (fullHeight - usableHeightNow > fullHeight / 4) {
                // For example, a root 1920 high with a visible bottom of 1000: 920 hidden is more
                // than 480, so the child becomes 1000 tall.
                childLayoutParams.height = usableHeightNow;
            } else {
                childLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            }
            childOfContent.requestLayout();
            usableHeightPrevious = usableHeightNow;
        }
    }
}
