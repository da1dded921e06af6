/*
 * showLogin keeps the LoginListener and shows LoginType2Dialog with this object as its callback.
 * The dialog's tourist, register, close and link taps then come back here and go on to that
 * listener, so showLogin must run before any of them. current is the last dialog shown and backs
 * isShowing and openUrl. showCheck builds a CheckDialog from the monitor and the manager's limit
 * switch.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.blankj.utilcode.util.Utils;
import com.obraren.antiaddictionsdk.R;
import com.obraren.antiaddictionsdk.api.AntiAddictionManager;
import com.obraren.antiaddictionsdk.api.CheckListener;
import com.obraren.antiaddictionsdk.api.LoginListener;
import com.obraren.antiaddictionsdk.login.dialogs.LoginType2Dialog;
import com.obraren.antiaddictionsdk.login.dialogs.LoginView;
import com.obraren.antiaddictionsdk.login.dialogs.RegisterView;
import com.obraren.antiaddictionserver.AccountServer;
import com.obraren.sceneadsdk.base.utils.device.Machine;

/**
 * Shows one dialog at a time with the FragmentManager it was built with. It is the login dialog's
 * callback: registration and login go to the account server, and a signed-in player goes to
 * UserSession.
 */
public class DialogControllerImpl implements DialogController, LoginType2Dialog.LoginCallback {
    private static final String TAG = "anti_addiction_dialog";
    private final FragmentManager manager;
    private final AccountServer server = new AccountServer(Utils.getApp());
    private DialogFragment current;
    private LoginListener listener;

    public DialogControllerImpl(FragmentManager manager) {
        this.manager = manager;
    }

    @Override
    public boolean isShowing() {
        return current != null && current.getDialog() != null && current.getDialog().isShowing();
    }

    @Override
    public void showLogin(LoginListener listener) {
        this.listener = listener;
        current = LoginType2Dialog.generateDialog(this);
        // showNow commits at once, so the dialog has been added by the time this returns.
        current.showNow(manager, TAG);
    }

    @Override
    public void showLoginForm(LoginView view, String account, String password) {
        try {
            // The session is updated before the view hears of success. A Refused is thrown before
            // signedIn runs and leaves UserSession as it was.
            signedIn(server.login(account, password));
            view.onLoginSuccess();
        } catch (AccountServer.Refused e) {
            view.onLoginFail(e.getMessage());
        }
    }

    @Override
    public void notifyLoggedIn(LoginListener listener) {
        listener.onLoginStateChanged(LoginState.LOGGED_IN);
        listener.onLoginSuccess();
    }

    @Override
    public void showCheck(CheckListener listener) {
        long left = AntiAddictionMonitor.getInstance().getTimeLeft();
        // A value of -1 marks an unrestricted player; with the manager's limits off, a restricted
        // player is treated the same way.
        boolean limited = left >= 0 && AntiAddictionManager.getInstance().isLimitEnabled();
        Context context = Utils.getApp();
        CheckDialog dialog = new CheckDialog();
        dialog.listener = listener;
        dialog.canPlay = !limited || left > 0;
        dialog.message = !limited ? context.getString(R.string.module_anti_addiction_check_no_limit)
                : left > 0 ? context.getString(R.string.module_anti_addiction_check_time_left, (left + 59999) / 60000)
                : context.getString(R.string.module_anti_addiction_check_time_up);
        current = dialog;
        current.showNow(manager, TAG);
    }

    @Override
    public void dismiss(FragmentManager manager) {
        // Looks the dialog up by tag in the given manager, which need not be the one held here; if
        // none is found, nothing happens.
        Fragment shown = manager.findFragmentByTag(TAG);
        if (shown instanceof DialogFragment) {
            ((DialogFragment) shown).dismiss();
        }
    }

    @Override
    public void onTouristMode() {
        listener.onTouristMode();
    }

    @Override
    public void onRegister(RegisterView view, String account, String card) {
        listener.onRegisterClicked();
        String device = Machine.getAndroidId(Utils.getApp());
        try {
            signedIn(server.register(device, device, account, card));
        } catch (AccountServer.Refused e) {
            // On refusal the view is told first, then the state FAILED and the message go out, and
            // return skips the success steps.
            view.onRegisterServerFail(e.getMessage());
            listener.onLoginStateChanged(LoginState.FAILED);
            listener.onErrorMessage(e.getMessage());
            return;
        }
        // The view hears of success and its dialog closes before notifyLoggedIn, which reports
        // LOGGED_IN and then onLoginSuccess.
        view.onRegisterSuccess();
        view.dismissDialog();
        notifyLoggedIn(listener);
    }

    @Override
    public void onCloseClicked() {
        listener.onDialogClosed();
    }

    @Override
    public void onUserAgreementClick() {
        openUrl(R.string.module_anti_addiction_user_agreement_url);
    }

    @Override
    public void onPrivacyPolicyClick() {
        openUrl(R.string.module_anti_addiction_privacy_policy_url);
    }

    private void openUrl(int url) {
        // Uses current for the context and the string, so the links work only while the dialog
        // that sent the tap is current and attached.
        current.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(current.getString(url))));
    }

    private static void signedIn(AccountServer.Account account) {
        // A non-null idCard makes the player verified in UserSession, which in turn decides
        // whether AntiAddictionMonitor limits them.
        UserSession.getInstance().login(account.userId, account.sessionToken, account.name, account.idCard);
    }

    /**
     * 今日可玩时长检测弹窗，按钮关闭弹窗并告诉 listener 玩家能否继续游戏
     */
    public static class CheckDialog extends DialogFragment {
        /**
         * showCheck sets these directly rather than through arguments, so a fragment the system
         * rebuilds starts with them at their defaults.
         */
        private String message;
        private boolean canPlay;
        private CheckListener listener;

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(requireContext())
                    .setMessage(message)
                    .setPositiveButton(R.string.module_anti_addiction_check_ok, (dialog, which) -> {
                        if (listener != null) {
                            listener.onCheckResult(canPlay);
                        }
                    })
                    .create();
        }
    }
}
