package unnamed;

import androidx.fragment.app.FragmentManager;

import com.obraren.antiaddictionsdk.api.CheckListener;
import com.obraren.antiaddictionsdk.api.LoginListener;
import com.obraren.antiaddictionsdk.login.dialogs.LoginView;

/**
 * Shows the SDK's dialogs and joins them to the account server and UserSession.
 */
public interface DialogController {
    /**
     * @return 是否有弹窗正在展示
     */
    boolean isShowing();

    /**
     * 展示实名注册弹窗
     */
    void showLogin(LoginListener listener);

    /**
     * 用账号和密码登录，结果报告给 view
     */
    void showLoginForm(LoginView view, String account, String password);

    /**
     * 告诉 listener 玩家已登录
     */
    void notifyLoggedIn(LoginListener listener);

    /**
     * 展示今日可玩时长的检测弹窗
     */
    void showCheck(CheckListener listener);

    /**
     * 关闭 manager 中展示的弹窗
     */
    void dismiss(FragmentManager manager);
}
