/*
 * login overwrites all four fields at once, and the getters read them back. isLoggedIn tests only
 * the token, while isUserVerified also needs an ID-card number, which AntiAddictionMonitor uses to
 * decide on limits.
 */
package unnamed;

/**
 * Process-wide holder of the signed-in player. A player is verified once the server has bound an
 * ID-card number to the account.
 */
public final class UserSession {
    private static volatile UserSession INSTANCE;
    private String userId;
    private String sessionToken;
    private String accountName;
    private String idCard;

    private UserSession() {
    }

    public static UserSession getInstance() {
        if (INSTANCE == null) {
            synchronized (UserSession.class) {
                if (INSTANCE == null) {
                    INSTANCE = new UserSession();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * 保存登录或注册成功的玩家
     */
    public void login(String userId, String sessionToken, String accountName, String idCard) {
        this.userId = userId;
        this.sessionToken = sessionToken;
        this.accountName = accountName;
        // A null sessionToken leaves the player logged out, and a null idCard leaves them
        // unverified.
        this.idCard = idCard;
    }

    public boolean isLoggedIn() {
        return sessionToken != null;
    }

    public boolean isUserVerified() {
        return isLoggedIn() && idCard != null;
    }

    public String getUserId() {
        return userId;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public String getAccountName() {
        return accountName;
    }

    /**
     * @return 身份证号码，出生日期在第 7 到 14 位
     */
    public String getIdCard() {
        // Null until a login that carries an ID-card number.
        return idCard;
    }
}
