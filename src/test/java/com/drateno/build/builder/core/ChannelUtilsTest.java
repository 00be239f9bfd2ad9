/*
 * Checks the channel-specific edits that ChannelUtils.distribute makes. Each test uses publishCopy
 * to copy the sample game into the publish folder for one publish code, seeds files there, and
 * runs distribute with a minimal config built by config. It then reads the edited files back. Temp
 * is emptied before each test, so publish copies never carry over from one test to the next.
 */
package com.drateno.build.builder.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.drateno.build.TestEnv;
import com.drateno.build.constants.YConstants;
import com.drateno.build.entry.PublishChannelConfig;
import com.drateno.build.entry.PublishChannelEntry;
import com.drateno.build.utils.FileUtils;
import com.drateno.build.utils.PropertiesLoader;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The per-code branches of ChannelUtils.distribute, each on a publish copy of the sample game.
 */
class ChannelUtilsTest {

    @BeforeEach
    void cleanTemp() {
        TestEnv.cleanTemp();
    }

    @Test
    void qihooWritesTheMd5OfSecretAndAppKeyIntoItsPublishCopy() {
        // The properties file gets the two inputs, and the manifest gets a placeholder value,
        // drateno_qihooprivatekey, below the <!--Yodo1App--> marker.
        PublishChannelEntry entry = publishCopy("qihoo", "360");
        String prop = YConstants.getPublishGameUnityResourceProp("qihoo");
        PropertiesLoader.set(prop, "qihoo_secretKey", "s");
        PropertiesLoader.set(prop, "qihoo_appKey", "a");
        String manifest = YConstants.getPublishGameUnityManifest("qihoo");
        FileUtils.writeBelow(manifest, "<!--Yodo1App-->", "<meta-data android:name=\"QHOPENSDK_PRIVATEKEY\" android:value=\"drateno_qihooprivatekey\"/>");

        // The sdk_infos list names a single sdk id; only the qihoo key and manifest values are
        // checked afterwards.
        ChannelUtils.distribute(entry, config("[{\"sdkid\":\"360_channel_fl\"}]"));

        // The expected hash is fixed for secret s and app key a, and the same value must replace
        // the placeholder in the manifest.
        assertEquals("5b6da6eae64364b0f648d9632e47c7f9", PropertiesLoader.load(prop, "qihoo_privateKey"));
        assertTrue(FileUtils.loadFile(manifest).contains("android:value=\"5b6da6eae64364b0f648d9632e47c7f9\""));
    }

    @Test
    void bilibiliPinsTheSuitVersionAndExcludesOkhttp() {
        PublishChannelEntry entry = publishCopy("bilibili", "bilibili");
        String gradle = YConstants.getPublishGameUnityGradle("bilibili");
        // Seeds an older pinned dependency line, so the test can see that it is replaced and not
        // only added to.
        FileUtils.writeBelow(gradle, "dependencies {", "    api 'com.drateno.suit.pay:core:6.0.2.1'");

        ChannelUtils.distribute(entry, config("[]"));

        String text = FileUtils.loadFile(gradle);
        // The one-line api dependency becomes a block with two exclude lines, indented by eight
        // spaces and closed at four.
        assertTrue(text.contains("    api('com.drateno.suit.pay:core:6.1.11.10') {\n        exclude group: 'com.squareup.okhttp3'\n"
                + "        exclude group: 'com.squareup.okio'\n    }\n"), text);
        assertFalse(text.contains("6.0.2.1"));
    }

    @Test
    void m4399AddsNetworkSecurityConfigToToolsReplace() {
        PublishChannelEntry kept = publishCopy("m4399", "4399");
        String manifest = YConstants.getPublishGameAppManifest("m4399");
        // First case: tools:replace already holds android:theme, so the new name is appended after
        // a comma.
        ManifestUtils.setApplicationAttribute(manifest, "tools:replace", "android:theme");
        ChannelUtils.distribute(kept, config("[]"));
        assertEquals("android:theme,android:networkSecurityConfig", ManifestUtils.getApplicationAttribute(manifest, "tools:replace"));
        assertEquals("@xml/m4399_network_policy", ManifestUtils.getApplicationAttribute(manifest, "android:networkSecurityConfig"));

        // Second case, on another publish code with the same channel code 4399: the sample
        // manifest has no tools:replace, so the attribute ends up holding only the one name.
        PublishChannelEntry fresh = publishCopy("n4399", "4399");
        ChannelUtils.distribute(fresh, config("[]"));
        assertEquals("android:networkSecurityConfig", ManifestUtils.getApplicationAttribute(YConstants.getPublishGameAppManifest("n4399"), "tools:replace"));
    }

    private static PublishChannelEntry publishCopy(String publishCode, String channelCode) {
        // publish_code picks the folder the sample is copied over, and channel_code is set
        // alongside it.
        FileUtils.copyDirectory("stubs/sample-game", YConstants.getPublishGameDir(publishCode), true);
        PublishChannelEntry entry = new PublishChannelEntry();
        entry.setPublish_code(publishCode);
        entry.setChannel_code(channelCode);
        return entry;
    }

    private static PublishChannelConfig config(String sdkInfos) {
        // Wraps the sdk_infos JSON in the {data:[{sdk_infos:...}]} shape that fastjson maps onto
        // PublishChannelConfig; config("[]") gives one data entry with an empty list.
        return JSONObject.parseObject("{\"data\":[{\"sdk_infos\":" + sdkInfos + "}]}", PublishChannelConfig.class);
    }
}
