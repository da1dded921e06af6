package com.obraren.antiaddictionsdk.api;

/**
 * 防沉迷检测弹窗的结果
 */
public interface CheckListener {
    /**
     * 检测弹窗关闭
     *
     * @param canPlay 玩家今日是否还可以继续游戏
     */
    void onCheckResult(boolean canPlay);
}
