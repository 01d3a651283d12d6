/*
 * Works around Android issue 5497: with a full-screen (layout behind the system bars) window,
 * adjustResize does not shrink the content when the soft keyboard opens, so the focused field of
 * the page ends up under the keyboard. assistActivity watches the global layout of the view set
 * with setContentView (the only child of android.R.id.content) and, while
 * webviewHeightNeedChangeByKeyboard is set, gives it the height left above the keyboard. When the
 * keyboard closes, or the page clears the flag, the view gets its full height back.
 */
package com.lorvefen.tmeme;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class AndroidBug5497Workaround {

    /**
     * Set by the page through setWebviewHeightChangeByKeyboard. Off by default: the page is then
     * only told the keyboard height and moves its own content.
     */
    public static volatile boolean webviewHeightNeedChangeByKeyboard = false;

    public static void assistActivity(Activity activity) {
        new AndroidBug5497Workaround(activity);
    }

    private View mChildOfContent;
    private int usableHeightPrevious = -1;
    private boolean resized = false;
    private int originalHeight;

    private AndroidBug5497Workaround(Activity activity) {
        FrameLayout content = activity.findViewById(android.R.id.content);
        mChildOfContent = content.getChildAt(0);
        originalHeight = mChildOfContent.getLayoutParams().height;
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        });
    }

    private void possiblyResizeChildOfContent() {
        ViewGroup.LayoutParams params = mChildOfContent.getLayoutParams();

        if (!webviewHeightNeedChangeByKeyboard) {
            // The flag was cleared while the content was shrunk: give the height back once.
            if (resized) {
                resized = false;
                params.height = originalHeight;
                mChildOfContent.requestLayout();
            }
            usableHeightPrevious = -1;
            return;
        }

        int usableHeightNow = computeUsableHeight();
        if (usableHeightNow == usableHeightPrevious) {
            return;
        }
        usableHeightPrevious = usableHeightNow;

        int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
        int heightDifference = usableHeightSansKeyboard - usableHeightNow;
        if (heightDifference > usableHeightSansKeyboard / 4) {
            // More than a quarter of the screen is covered: that is the keyboard, not just a
            // system bar.
            params.height = usableHeightSansKeyboard - heightDifference;
            resized = true;
        } else if (resized) {
            params.height = originalHeight;
            resized = false;
        } else {
            return;
        }
        mChildOfContent.requestLayout();
    }

    /**
     * The bottom of the visible window frame. The window is laid out from the top of the screen
     * (behind the status bar), so the bottom edge rather than bottom - top is the height the
     * content can use.
     */
    private int computeUsableHeight() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        return r.bottom;
    }
}
