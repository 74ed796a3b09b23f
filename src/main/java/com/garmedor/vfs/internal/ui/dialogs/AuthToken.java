package com.garmedor.vfs.internal.ui.dialogs;

import com.deltopia.util.Checker;

/**
 * A token a cloud service granted for an account, as a {@link CloudAuthFlow} returns it: the
 * refresh token of an offline grant, else the access token.
 */
public final class AuthToken {
    private final String token;
    private final CloudAccount account;

    /**
     * @param account the account the token is for; null if unknown, then an account with empty
     *            id, name and e-mail stands for it
     */
    public AuthToken(final String token, final CloudAccount account) {
        this.token = Checker.notNull(token, "token");
        this.account = account != null ? account : new CloudAccount("", "", "");
    }

    public String getToken() {
        return token;
    }

    /** @return the account, never null */
    public CloudAccount getAccount() {
        return account;
    }
}
