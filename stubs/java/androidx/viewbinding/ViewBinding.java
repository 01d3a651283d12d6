/*
 * Stand-in for androidx.viewbinding.ViewBinding (androidx viewbinding library), which is not
 * served here. The generated binding classes in databinding/ implement it; only getRoot is called.
 */
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

public interface ViewBinding {
    /**
     * The outermost view of the bound layout.
     */
    @NonNull
    View getRoot();
}
