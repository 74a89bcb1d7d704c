/*
 * Immutable key of three strings that picks rows of the channel trigger table by app, push and
 * channel.
 */
package cn.thinkingdata.strategy.storage.db;

/**
 * Selects a push's rows in t_channel_trigger.
 */
public final class ChannelTriggerRecord {
    public final String appId;
    public final String pushId;
    public final String channelId;

    public ChannelTriggerRecord(String appId, String pushId, String channelId) {
        this.appId = appId;
        this.pushId = pushId;
        this.channelId = channelId;
    }
}
