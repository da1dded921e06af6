/*
 * Real-name registration dialog. The user enters a name and an ID card number and must tick the
 * privacy box. The input is checked locally, then handed to LoginCallback.onRegister along with
 * this dialog as the RegisterView for later results. The tourist and close buttons dismiss the
 * dialog and then notify the callback. Most result methods show a toast with the given text or a
 * fixed string, and login success dismisses the dialog.
 */
package com.obraren.antiaddictionsdk.login.dialogs;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.obraren.antiaddictionsdk.R;
import com.obraren.antiaddictionsdk.login.views.PrivacyCheckBox;

import java.text.ParseException;

import unnamed.IdCardVerifier;

public class LoginType2Dialog extends BaseMinWidthDialog implements LoginView, RegisterView {



    /**
     * The callback is set only through this factory. A dialog built any other way has a null
     * callback, which each click handler checks for.
     */
    public static LoginType2Dialog generateDialog(LoginCallback loginCallBack) {
        LoginType2Dialog dialog = new LoginType2Dialog();
        dialog.mLoginCallBack = loginCallBack;
        return dialog;
    }

    /**
     * 设置展示回调
     */
    private LoginCallback mLoginCallBack;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        setTranBkg();
        return inflater.inflate(R.layout.antiaddiction_dialog_login_by_type_2, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The dialog is dismissed before the callback is notified, so the callback runs with the
        // dialog already closing.
        view.findViewById(R.id.btn_tourist_mode).setOnClickListener((view1 -> {
            dismiss();
            if (mLoginCallBack != null) {
                mLoginCallBack.onTouristMode();
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(view1);
        }));

        EditText edtAccount = view.findViewById(R.id.edt_account);
        EditText edtCard = view.findViewById(R.id.edt_card);
        PrivacyCheckBox checkBox = view.findViewById(R.id.checkbox);

        // With no callback, a click is only tracked. The fields are read when the button is
        // clicked, not when the view is built.
        view.findViewById(R.id.btn_register).setOnClickListener((view1 -> {
            if (mLoginCallBack != null) {
                String account = getEdtText(edtAccount);
                String card = getEdtText(edtCard);
                boolean isAccept = checkBox.isChecked();
                if (!isAccept) {
                    onPrivacyNotAcceptError();
                } else {
                    // verify returns an error text, and an empty result lets registration proceed.
                    // A ParseException becomes a fixed invalid-ID message, so it also counts as a
                    // failure.
                    String error = "";
                    try {
                        error = IdCardVerifier.verify(card);
                    } catch (ParseException e) {
                        e.printStackTrace();
                        error = "身份证校验码无效，不是合法的身份证号码";
                    }
                    // Missing fields are reported before any ID error, even though verification
                    // has already run. For example, an empty name with a malformed number shows
                    // the incomplete-info message.
                    if (TextUtils.isEmpty(account) || TextUtils.isEmpty(card)) { // 信息不完整
                        onRegisterInfoError();
                        SensorsDataAutoTrackHelper.trackViewOnClick(view1);
                        return;
                    }
                    if (!TextUtils.isEmpty(error)) {
                        onRegisterIDVerifyFail(error);
                        // Each early return tracks the click itself, so every path through the
                        // handler is tracked exactly once.
                        SensorsDataAutoTrackHelper.trackViewOnClick(view1);
                        return;
                    }
                    // This dialog is passed along so the callback can report a server failure or
                    // success back through RegisterView.
                    mLoginCallBack.onRegister(this, account, card);
                }
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(view1);
        }));

        view.findViewById(R.id.iv_close).setOnClickListener((view1 -> {
            dismissDialog();
            if (mLoginCallBack != null) {
                mLoginCallBack.onCloseClicked();
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(view1);
        }));
        // The same callback object also receives the privacy checkbox's item clicks.
        checkBox.setItemClickListener(mLoginCallBack);
    }

    /**
     * Returns an empty string for null or empty text, never null, so the emptiness checks above
     * need no null handling.
     */
    private String getEdtText(EditText editText) {
        Editable text = editText.getText();
        if (text != null && text.length() > 0) {
            return text.toString();
        }
        return "";
    }

    @Override
    public void onAccountOrPasswordError() {
        Toast.makeText(getContext(), "姓名或者身份证输入错误", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPrivacyNotAcceptError() {
        Toast.makeText(getContext(), R.string.module_anti_addiction_dialog_login_not_accept_privacy_error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void dismissDialog() {
        dismiss();
    }

    /**
     * Login success only closes the dialog.
     */
    @Override
    public void onLoginSuccess() {
        dismissDialog();
    }

    @Override
    public void onLoginFail(String msg) {
        Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
    }



    @Override
    public void onRegisterInfoError() {
        Toast.makeText(getContext(), R.string.module_anti_addiction_dialog_register_error_info, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRegisterServerFail(String msg) {
        Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRegisterIDVerifyFail(String msg) {
        Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRegisterSuccess() {

    }

    /**
     * 回调方法
     */
    public interface LoginCallback extends BaseMinWidthDialog.Callback {
        /**
         * 游客模式点击
         */
        void onTouristMode();

        /**
         * 注册按钮点击
         * @param view view
         * @param account 姓名
         * @param card 身份证号
         */
        void onRegister(RegisterView view, String account, String card);

        /**
         * 关闭按钮点击
         */
        void onCloseClicked();
    }
}
