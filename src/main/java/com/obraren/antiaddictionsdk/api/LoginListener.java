package com.obraren.antiaddictionsdk.api;

import unnamed.LoginState;

/**
 * Login flow events. The manager only hands this to the dialog controller and never calls it
 * itself.
 */
public interface LoginListener {
    /**
     * 登录结果处理
     * @param state 登录状态
     * @see LoginState
     */
    void onLoginStateChanged(LoginState state);

    /**
     * 游客模式
     */
    void onTouristMode();
    /**
     * 注册点击处理
     */
    void onRegisterClicked();
    /**
     * 展示对话框
     */
    void onLoginSuccess();
    /**
     * 消息提示
     * @param message 提示消息
     */
    void onErrorMessage(String message);
    /**
     * 关闭对话框操作
     */
    void onDialogClosed();
}
