package com.obraren.antiaddictionsdk.login.dialogs;

/**
 * 注册视图
 */
public interface RegisterView extends DialogView {
    /**
     * 注册信息不完整
     */
    void onRegisterInfoError();

    /**
     * 服务器注册失败
     *
     * @param msg 失败原因
     */
    void onRegisterServerFail(String msg);

    /**
     * 身份证信息不合法
     */
    void onRegisterIDVerifyFail(String msg);

    /**
     * 注册成功
     */
    void onRegisterSuccess();

}
