/*
 * Lazily created singleton that stores the anti-addiction settings, forwards app foreground and
 * background changes to AntiAddictionMonitor, and opens login and check dialogs through one shared
 * DialogController. Callers get it from getInstance and call init once to hook the process
 * lifecycle. Login state is read from UserSession on every call and reduced by getStatus to 0, 1
 * or 2. Until setCallback replaces it, the callback logs a warning and exits the app.
 */
package com.obraren.antiaddictionsdk.api;

import android.app.Application;

import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.Utils;
import com.obraren.antiaddictionsdk.login.dialogs.LoginView;
import com.obraren.sceneadsdk.adcore.core.SceneAdSdk;
import com.obraren.sceneadsdk.base.utils.device.Machine;

import unnamed.AntiAddictionMonitor;
import unnamed.DialogController;
import unnamed.DialogControllerImpl;
import unnamed.Logger;
import unnamed.UserSession;

public class AntiAddictionManager implements
        AntiAddictionService,
        DialogProvider {
    private static final String TAG = "a";
    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully built
     * manager.
     */
    private static volatile AntiAddictionService INSTANCE;
    private final AntiAddictionCallback exitAction = () -> exitGame();
    private AntiAddictionCallback callback;
    /**
     * These three flags are only stored and returned here. The defaults enable limits and
     * real-name checks and do not force login.
     */
    private boolean limitEnabled = true;
    private boolean realNameEnabled = true;
    private boolean loginRequired = false;

    /**
     * Null until the first showLoginDialog or showCheckDialog call, so getDialog returns null
     * before then.
     */
    private DialogController dialog;

    private AntiAddictionManager() {
    }

    /**
     * 获取防沉迷实例化对象
     *
     * @return 防沉迷实例化对象
     */
    public static AntiAddictionService getInstance(
    ) {
        // The second null check inside the lock stops two threads that both passed the first check
        // from creating two managers.
        if (INSTANCE == null) {
            synchronized (AntiAddictionManager.class) {
                if (INSTANCE == null) {
                    AntiAddictionManager manager = new AntiAddictionManager(
                    );
                    // The callback is set before INSTANCE is published, so no caller sees the
                    // singleton without one.
                    manager.setCallback(manager.exitAction);
                    INSTANCE = manager;
                }
            }
        }
        return INSTANCE;
    }

    /**
     * 初始化方法
     *
     * @param application 注入的上下文对象
     */
    @Override
    public void init(Application application) {
        // The debug flag is copied from SceneAdSdk at init time; a later setDebugMode call
        // overrides it.
        setDebugMode(SceneAdSdk.isDebug());
        // Each call adds another observer, so calling init twice forwards every start and stop
        // twice.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new LifecycleObserver() {
            @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
            public void onAppBackground() {
                onAppBackground2();
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_START)
            public void onAppForeground() {
                onAppForeground2();
            }
        });
    }

    @Override
    public boolean showLoginDialog(FragmentManager manager, final LoginListener listener) {
        // The controller is built with the manager from the first call. Later calls reuse it and
        // pass their manager only to dismiss.
        if (dialog == null) {
            dialog = new DialogControllerImpl(manager);
        } else {
            dismissLoginDialog(manager);
        }
        // When the controller still reports a dialog on screen, this returns false without showing
        // anything.
        if (dialog.isShowing()) {
            Logger.info("anti_addiction", "已有弹窗在展示中，跳过登录弹窗展示");
            return false;
        }
        // At status 0 or 1 a dialog opens and the method returns false. Only a verified user
        // (status 2) gets notifyLoggedIn and a true result.
        if (!UserSession.getInstance().isUserVerified()) {

            //检测是否需要登录或实名认证
            if (getInstance().isLoginRequired()) { // 需要强制登录
                // On the forced-login path, onLoginFail is the only form callback that acts.
                dialog.showLoginForm(new LoginView() {
                    @Override
                    public void onAccountOrPasswordError() {

                    }

                    @Override
                    public void onPrivacyNotAcceptError() {

                    }

                    @Override
                    public void dismissDialog() {

                    }

                    @Override
                    public void onLoginSuccess() {

                    }

                    @Override
                    public void onLoginFail(String msg) {
                        // Only this exact user-not-found message falls back to the regular login
                        // dialog with the caller's listener. Any other failure message is ignored
                        // here.
                        if ("用户不存在".equals(msg)) {
                            dialog.showLogin(listener);
                        }
                    }
                }, Machine.getAndroidId(Utils.getApp()),Machine.getAndroidId(Utils.getApp()));
            } else {
                dialog.showLogin(listener);
            }
            return false;
        } else {
            dialog.notifyLoggedIn(listener);
            return true;
        }
    }

    /**
     * 关闭登录对话框
     *
     * @param manager FragmentManager
     */
    @Override
    public void dismissLoginDialog(FragmentManager manager) {
        if (dialog != null) {
            dialog.dismiss(manager);
        }
    }

    @Override
    public int getStatus() {
        // Verification is checked first, so a verified user gets 2. A user who is logged in but
        // unverified gets 1, and anyone else gets 0.
        if (UserSession.getInstance().isUserVerified()) {
            return 2;
        } else if (UserSession.getInstance().isLoggedIn()) {
            return 1;
        }
        return 0;
    }

    @Override
    public void showCheckDialog(FragmentManager manager, CheckListener listener) {
        if (dialog == null) {
            dialog = new DialogControllerImpl(manager);
        } else {
            // Unlike showLoginDialog, there is no check for a dialog already on screen, so the
            // check dialog always opens after the dismiss.
            dialog.dismiss(manager);
        }
        dialog.showCheck(listener);
    }

    /**
     * 用于设置上一层接口回调对象
     *
     * @param antiAddictionCallback 自定义的回调接口实例
     */
    @Override
    public void setCallback(AntiAddictionCallback antiAddictionCallback) {
        this.callback = antiAddictionCallback;
    }

    /**
     * 是否启用防沉迷限制
     *
     * @param on 是否启用
     */
    @Override
    public void setLimitEnabled(boolean on) {
        limitEnabled = on;
    }

    /**
     * 判断是否需要强制用户登录
     *
     * @return true-需要登录
     */
    @Override
    public boolean isLoginRequired() {
        return loginRequired;
    }

    /**
     * 设置是否需要强制用户登录
     *
     * @param required 是否需要登录
     */
    @Override
    public void setLoginRequired(boolean required) {
        loginRequired = required;
    }

    /**
     * 是否进行实名认证
     *
     * @param on 是否启用
     */
    @Override
    public void setRealNameEnabled(boolean on) {
        realNameEnabled = on;
    }

    /**
     * 是否启用防沉迷限制
     *
     * @return 是否启用防沉迷限制
     */
    @Override
    public boolean isLimitEnabled() {
        return limitEnabled;
    }

    /**
     * 查看是否启用实名身份认证
     *
     * @return 当前是否启用实名身份认证
     */
    @Override
    public boolean isRealNameEnabled() {
        return realNameEnabled;
    }

    /**
     * 获取设置的回调实例
     *
     * @return 设置的回调实例
     */
    @Override
    public AntiAddictionCallback getCallback() {
        return callback;
    }

    /**
     * 获取用户Id
     *
     * @return 用户Id，如果没有登录返回null
     */
    @Override
    public String getUserId() {
        // This goes through getStatus, so a value comes from UserSession only at status 2 and is
        // null at 0 or 1. The token and account-name getters below work the same way.
        return isUserVerified()
                ? UserSession.getInstance().getUserId()
                : null;
    }

    /**
     * 获取用户SessionToken
     *
     * @return 用户SessionToken，如果没有登录返回null
     */
    @Override
    public String getSessionToken() {
        return isUserVerified()
                ? UserSession.getInstance().getSessionToken()
                : null;
    }

    /**
     * 获取用户账户名
     *
     * @return 用户账户名，如果没有登录返回null
     */
    @Override
    public String getAccountName() {
        return isUserVerified()
                ? UserSession.getInstance().getAccountName()
                : null;
    }

    /**
     * 监听app回到前台
     */
    public void onAppForeground2() {
        Logger.info("anti_addiction", "监听到app返回前台");
        // Called from the lifecycle observer that init registers.
        AntiAddictionMonitor.getInstance().onForeground();
    }

    /**
     * 监听app退出到后台
     */
    public void onAppBackground2() {
        Logger.info("anti_addiction", "监听到app退回后台");
        AntiAddictionMonitor.getInstance().onBackground();
    }

    @Override
    public void setDebugMode(boolean isDebug) {
        AntiAddictionMonitor.setDebug(isDebug);
    }

    /**
     * 检测是否登录成功
     *
     * @return true-登录成功
     */
    private boolean isUserVerified() {
        return getStatus() == 2;
    }

    private static void exitGame() {
        Logger.warn("anti_addiction", "触发防沉迷限制，强制退出游戏");
        AppUtils.exitApp();
    }

    @Override
    public DialogController getDialog() {
        return dialog;
    }

}
