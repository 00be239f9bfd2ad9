/*
 * Two-level holder with no logic: the outer object carries only data, and Data carries the list of
 * Builder_ChannelUpdate and the list of Builder_GameChannelSetting. Fields stay null until their
 * setters run.
 */
package com.drateno.build.entry;

import java.util.List;

/**
 * Response of getSpecial: file edits per channel and per-game channel settings.
 */
public class BuilderSpecialResponse {
    /**
     * Null until setData is called, so callers must check it before reaching either list.
     */
    private Data data;

    public Data getData() { return data; }
    public void setData(Data data) { this.data = data; }

    /**
     * Static nested, so it can be created without an outer instance.
     */
    public static class Data {
        /**
         * Each element is one file edit covering some channels.
         */
        private List<Builder_ChannelUpdate> builder_system_update;
        /**
         * Each element links one appkey to its AndroidX channels.
         */
        private List<Builder_GameChannelSetting> builder_game_channel_setting;

        public List<Builder_ChannelUpdate> getBuilder_system_update() { return builder_system_update; }
        public void setBuilder_system_update(List<Builder_ChannelUpdate> builder_system_update) { this.builder_system_update = builder_system_update; }
        public List<Builder_GameChannelSetting> getBuilder_game_channel_setting() { return builder_game_channel_setting; }
        public void setBuilder_game_channel_setting(List<Builder_GameChannelSetting> builder_game_channel_setting) { this.builder_game_channel_setting = builder_game_channel_setting; }
    }
}
