/*
 * Base for the SDK's DialogFragments. Subclasses call setTranBkg once their dialog exists, so only
 * their layout draws, and Callback carries the privacy row's two link taps.
 */
package com.obraren.antiaddictionsdk.login.dialogs;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import androidx.fragment.app.DialogFragment;

/**
 * 弹窗基类。窗口背景透明，弹窗的外观和最小宽度由布局决定。
 */
public class BaseMinWidthDialog extends DialogFragment {

    /**
     * 设置透明窗口背景，在 onCreateView 中调用
     */
    protected void setTranBkg() {
        // requireDialog throws IllegalStateException while the fragment has no dialog yet.
        requireDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * 隐私勾选框中两个条目的点击
     */
    public interface Callback {
        /**
         * 用户协议点击
         */
        void onUserAgreementClick();

        /**
         * 隐私政策点击
         */
        void onPrivacyPolicyClick();
    }
}
