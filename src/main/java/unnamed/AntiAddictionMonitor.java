/*
 * onForeground marks the start of an unsaved stretch and posts tick on the main looper. Each tick
 * saves, logs in debug mode, and then either fires the manager's callback or reposts itself.
 * onBackground saves and cancels the ticks. played() is today's stored "played" plus the stretch
 * since since, and save() folds that stretch into the store.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.blankj.utilcode.util.Utils;
import com.obraren.antiaddictionsdk.api.AntiAddictionManager;
import com.obraren.antiaddictionsdk.api.AntiAddictionService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Counts the app's foreground time per day. A player who is not a verified adult has a daily
 * allowance; when it runs out in the foreground with limits on, the manager's callback is called
 * once on the main thread. The day's count is saved on every tick, so a restart hands out no fresh
 * allowance.
 */
public final class AntiAddictionMonitor {
    /**
     * 未实名或未成年玩家每日可玩时长
     */
    public static final long DAILY_ALLOWANCE = 60 * 60 * 1000L;
    /**
     * 前台时记账（并保存）的最长间隔
     */
    private static final long TICK = 60 * 1000L;
    private static final String TAG = "anti_addiction";
    private static volatile AntiAddictionMonitor INSTANCE;
    private static boolean debug;

    private final SharedPreferences prefs = Utils.getApp().getSharedPreferences("antiaddiction_monitor", Context.MODE_PRIVATE);
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One shared Runnable instance, so removeCallbacks in onBackground finds whichever tick is
     * pending.
     */
    private final Runnable tick = this::tick;
    /**
     * 本段前台时间从何时起尚未记账（SystemClock），不在前台时为 -1
     */
    private long since = -1;

    private AntiAddictionMonitor() {
    }

    public static AntiAddictionMonitor getInstance() {
        if (INSTANCE == null) {
            synchronized (AntiAddictionMonitor.class) {
                if (INSTANCE == null) {
                    INSTANCE = new AntiAddictionMonitor();
                }
            }
        }
        return INSTANCE;
    }

    public static void setDebug(boolean isDebug) {
        debug = isDebug;
    }

    public void onForeground() {
        // A second call while already in the foreground changes nothing, so a second chain of
        // ticks never starts.
        if (since < 0) {
            since = SystemClock.elapsedRealtime();
            handler.post(tick);
        }
    }

    public void onBackground() {
        if (since >= 0) {
            save();
            since = -1;
            handler.removeCallbacks(tick);
        }
    }

    /**
     * @return 今日剩余可玩时长（毫秒），玩家不受限时为 -1
     */
    public long getTimeLeft() {
        if (!isLimited()) {
            return -1;
        }
        // Example: 45 minutes played leaves 900000 ms; 70 minutes played leaves 0, never a
        // negative value.
        return Math.max(0, DAILY_ALLOWANCE - played());
    }

    private void tick() {
        save();
        long left = getTimeLeft();
        if (debug) {
            Logger.log(TAG, "今日已玩 " + played() / 1000 + " 秒，剩余 " + (left < 0 ? "不限" : left / 1000 + " 秒"));
        }
        AntiAddictionService manager = AntiAddictionManager.getInstance();
        if (left == 0 && manager.isLimitEnabled()) {
            manager.getCallback().onTimeUp();
            // No tick is reposted. A later onBackground followed by onForeground posts one, and it
            // calls onTimeUp again at once if nothing is left.
            return;
        }
        // Example: with 30 s left, the next tick comes in 30 s, just as time runs out. With no
        // limit, or limits off, it waits a full TICK.
        handler.postDelayed(tick, left > 0 ? Math.min(left, TICK) : TICK);
    }

    private long played() {
        // A count saved on another day reads as 0, so the first save of a new day starts the count
        // over.
        long stored = today().equals(prefs.getString("day", null)) ? prefs.getLong("played", 0) : 0;
        return since < 0 ? stored : stored + SystemClock.elapsedRealtime() - since;
    }

    private void save() {
        long played = played();
        prefs.edit().putString("day", today()).putLong("played", played).apply();
        // Restarting since here stops the stretch just saved from being counted twice.
        since = SystemClock.elapsedRealtime();
    }

    /**
     * 未实名，或身份证出生日期不满 18 周岁
     */
    private static boolean isLimited() {
        UserSession session = UserSession.getInstance();
        // The yyyyMMdd difference reaches 180000 exactly on the 18th birthday, because the years
        // give 18 × 10000 and the month and day cancel. Any day before that, today's month and day
        // are smaller, so the player stays limited.
        return !session.isUserVerified()
                || Integer.parseInt(today()) - Integer.parseInt(session.getIdCard().substring(6, 14)) < 180000;
    }

    private static String today() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }
}
