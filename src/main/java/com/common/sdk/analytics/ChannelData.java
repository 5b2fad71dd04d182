/*
 * Holds a channel and sub-channel pair as plain mutable fields with getters and setters; both stay
 * null until set, and nothing checks their values.
 */
package com.common.sdk.analytics;

/**
 * An install channel and its sub-channel, as handed to AnalyticsManager.ChannelDataListener.
 */
public class ChannelData {
    private String channel;
    private String subCh;

    public String getChannel () {
        return channel;
    }

    public void setChannel (String channel) {
        this.channel = channel;
    }

    public String getSubCh () {
        return subCh;
    }

    public void setSubCh (String subCh) {
        this.subCh = subCh;
    }
}
