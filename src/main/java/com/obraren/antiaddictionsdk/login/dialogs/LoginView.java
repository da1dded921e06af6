package com.obraren.antiaddictionsdk.login.dialogs;

/**
 * 登录视图，在处理登录相关的UI处理说实现
 */
public interface LoginView extends DialogView {

    /**
     * 账号或者密码错误
     */
    void onAccountOrPasswordError();

    /**
     * 登陆成功
     */
    void onLoginSuccess();

    /**
     * 登录失败
     *
     * @param msg 错误原因
     */
    void onLoginFail(String msg);
}
