/*
 * Shows one shared loading dialog that cannot be cancelled, with a frame animation over a dimmed,
 * transparent window. addLoading creates the dialog on first use or for a new context, and shows
 * it. removeLoading dismisses it and drops the reference, so the next addLoading builds a fresh
 * dialog with the context it is given.
 */
package com.lorvefen.tmeme.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.lorvefen.tmeme.R;

public class LoadingDialog extends Dialog {
    private static LoadingDialog instance;
    private ImageView iv_ing;
    private AnimationDrawable mAnimationDrawable;
    public static LoadingDialog addLoading(Context context){
        // A dialog is built when none exists or the last one was built for another context (a
        // screen that may be gone); otherwise the dialog is reused.
        if (instance == null || ((ContextWrapper) instance.getContext()).getBaseContext() != context){
            instance = new LoadingDialog(context);
        }
        instance.show();

        return instance;
    }

    public static void removeLoading(){
        if (instance != null){
            instance.dismiss();
            instance = null;
        }
    }

    private LoadingDialog(Context context) {
        super(context);
    }

    private LoadingDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    private LoadingDialog(Context context,boolean cancelable,DialogInterface.OnCancelListener listener) {
        super(context, cancelable, listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature has to run before setContentView, otherwise Android throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        getWindow().setDimAmount(0.6f);
        setContentView(R.layout.dialog_loading);
        // The empty AnimationDrawable is passed to Utils.getAnimationDrawable, whose result
        // becomes the image's background. The same field is the one started and stopped below.
        mAnimationDrawable = new AnimationDrawable();
        // Back presses and outside touches are ignored, so the dialog closes only through dismiss.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        iv_ing = findViewById(R.id.iv_ing);
        iv_ing.setBackground(Utils.getAnimationDrawable(mAnimationDrawable));
        animLoadingStart();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The animation restarts each time the dialog becomes visible, and onStop halts it while
        // the dialog is hidden.
        animLoadingStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        animLoadingEnd();
    }

    public void animLoadingStart() {
        if (mAnimationDrawable != null)
            mAnimationDrawable.start();
    }

    /**
     * 结束加载动画
     */
    public void animLoadingEnd() {
        if (mAnimationDrawable != null)
            mAnimationDrawable.stop();
    }
}
