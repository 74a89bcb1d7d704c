/*
 * Holds the manager plus the account id and distinct id captured at an account change, which
 * AccountChangeTask reads when it re-fetches configuration for every template.
 */
package cn.thinkingdata.remoteconfig.core;

import cn.thinkingdata.remoteconfig.user.ClientUserManager;

public final class AccountChangeCallback implements ClientUserManager.UserIdListener {
    public final RemoteConfigManager manager;
    public final String accountId;
    public final String distinctId;

    public AccountChangeCallback(RemoteConfigManager manager, String accountId, String distinctId) {
        this.manager = manager;
        this.accountId = accountId;
        this.distinctId = distinctId;
    }
}
