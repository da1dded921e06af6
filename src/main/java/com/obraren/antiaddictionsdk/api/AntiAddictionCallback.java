package com.obraren.antiaddictionsdk.api;

/**
 * 防沉迷限制回调。默认实现是管理器的退出动作（结束应用）。
 */
public interface AntiAddictionCallback {
    /**
     * 今日可玩时长已用完，在主线程调用
     */
    void onTimeUp();
}
