/*
 * Describes one text-file edit that differs by channel: file is the target, channels say which
 * channels it covers, holders are the strings to look for, and replaces give the value to put in
 * for each channel. The class holds no logic.
 */
package com.drateno.build.entry;

import java.util.List;

/**
 * A file edit for some channels: each holder is replaced by the value for the channel, or "def".
 */
public class Builder_ChannelUpdate {
    /**
     * Path of the file this edit applies to.
     */
    private String file;
    /**
     * The channels the edit covers; an empty or null list is not guarded against here.
     */
    private List<Channel> channels;
    private List<Holder> holders;
    private List<Replace> replaces;

    public String getFile() { return file; }
    public void setFile(String file) { this.file = file; }
    public List<Channel> getChannels() { return channels; }
    public void setChannels(List<Channel> channels) { this.channels = channels; }
    public List<Holder> getHolders() { return holders; }
    public void setHolders(List<Holder> holders) { this.holders = holders; }
    public List<Replace> getReplaces() { return replaces; }
    public void setReplaces(List<Replace> replaces) { this.replaces = replaces; }

    /**
     * A channel given as a value plus a type, both kept as strings.
     */
    public static class Channel {
        private String value;
        private String type;

        public String getValue() { return value; }
        public void setValue(String value) { this.value = value; }
        public String getType() { return type; }
        public void setType(String type) { this.type = type; }
    }

    /**
     * Wraps one placeholder string.
     */
    public static class Holder {
        private String value;

        public String getValue() { return value; }
        public void setValue(String value) { this.value = value; }
    }

    /**
     * Pairs a channel with the value its holders take; the channel "def" gives the fallback value.
     */
    public static class Replace {
        private String channel;
        private String value;

        public String getChannel() { return channel; }
        public void setChannel(String channel) { this.channel = channel; }
        public String getValue() { return value; }
        public void setValue(String value) { this.value = value; }
    }
}
