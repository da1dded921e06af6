/*
 * Inflates the privacy row into itself, reports whether its box is ticked, and passes taps on the
 * two link texts to whichever Callback is set at the moment of the tap.
 */
package com.obraren.antiaddictionsdk.login.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.obraren.antiaddictionsdk.R;
import com.obraren.antiaddictionsdk.login.dialogs.BaseMinWidthDialog;

/**
 * 隐私协议勾选框：初始不勾选，用户协议和隐私政策是两个可点击的条目。
 */
public class PrivacyCheckBox extends LinearLayout {
    private final CheckBox checkBox;
    private BaseMinWidthDialog.Callback itemClickListener;

    public PrivacyCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Merges the layout into this LinearLayout, so the ids below are found among its own
        // children.
        inflate(context, R.layout.antiaddiction_privacy_checkbox, this);
        checkBox = findViewById(R.id.cb_privacy);
        // The listener is read when the text is tapped, not now, so setItemClickListener may be
        // called any time after construction.
        findViewById(R.id.tv_user_agreement).setOnClickListener(v -> {
            if (itemClickListener != null) {
                itemClickListener.onUserAgreementClick();
            }
        });
        findViewById(R.id.tv_privacy_policy).setOnClickListener(v -> {
            if (itemClickListener != null) {
                itemClickListener.onPrivacyPolicyClick();
            }
        });
    }

    public boolean isChecked() {
        return checkBox.isChecked();
    }

    /**
     * @param listener 条目点击回调，为 null 时点击无反应
     */
    public void setItemClickListener(BaseMinWidthDialog.Callback listener) {
        itemClickListener = listener;
    }
}
