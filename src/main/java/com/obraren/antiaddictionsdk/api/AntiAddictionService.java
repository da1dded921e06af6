package com.obraren.antiaddictionsdk.api;

import android.app.Application;

import androidx.fragment.app.FragmentManager;

/**
 * 防沉迷sdk 接口
 */
public interface AntiAddictionService{

    /**
     * 初始化方法，最好放在Application中初始化
     * @param application application实例
     * */
    void init(Application application);

    /**
     * 登录对话框展示
     * @param manager FragmentManager
     * @param loginListener 显示详细对话框类型
     * */
    boolean showLoginDialog(FragmentManager manager, LoginListener loginListener);

    /**
     * 关闭登录对话框
     * @param manager FragmentManager
     * */
    void dismissLoginDialog(FragmentManager manager);

    /**
     * 检查用户防沉迷状态
     * @return
     * 0-需要登录 <br>
     * 1-需要实名认证 <br>
     * 2-登录并且认证成功 <br>
     * */
    int getStatus();

    /**
     * 防沉迷次数检测弹窗
     * @param manager FragmentManager
     * @param checkListener 参数见{@link CheckListener}
     * */
    void showCheckDialog(FragmentManager manager, CheckListener checkListener);

    /**
     * 注册一个回调接口的实例
     * @param callback AntiAddictionCallback实例
     * @see AntiAddictionCallback
     * */
    void setCallback(AntiAddictionCallback callback);

    /**
     * 是否启用防沉迷限制（默认：启用）
     * @param on 是否启用防沉迷限制
     * */
    void setLimitEnabled(boolean on);

    /**
     * 强制验证用户身份
     * @return 是否要强制验证用户身份信息
     * */
    boolean isLoginRequired();

    /**
     * 设置强制验证用户身份
     * @param required 是否要强制验证用户身份
     * */
    void setLoginRequired(boolean required);

    /**
     * 是否进行实名认证替代登录验证(默认: 启用)
     * @param on 是否使用实名认证替代登录验证
     * */
    void setRealNameEnabled(boolean on);

    /**
     * 查看是否启用防沉迷限制
     * @return 返回当前是否启用防沉迷限制
     * */
    boolean isLimitEnabled();

    /**
     * 查看是否启用实名身份认证
     * @return 当前是否启用实名身份认证
     */
    boolean isRealNameEnabled();

    /**
     * 获取当前设置的 AntiAddictionCallback 实例
     * @return 当前设置的AntiAddictionCallback实例
     * */
    AntiAddictionCallback getCallback();

    /**
     * 获取用户UserId
     * @return 用户userId, 未登录时返回null<br>
     * */
    String getUserId();

    /**
     * 获取用户SessionToken
     * @return 用户sessionToken, 未登录时返回null<br>
     * */
    String getSessionToken();

    /**
     * 获取用户账户名
     * @return 用户账户名, 未登录时返回null<br>
     * */
    String getAccountName();


    /**
     * 设置Debug状态
     * @param debug 是否是Debug调试模式
     * */
    void setDebugMode(boolean debug);

}
