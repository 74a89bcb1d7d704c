/*
 * Plain holder of one system config entry: its app, type, disabled flag and disabled versions.
 */
package cn.thinkingdata.remoteconfig.sysconfig;

import java.util.List;

/**
 * One system config entry of an app, e.g. type "rcc_client".
 */
public final class SystemConfig {
    public String appId;
    public String type;
    public boolean disabled;
    public List<String> disabledVersions;
}
