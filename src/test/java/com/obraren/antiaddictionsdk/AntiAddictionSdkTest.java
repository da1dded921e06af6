/*
 * Robolectric tests that drive AntiAddictionService through its login dialog, its settings and its
 * play-time timer. Before each test, the SDK singletons are cleared and ProcessLifecycleOwner is
 * reset so that foreground tracking starts fresh. A fixed ANDROID_ID serves as the device, and the
 * fragment manager of a set-up FragmentActivity shows the dialogs. A dynamic proxy records
 * LoginListener calls into heard, so tests compare the ordered list of callbacks. The main
 * looper's idleFor moves time forward in minutes, which fires the SDK's delayed timer work.
 */
package com.obraren.antiaddictionsdk;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.*;

import com.blankj.utilcode.util.Utils;
import com.obraren.antiaddictionsdk.api.AntiAddictionManager;
import com.obraren.antiaddictionsdk.api.AntiAddictionService;
import com.obraren.antiaddictionsdk.api.LoginListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.security.Permission;
import java.time.Duration;
import java.util.*;

import unnamed.AntiAddictionMonitor;
import unnamed.IdCardVerifier;
import unnamed.LoginState;
import unnamed.UserSession;

@RunWith(RobolectricTestRunner.class)
public class AntiAddictionSdkTest {
    /**
     * Passes IdCardVerifier; changing its last digit gives the number that
     * registrationRefusesBadInput expects to be refused.
     */
    private static final String ADULT = "110101199003071233";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Object> heard = new ArrayList<>();
    /** Records each call: its argument, or its name when it has none. */
    private final LoginListener listener = (LoginListener) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{LoginListener.class}, (proxy, method, args) -> heard.add(args == null ? method.getName() : args[0]));
    private AntiAddictionService sdk;
    private ActivityController<FragmentActivity> activity;
    private FragmentManager fm;
    /**
     * Counts calls of the time-up callbacks given to setCallback.
     */
    private int timeUps;

    @Before
    public void setUp() throws Exception {
        restart();
        // ProcessLifecycleOwner is a process singleton that survives from test to test. Its
        // counters and sent-flags are put back to their state before any activity started, and it
        // gets a new registry, so the next started activity raises ON_START again.
        Object owner = ProcessLifecycleOwner.get();
        for (String counter : asList("mStartedCounter", "mResumedCounter")) {
            set(owner, counter, 0);
        }
        for (String sent : asList("mPauseSent", "mStopSent")) {
            set(owner, sent, true);
        }
        set(owner, "mRegistry", new LifecycleRegistry((LifecycleOwner) owner));
        // Runs the initializer again, which hooks ProcessLifecycleOwner up to this application's
        // activity callbacks.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        Utils.init(app);
        // Set before init so the SDK sees this device from the start.
        device("device-1");
        sdk.init(app);
        activity = Robolectric.buildActivity(FragmentActivity.class).setup();
        fm = activity.get().getSupportFragmentManager();
    }

    /** Process singletons start afresh, as after an app restart. */
    private void restart() throws Exception {
        // Nulling the static INSTANCE fields makes getInstance build new objects, while stored
        // data stays. That is what lets later tests see a registration or counted time carried
        // over a restart.
        for (Class<?> c : asList(AntiAddictionManager.class, UserSession.class, AntiAddictionMonitor.class)) {
            set(c, "INSTANCE", null);
        }
        sdk = AntiAddictionManager.getInstance();
    }

    private static void set(Object target, String name, Object value) throws Exception {
        boolean isClass = target instanceof Class;
        // getDeclaredField searches only the exact class, so the field must be declared there and
        // not in a superclass; a Class target means a static field.
        Field f = (isClass ? (Class<?>) target : target.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        f.set(isClass ? null : target, value);
    }

    private void device(String id) {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    private static void idle(int minutes) {
        // Advances the looper clock and runs every message due within that span, in order.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(minutes));
    }

    private boolean dialogShowing() {
        return ((AntiAddictionManager) sdk).getDialog().isShowing();
    }

    private Dialog showLogin() {
        // False means the dialog had to be shown; a verified player instead gets true and no
        // dialog.
        assertFalse(sdk.showLoginDialog(fm, listener));
        assertTrue(dialogShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static void submit(Dialog dialog, String name, String card) {
        ((EditText) dialog.findViewById(R.id.edt_account)).setText(name);
        ((EditText) dialog.findViewById(R.id.edt_card)).setText(card);
        dialog.findViewById(R.id.btn_register).performClick();
        // Lets work posted by the click run before the caller asserts.
        shadowOf(getMainLooper()).idle();
    }

    private static void assertToast(String text) {
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    private void register(String name, String card) {
        Dialog dialog = showLogin();
        // Ticks the privacy box first; without it the submit is refused with a toast.
        dialog.findViewById(R.id.cb_privacy).performClick();
        submit(dialog, name, card);
    }

    @Test
    public void registrationVerifiesThePlayer() {
        register("Ann", ADULT);
        // 2 is the status after a successful registration, against 0 before any.
        assertEquals(2, sdk.getStatus());
        assertNotNull(sdk.getUserId());
        assertNotNull(sdk.getSessionToken());
        assertEquals("Ann", sdk.getAccountName());
        assertEquals(asList("onRegisterClicked", LoginState.LOGGED_IN, "onLoginSuccess"), heard);
        assertFalse(dialogShowing());
    }

    @Test
    public void registrationRefusesBadInput() throws Exception {
        Dialog dialog = showLogin();
        // The first submit has the privacy box unticked, so it is refused before the fields are
        // checked.
        submit(dialog, "Ann", ADULT);
        assertToast(app.getString(R.string.module_anti_addiction_dialog_login_not_accept_privacy_error));
        dialog.findViewById(R.id.cb_privacy).performClick();
        submit(dialog, "", ADULT);
        assertToast(app.getString(R.string.module_anti_addiction_dialog_register_error_info));
        submit(dialog, "Ann", "110101199003071234");
        // Compares with the verifier's own message, so the text is not fixed here.
        assertToast(IdCardVerifier.verify("110101199003071234"));
        assertEquals(0, sdk.getStatus());
        // Refused submits never reach the listener, not even onRegisterClicked.
        assertTrue(heard.isEmpty());
    }

    @Test
    public void idCardRules() throws Exception {
        // verify gives "" for a valid number and a message otherwise. assertNotEquals uses each
        // bad number as its failure message, so a failing case names itself.
        assertEquals("", IdCardVerifier.verify("11010519491231002X"));
        for (String bad : asList("", "11010119900307123A", "1101011990030712X3", "110101199002301234", "110101299001011234")) {
            assertNotEquals(bad, "", IdCardVerifier.verify(bad));
        }
    }

    @Test
    public void verifiedPlayerIsToldAtOnce() {
        register("Ann", ADULT);
        heard.clear();
        // True, and the callbacks arrive synchronously before showLoginDialog returns.
        assertTrue(sdk.showLoginDialog(fm, listener));
        assertEquals(asList(LoginState.LOGGED_IN, "onLoginSuccess"), heard);
        assertFalse(dialogShowing());
    }

    @Test
    public void loginRequiredSignsInWithTheDevice() throws Exception {
        register("Ann", ADULT);
        // Registration survives the restart. With login required, the same ANDROID_ID signs Ann in
        // without a dialog, while device-2 gets the dialog and status 0.
        restart();
        sdk.setLoginRequired(true);
        assertFalse(sdk.showLoginDialog(fm, listener));
        assertEquals("Ann", sdk.getAccountName());
        assertFalse(dialogShowing());
        restart();
        sdk.setLoginRequired(true);
        device("device-2");
        showLogin();
        assertEquals(0, sdk.getStatus());
    }

    @Test
    public void touristAndCloseButtons() {
        showLogin().findViewById(R.id.btn_tourist_mode).performClick();
        assertFalse(dialogShowing());
        showLogin().findViewById(R.id.iv_close).performClick();
        assertFalse(dialogShowing());
        // Each button closes the dialog and is reported once, in order.
        assertEquals(asList("onTouristMode", "onDialogClosed"), heard);
    }

    @Test
    public void privacyItemsOpenTheirPages() {
        Dialog dialog = showLogin();
        int[][] items = {{R.id.tv_user_agreement, R.string.module_anti_addiction_user_agreement_url},
                {R.id.tv_privacy_policy, R.string.module_anti_addiction_privacy_policy_url}};
        for (int[] item : items) {
            dialog.findViewById(item[0]).performClick();
            Intent intent = shadowOf(app).getNextStartedActivity();
            // Action and data are joined so one assertion checks both.
            assertEquals(Intent.ACTION_VIEW + app.getString(item[1]), intent.getAction() + intent.getDataString());
        }
    }

    @Test
    public void dismissLoginDialog() {
        Dialog dialog = showLogin();
        sdk.dismissLoginDialog(fm);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void settingsAndSharedController() {
        // Defaults: limit and real-name checks on, login not required.
        assertTrue(sdk.isLimitEnabled() && sdk.isRealNameEnabled() && !sdk.isLoginRequired());
        sdk.setLimitEnabled(false);
        sdk.setRealNameEnabled(false);
        sdk.setLoginRequired(true);
        assertFalse(sdk.isLimitEnabled() || sdk.isRealNameEnabled() || !sdk.isLoginRequired());
        // No dialog yet; the check dialog then becomes the one getDialog returns.
        assertNull(((AntiAddictionManager) sdk).getDialog());
        sdk.showCheckDialog(fm, canPlay -> { });
        assertTrue(dialogShowing());
    }

    @Test
    public void foregroundTimeIsCountedAcrossBackgroundAndRestart() throws Exception {
        // 40 minutes in front, 180 in the background and 19 after the restart come to 59 minutes,
        // with no callback. Two more make 61 and one callback. A further 120 add no second.
        // Background time is not counted, counted time survives a restart, and the callback fires
        // once.
        sdk.setCallback(() -> timeUps++);
        idle(40);
        activity.pause().stop();
        idle(180);
        restart();
        sdk.setCallback(() -> timeUps++);
        activity.restart().resume();
        idle(19);
        assertEquals(0, timeUps);
        idle(2);
        assertEquals(1, timeUps);
        idle(120);
        assertEquals(1, timeUps);
    }

    @Test
    public void noCallbackWithLimitsOffOrForAdults() {
        sdk.setCallback(() -> timeUps++);
        sdk.setDebugMode(true);
        sdk.setLimitEnabled(false);
        idle(120);
        register("Ann", ADULT);
        sdk.setLimitEnabled(true);
        idle(120);
        assertEquals(0, timeUps);
        // The log assertion looks for a message containing "不限" under the anti_addiction tag.
        assertTrue(ShadowLog.getLogsForTag("anti_addiction").stream().anyMatch(l -> l.msg.contains("不限")));
        UserSession.getInstance().login("u", "t", "Kid", "110101201506011232"); // verified, born 2015
        // Signing a minor in straight through UserSession brings one callback within two more
        // minutes.
        idle(2);
        assertEquals(1, timeUps);
    }

    @Test
    public void defaultCallbackExitsTheApp() {
        // AppUtils.exitApp() finishes the activities, then calls System.exit(0): refuse that, the JVM lives on
        System.setSecurityManager(new SecurityManager() {
            // Every other permission check is allowed, including removing this manager afterwards;
            // only exit is refused.
            public void checkPermission(Permission perm) { }
            public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            // 61 minutes passes the limit, so the default callback runs.
            idle(61);
            fail();
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Removed in finally, even when the assertion fails, so later tests are not affected.
            System.setSecurityManager(null);
        }
        // exitApp had already finished the activity before the exit was refused.
        assertTrue(activity.get().isFinishing());
    }

    @Test
    public void checkDialogTellsTimeLeft() {
        List<Boolean> results = new ArrayList<>();
        sdk.setCallback(() -> { });
        // The first check offers 60 minutes left and its button gives true. 61 minutes later the
        // second check reports time up and gives false.
        for (String message : asList(app.getString(R.string.module_anti_addiction_check_time_left, 60),
                app.getString(R.string.module_anti_addiction_check_time_up))) {
            sdk.showCheckDialog(fm, results::add);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(message, shadowOf(dialog).getMessage());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle(61);
            assertFalse(dialog.isShowing());
        }
        assertEquals(asList(true, false), results);
    }
}
