/*
 * Links one appkey to a list of channel codes and to the isAndroidX flag.
 */
package com.drateno.build.entry;

import java.util.List;

/**
 * Per-game channel setting: the channels of this appkey that build with AndroidX.
 */
public class Builder_GameChannelSetting {
    private String appkey;
    private List<String> channels;
    /**
     * Kept as a string, not a boolean; its values are not checked here.
     */
    private String isAndroidX;

    public String getAppkey() { return appkey; }
    public void setAppkey(String appkey) { this.appkey = appkey; }
    public List<String> getChannels() { return channels; }
    public void setChannels(List<String> channels) { this.channels = channels; }
    public String getIsAndroidX() { return isAndroidX; }
    public void setIsAndroidX(String isAndroidX) { this.isAndroidX = isAndroidX; }
}
