package com.garmedor.vfs.internal.ui.dialogs;

import com.deltopia.StringUtil;

/**
 * The account of a cloud service a token was granted for.
 */
public final class CloudAccount {
    private final String id;
    private final String name;
    private final String email;

    /** Null values are taken as "". */
    public CloudAccount(final String id, final String name, final String email) {
        this.id = StringUtil.makeSafe(id);
        this.name = StringUtil.makeSafe(name);
        this.email = StringUtil.makeSafe(email);
    }

    /** @return the service's id of the account, "" if unknown */
    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }
}
