package cn.thinkingdata.remoteconfig.user;

/**
 * Plain mutable holder for one user's account, distinct, client and app IDs.
 */
public final class UserRecord {
  public String accountId;
  public String distinctId;
  public String clientUid;
  public String appId;

  public UserRecord(String accountId, String distinctId, String clientUid, String appId) {
    this.accountId = accountId;
    this.distinctId = distinctId;
    this.clientUid = clientUid;
    this.appId = appId;
  }
}
