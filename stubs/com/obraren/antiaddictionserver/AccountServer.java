/*
 * Stand-in for the anti-addiction account server (a real-name sign-in service that is not served):
 * it keeps real accounts in the app's SharedPreferences, so they outlive app restarts.
 */
package com.obraren.antiaddictionserver;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class AccountServer {
    private final SharedPreferences store;

    public AccountServer(Context context) {
        store = context.getSharedPreferences("antiaddiction_server", Context.MODE_PRIVATE);
    }

    /**
     * Registers (or re-registers) an account bound to one ID-card number and signs it in.
     */
    public Account register(String account, String password, String name, String idCard) throws Refused {
        String owner = store.getString("owner:" + idCard, null);
        if (owner != null && !owner.equals(account)) {
            throw new Refused("该身份证已绑定其他账号");
        }
        String userId = store.getString("uid:" + account, UUID.randomUUID().toString());
        store.edit()
                .remove("owner:" + store.getString("card:" + account, ""))
                .putString("owner:" + idCard, account)
                .putString("pw:" + account, password)
                .putString("uid:" + account, userId)
                .putString("name:" + account, name)
                .putString("card:" + account, idCard)
                .apply();
        return signIn(account);
    }

    /**
     * Signs in a registered account.
     */
    public Account login(String account, String password) throws Refused {
        String stored = store.getString("pw:" + account, null);
        if (stored == null) {
            throw new Refused("用户不存在");
        }
        if (!stored.equals(password)) {
            throw new Refused("密码错误");
        }
        return signIn(account);
    }

    private Account signIn(String account) {
        String token = UUID.randomUUID().toString();
        store.edit().putString("token:" + account, token).apply();
        return new Account(store.getString("uid:" + account, null), token,
                store.getString("name:" + account, null), store.getString("card:" + account, null));
    }

    /** A signed-in account. */
    public static final class Account {
        public final String userId;
        public final String sessionToken;
        public final String name;
        public final String idCard;

        Account(String userId, String sessionToken, String name, String idCard) {
            this.userId = userId;
            this.sessionToken = sessionToken;
            this.name = name;
            this.idCard = idCard;
        }
    }

    /** The server refused the request; the message says why. */
    public static final class Refused extends Exception {
        Refused(String message) {
            super(message);
        }
    }
}
