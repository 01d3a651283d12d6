/*
 * Stand-in for androidx.viewbinding.ViewBindings (androidx viewbinding library), which is not
 * served here. Only findChildViewById is called, by the bind methods in databinding/.
 */
package androidx.viewbinding;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;

public class ViewBindings {

    private ViewBindings() {
    }

    /**
     * Like View.findViewById, but looks only below the root: each child of a ViewGroup root is
     * searched in turn (with its own descendants) and the first match is returned. A root that is
     * not a ViewGroup, or no match, gives null. The root itself is never matched.
     */
    @Nullable
    @SuppressWarnings("unchecked")
    public static <T extends View> T findChildViewById(View rootView, @IdRes int id) {
        if (!(rootView instanceof ViewGroup)) {
            return null;
        }
        final ViewGroup rootViewGroup = (ViewGroup) rootView;
        final int childCount = rootViewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View view = rootViewGroup.getChildAt(i).findViewById(id);
            if (view != null) {
                return (T) view;
            }
        }
        return null;
    }
}
