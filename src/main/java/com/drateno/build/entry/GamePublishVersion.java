/*
 * Wraps the reply in one Data object that holds the game's version name, its version code and the
 * list of publish channels. Every field stays null until its setter runs.
 */
package com.drateno.build.entry;

import java.util.List;

/**
 * Response of getPublishConfig: the game's version and its publish channels.
 */
public class GamePublishVersion {
    private Data data;

    public Data getData() { return data; }
    public void setData(Data data) { this.data = data; }

    public static class Data {
        /**
         * Version name as text, e.g. "1.2.0".
         */
        private String game_version;
        /**
         * Version code as a string, e.g. "12"; it is not checked to be numeric here.
         */
        private String game_version_code;
        /**
         * One entry per publish channel of the game.
         */
        private List<PublishChannelEntry> game_publish_configs;

        public String getGame_version() { return game_version; }
        public void setGame_version(String game_version) { this.game_version = game_version; }
        public String getGame_version_code() { return game_version_code; }
        public void setGame_version_code(String game_version_code) { this.game_version_code = game_version_code; }
        public List<PublishChannelEntry> getGame_publish_configs() { return game_publish_configs; }
        public void setGame_publish_configs(List<PublishChannelEntry> game_publish_configs) { this.game_publish_configs = game_publish_configs; }
    }
}
