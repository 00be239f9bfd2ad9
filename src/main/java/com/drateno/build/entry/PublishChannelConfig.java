/*
 * Holds the reply as a list of ChannelConfig. Each one bundles the channel's SDKs as SdkInfo with
 * two lists of key/value params. GameSdkPublishConfig extends GameSdkConfig without adding
 * members, so both lists share the ConfigParam shape, and code written for GameSdkConfig accepts
 * either kind. No logic lives here.
 */
package com.drateno.build.entry;

import java.util.List;

/**
 * Response of getAllSdkConfig: the SDKs of one publish channel and their params.
 */
public class PublishChannelConfig {
    /**
     * Usually one ChannelConfig per requested channel; an empty or null list is not guarded
     * against here.
     */
    private List<ChannelConfig> data;

    public List<ChannelConfig> getData() { return data; }
    public void setData(List<ChannelConfig> data) { this.data = data; }

    /**
     * Groups the SDK list with the two param lists; each list stays null until it is set.
     */
    public static class ChannelConfig {
        private List<SdkInfo> sdk_infos;
        private List<GameSdkConfig> game_sdk_configs;
        private List<GameSdkPublishConfig> game_sdk_publish_configs;

        public List<SdkInfo> getSdk_infos() { return sdk_infos; }
        public void setSdk_infos(List<SdkInfo> sdk_infos) { this.sdk_infos = sdk_infos; }
        public List<GameSdkConfig> getGame_sdk_configs() { return game_sdk_configs; }
        public void setGame_sdk_configs(List<GameSdkConfig> game_sdk_configs) { this.game_sdk_configs = game_sdk_configs; }
        public List<GameSdkPublishConfig> getGame_sdk_publish_configs() { return game_sdk_publish_configs; }
        public void setGame_sdk_publish_configs(List<GameSdkPublishConfig> game_sdk_publish_configs) { this.game_sdk_publish_configs = game_sdk_publish_configs; }
    }

    /**
     * Only a params list; its subclass reuses this field and these accessors.
     */
    public static class GameSdkConfig {
        private List<ConfigParam> params;

        public List<ConfigParam> getParams() { return params; }
        public void setParams(List<ConfigParam> params) { this.params = params; }
    }

    /**
     * Same shape as GameSdkConfig; its params are written after the SDK params.
     */
    public static class GameSdkPublishConfig extends GameSdkConfig {
    }

    /**
     * One key/value setting, both strings; neither duplicate keys nor empty values are checked.
     */
    public static class ConfigParam {
        private String key;
        private String value;

        public String getKey() { return key; }
        public void setKey(String key) { this.key = key; }
        public String getValue() { return value; }
        public void setValue(String value) { this.value = value; }
    }
}
