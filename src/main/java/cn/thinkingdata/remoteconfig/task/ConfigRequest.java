/*
 * Identifies a polled template by app id and template code, and carries its debug flag and fetch
 * time. Equality and hashing ignore debug and fetchTime, so a queue holds at most one request per
 * template.
 */
package cn.thinkingdata.remoteconfig.task;

import android.text.TextUtils;

/**
 * A template polled by the scheduler. Equal by app id and template code, so a new instance
 * removes a queued one.
 */
public final class ConfigRequest {
  public final String appId;
  public final String templateCode;
  public boolean debug;
  public long fetchTime;

  public ConfigRequest(String appId, String templateCode) {
    this.appId = appId;
    this.templateCode = templateCode;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ConfigRequest)) {
      return false;
    }
    ConfigRequest other = (ConfigRequest) o;
    // TextUtils.equals treats two nulls as equal, so requests with a null id can still match.
    return TextUtils.equals(appId, other.appId) && TextUtils.equals(templateCode, other.templateCode);
  }

  @Override
  public int hashCode() {
    // Hashes the same text for requests that equals calls equal. For example, appId "a" and
    // templateCode "t" both hash "a/t", and a null part hashes as "null".
    return (appId + "/" + templateCode).hashCode();
  }
}
