package unnamed;

/**
 * 登录状态，由 LoginListener.onLoginStateChanged 报告
 */
public enum LoginState {
    /**
     * 已登录（实名认证通过）
     */
    LOGGED_IN,
    /**
     * 登录或注册失败
     */
    FAILED
}
