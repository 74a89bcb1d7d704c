/*
 * Saves the MD5 signature of the app's remote-config prefs file modification time under key 1009,
 * which ConfigCenter.initialize compares on the next start. AccountChangeTask queues it after
 * writing that file.
 */
package cn.thinkingdata.remoteconfig.core;

import cn.thinkingdata.remoteconfig.utils.RemoteConfigUtils;

import java.io.File;

public final class ConfigFileChecker implements Runnable {
    public final ConfigCenter center;

    public ConfigFileChecker(ConfigCenter center) {
        this.center = center;
    }

    @Override
    public final void run() {
        try {
            // Waits 200 ms before reading the modification time, so that writes issued just before
            // the task was queued are reflected in it.
            Thread.sleep(200);
            File sharedPrefsDir = new File(center.context.getApplicationInfo().dataDir, "shared_prefs");
            File rcConfigFile = new File(sharedPrefsDir, "td.remote.config." + center.appId + ".xml");
            if (rcConfigFile.exists()) {
                long lastModified = rcConfigFile.lastModified();
                String modify = "" + lastModified;
                // Nothing is saved when the file is missing or the storage is null, and every
                // exception, including interruption, is swallowed.
                if (center.storage != null) {
                    // 记录配置文件修改时间的签名
                    center.storage.save(1009, RemoteConfigUtils.md5Sign(modify));
                }
            }
        } catch (Exception ignore) {
        }
    }
}
