/*
 * Reads a JSON file of default config values and hands the parsed object to the target store's
 * applyDefaultParams. A path containing "/" is read from the file system; any other name is opened
 * from the app's assets. Both branches join the lines without separators before parsing, and a
 * read or parse failure is only printed.
 */
package cn.thinkingdata.remoteconfig.core;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public final class ConfigLoadTask implements Runnable {
    public final RemoteConfigManager manager;
    public final String path;
    public final RemoteConfigStore target;

    public ConfigLoadTask(RemoteConfigManager manager, RemoteConfigStore target, String path) {
        this.manager = manager;
        this.path = path;
        this.target = target;
    }

    @Override
    public final void run() {
        try {
            JSONObject json;
            RemoteConfigStore manager2;
            String path;
            // The presence of a slash is the only test that separates a file path from an asset
            // name.
            if (this.path.contains("/")) {
                manager2 = this.target;
                path = this.path;
                // 从文件路径读取本地配置
                StringBuilder builder = new StringBuilder();
                try (FileReader fileReader = new FileReader(path);
                     BufferedReader reader = new BufferedReader(fileReader)) {
                    while (true) {
                        String line = reader.readLine();
                        if (line == null) {
                            break;
                        }
                        // The lines are concatenated without newlines, which JSON parsing
                        // tolerates because newlines are whitespace.
                        builder.append(line);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                json = new JSONObject(builder.toString());
                manager2.applyDefaultParams(json);
            } else {
                manager2 = this.target;
                path = this.path;
                Context context = this.manager.context;
                // 从assets读取本地配置
                StringBuilder builder = new StringBuilder();
                try (InputStream stream = context.getAssets().open(path);
                     InputStreamReader streamReader = new InputStreamReader(stream);
                     BufferedReader reader = new BufferedReader(streamReader)) {
                    while (true) {
                        String line = reader.readLine();
                        if (line == null) {
                            break;
                        }
                        builder.append(line);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                json = new JSONObject(builder.toString());
                manager2.applyDefaultParams(json);
            }
        } catch (JSONException e) {
            // A JSONException from malformed content is only printed, and the store is left
            // without these defaults.
            e.printStackTrace();
        }
    }
}
