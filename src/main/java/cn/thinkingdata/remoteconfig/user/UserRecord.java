package cn.thinkingdata.remoteconfig.user;

/**
 * Plain mutable holder for one user's account, distinct, client and local user IDs.
 */
public final class UserRecord {
  public String accountId;
  public String distinctId;
  public String clientUid;
  public String localUserId;

  public UserRecord(String accountId, String distinctId, String clientUid, String localUserId) {
    this.accountId = accountId;
    this.distinctId = distinctId;
    this.clientUid = clientUid;
    this.localUserId = localUserId;
  }
}
