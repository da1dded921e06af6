package com.obraren.antiaddictionsdk.login.dialogs;

/**
 * 对话视图，封装共同特征
 */
public interface DialogView {
    /**
     * 隐私协议没有同意
     */
    void onPrivacyNotAcceptError();

    /**
     * 登录注册成功后，关闭登陆弹窗
     */
    void dismissDialog();
}
