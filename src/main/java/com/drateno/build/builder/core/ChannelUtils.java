/*
 * Edits one publish project's generated build files for a single distribution channel. distribute
 * reads the channel code from the publish entry and always applies the shared settings in
 * fixChannelConfig. It then runs the branch whose literal equals that code, and because the
 * literals all differ, at most one branch runs. Each branch finds its target file through
 * YConstants by publish code and edits it through FileUtils, ManifestUtils or PropertiesLoader,
 * anchoring on marker comments and properties the generated project is expected to contain. Only
 * func360 reads the channel config; the other branches take it but leave it unused.
 */
package com.drateno.build.builder.core;

import com.drateno.build.constants.YConstants;
import com.drateno.build.entry.PublishChannelConfig;
import com.drateno.build.entry.PublishChannelEntry;
import com.drateno.build.entry.SdkInfo;
import com.drateno.build.utils.FileUtils;
import com.drateno.build.utils.MD5EncodeUtil;
import com.drateno.build.utils.PropertiesLoader;
import com.drateno.build.utils.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Applies per-channel edits to the generated Gradle and manifest files, mostly by inserting text
 * at marker comments such as "//drateno_repositories". Channel codes are compared case-sensitively
 * with equals, and fixChannelConfig runs first for every code, including codes with no branch of
 * their own.
 */
public class ChannelUtils {

    //分发渠道
    public static void distribute(PublishChannelEntry publish, PublishChannelConfig channel) {

        //获取到渠道号
        String channel_code = publish.getChannel_code();

        //通用渠道配置
        fixChannelConfig(publish, channel);

        //针对华为
        if ("HW".equals(channel_code)) {
            //添加华为插件
            funcHW(publish, channel);
        }

        //针对小米
        if ("XIAOMI".equals(channel_code)) {
            //添加小米maven
            funcXiaomi(publish, channel);
        }

        //针对4399
        if ("4399".equals(channel_code)) {
            //添加4399maven
            func4399(publish, channel);
        }

        //针对oppo
        if ("OPPO".equals(channel_code)) {
            //排除冲突的依赖
            funcOPPO(publish, channel);
        }

        //针对超神打游
        if ("chaoshendy".equals(channel_code)) {
            // The method is empty, so this channel gets only the shared settings already applied
            // by fixChannelConfig.
            funcChaoshendy(publish, channel);
        }

        //针对bilibili
        if ("bilibili".equals(channel_code)) {
            //替换sdk版本并排除okhttp
            funcBilibili(publish, channel);
        }

        //针对360
        if ("360".equals(channel_code)) {
            //添加360 maven并计算privatekey
            func360(publish, channel);
        }

    }



    /**
     * 360渠道相关配置
     *
     * @param publish
     * @param channel
     */
    private static void func360(PublishChannelEntry publish, PublishChannelConfig channel) {

        // Inserted at the repositories marker of the project-level Gradle file, the same marker
        // that fixChannelConfig uses for its shared repositories.
        String mavenStr = "maven { url \"http://maven.geelib.360.cn/nexus/repository/torchsdk/\"}";

        //处理gradle
        FileUtils.replaceFile(YConstants.getPublishGameGradle(publish.getPublish_code()), "//drateno_repositories", mavenStr, true, false, false);


        // Stays empty unless one of the sdk ids below matches; in that case the empty string is
        // what replaces the manifest placeholder at the end.
        String privateKeyStr = "";

        //计算qihoo_privatekey
        String unityPropertiesPath = YConstants.getPublishGameUnityResourceProp(publish.getPublish_code());



        // Every sdk of every config entry is scanned, and break leaves only the inner loop, so a
        // matching sdk in a later config entry computes the key again and overwrites the value
        // from an earlier one.
        for (PublishChannelConfig.ChannelConfig config : channel.getData()) {
            for (SdkInfo sdkInfo : config.getSdk_infos()) {
                // The fl and ol ids read different property names and write under different keys
                // with different capitalization (qihoo_privateKey versus qihoo_ol_privatekey), so
                // these names must stay exactly as written.
                if ("360_channel_fl".equals(sdkInfo.getSdkid())) {
                    String secretKey = PropertiesLoader.load(unityPropertiesPath, "qihoo_secretKey");
                    String appKey = PropertiesLoader.load(unityPropertiesPath, "qihoo_appKey");
                    // The key material is the secret and the app key joined by '#'. For example,
                    // secret "s1" and app key "a1" give "s1#a1", which is then MD5-encoded.
                    privateKeyStr = secretKey + "#" + appKey;

                    privateKeyStr = MD5EncodeUtil.MD5Encode(privateKeyStr);

                    // The hash is written back into the same unity resource properties file the
                    // two keys were read from.
                    PropertiesLoader.set(unityPropertiesPath, "qihoo_privateKey", privateKeyStr);
                    break;
                }

                if ("360_channel_ol".equals(sdkInfo.getSdkid())) {
                    String secretKey = PropertiesLoader.load(unityPropertiesPath, "qihoo_ol_secretkey");
                    String appKey = PropertiesLoader.load(unityPropertiesPath, "qihoo_ol_appkey");
                    privateKeyStr = secretKey + "#" + appKey;

                    privateKeyStr = MD5EncodeUtil.MD5Encode(privateKeyStr);

                    PropertiesLoader.set(unityPropertiesPath, "qihoo_ol_privatekey", privateKeyStr);
                    break;
                }
            }
        }

        String manifestPath = YConstants.getPublishGameUnityManifest(publish.getPublish_code());

        // The same hashed value replaces the drateno_qihooprivatekey placeholder in the unity
        // manifest; the first flag is false here, unlike every marker insertion in this class.
        FileUtils.replaceFile(manifestPath, "drateno_qihooprivatekey", privateKeyStr, false, false, false);

    }

    /**
     * 替换bilibili相关sdk版本
     *
     * @param publish
     * @param channel
     */

    private static void funcBilibili(PublishChannelEntry publish, PublishChannelConfig channel) {

        // The unity Gradle text is loaded once, only to find the exact dependency lines; the
        // replacements below edit the file on disk by path.
        String text = FileUtils.loadFile(YConstants.getPublishGameUnityGradle(publish.getPublish_code()));
        String antiSdkVersionRegex = "api 'com.drateno.suit.anti:core:\\d+.\\d+.\\d+.\\d+'";
        String advertVersionRegex = "api 'com.drateno.suit.advert:core:\\d+.\\d+.\\d+.\\d+'";
        String payVersionRegex = "api 'com.drateno.suit.pay:core:\\d+.\\d+.\\d+.\\d+'";
        // Appended after each forced version. It closes the api( call and opens a block that
        // excludes okhttp3 and okio.
        String extVersionGroovy = ") {\n" +
                "        exclude group: 'com.squareup.okhttp3'\n" +
                "        exclude group: 'com.squareup.okio'\n" +
                "    }";

        Pattern pattern = Pattern.compile(antiSdkVersionRegex);
        Matcher matcher = pattern.matcher(text);
        // Each loop overwrites its pattern variable with the matched line. When there are several
        // matches the last one is kept, and that literal text is what gets replaced below.
        while (matcher.find()) {
            antiSdkVersionRegex = matcher.group();
        }
        pattern = Pattern.compile(advertVersionRegex);
        matcher = pattern.matcher(text);
        while (matcher.find()) {
            advertVersionRegex = matcher.group();
        }
        pattern = Pattern.compile(payVersionRegex);
        matcher = pattern.matcher(text);
        while (matcher.find()) {
            payVersionRegex = matcher.group();
        }

        //强制指定版本，并排除okhttp3和okio
        String antiSdkVersion = "api 'com.drateno.suit.anti:core:3.2.6.1'";
        String advertVersion = "api 'com.drateno.suit.advert:core:3.18.9.0'";
        String payVersion = "api 'com.drateno.suit.pay:core:6.1.11.10'";

        FileUtils.replaceFile(
                YConstants.getPublishGameUnityGradle(publish.getPublish_code()),
                antiSdkVersionRegex,
                antiSdkVersion.replace(" ", "(") + extVersionGroovy, false, false, false);

        // The same rewrite is applied to the advert line and then the pay line. Each call reopens
        // the file by path, so the three edits accumulate.
        FileUtils.replaceFile(
                YConstants.getPublishGameUnityGradle(publish.getPublish_code()),
                advertVersionRegex,
                advertVersion.replace(" ", "(") + extVersionGroovy, false, false, false);

        FileUtils.replaceFile(
                YConstants.getPublishGameUnityGradle(publish.getPublish_code()),
                payVersionRegex,
                payVersion.replace(" ", "(") + extVersionGroovy, false, false, false);

    }

    /**
     * 针对超神打游，无需额外处理
     *
     * @param publish
     * @param channel
     */
    private static void funcChaoshendy(PublishChannelEntry publish, PublishChannelConfig channel) {
    }

    /**
     * 针对OPPO
     * 1、排除legacy-support-v4中的vectordrawable依赖
     *
     * @param publish
     * @param channel
     */
    private static void funcOPPO(PublishChannelEntry publish, PublishChannelConfig channel) {
        //排除android相关的libs
        String legacySupportLib = "api('androidx.legacy:legacy-support-v4:1.0.0'){\n" +
                "exclude group:'androidx.vectordrawable',module:'vectordrawable-animated'\n" +
                "exclude group:'androidx.vectordrawable',module:'vectordrawable'\n" +
                "}";
        // The legacy-support dependency and its two vectordrawable exclusions go to the library
        // import marker of the unity Gradle file, not the app Gradle file.
        FileUtils.replaceFile(
                YConstants.getPublishGameUnityGradle(publish.getPublish_code()),
                "//drateno_import_librarys",
                legacySupportLib,
                true, false, false);
    }

    /**
     * 针对4399
     * 1、增加maven
     * 2、增加网络安全配置
     *
     * @param publish
     * @param channel
     */
    private static void func4399(PublishChannelEntry publish, PublishChannelConfig channel) {

        //1
        String mavenStr = "maven { url 'https://mvn.4399doc.com/repository/maven-releases' }";
        // Uses the same project-level repositories marker as the shared repositories added in
        // fixChannelConfig.
        FileUtils.replaceFile(YConstants.getPublishGameGradle(publish.getPublish_code()), "//drateno_repositories", mavenStr,true,false,false);

        //2
        String manifestPath = YConstants.getPublishGameAppManifest(publish.getPublish_code());
        // networkSecurityConfig is set on the application element of the app manifest. It is also
        // listed in tools:replace so that a value coming from a merged library manifest does not
        // clash with it.
        ManifestUtils.setApplicationAttribute(manifestPath, "android:networkSecurityConfig", "@xml/m4399_network_policy");
        // An existing list is extended: "android:label" becomes
        // "android:label,android:networkSecurityConfig". An empty or absent value is replaced by
        // the single entry.
        String originreplaceValue = ManifestUtils.getApplicationAttribute(manifestPath, "tools:replace");
        if (TextUtils.isEmpty(originreplaceValue)) {
            ManifestUtils.setApplicationAttribute(manifestPath, "tools:replace", "android:networkSecurityConfig");
        } else {
            ManifestUtils.setApplicationAttribute(manifestPath, "tools:replace", originreplaceValue + ",android:networkSecurityConfig");
        }
    }

    /**
     * 渠道通用配置
     *
     * @param publish
     * @param channel
     */
    private static void fixChannelConfig(PublishChannelEntry publish, PublishChannelConfig channel) {

        // mainClassName from the app Gradle properties names the activity that is made
        // singleInstance further down.
        String appGradleProp = YConstants.getPublishGameGradleProp(publish.getPublish_code());
        String activityName = PropertiesLoader.load(appGradleProp, "mainClassName");

        String manifestPath = YConstants.getPublishGameAppManifest(publish.getPublish_code());

        // These application attributes are set in the app manifest for every channel code, before
        // any channel branch runs.
        ManifestUtils.setApplicationAttribute(manifestPath, "android:theme", "@style/GameTheme");

        ManifestUtils.setApplicationAttribute(manifestPath, "android:requestLegacyExternalStorage", "true");

        ManifestUtils.setApplicationAttribute(manifestPath, "android:isGame", "true");

        ManifestUtils.setApplicationAttribute(manifestPath, "android:largeHeap", "true");

        ManifestUtils.setApplicationAttribute(manifestPath, "android:hardwareAccelerated", "true");
        // enable cleartext
        ManifestUtils.setApplicationAttribute(manifestPath, "android:usesCleartextTraffic", "true");

        // The main activity becomes singleInstance and the SDK splash activity singleTop; both are
        // addressed by class name.
        ManifestUtils.setAttribute(manifestPath, activityName, "android:launchMode", "singleInstance");
        ManifestUtils.setAttribute(manifestPath, "com.drateno.android.sdk.view.SplashActivity", "android:launchMode", "singleTop");

        String appgradle = YConstants.getPublishGameAppGradle(publish.getPublish_code());

        // If the app Gradle file already refers to the keystore file named in this check, no
        // signing block is inserted, which keeps a second signingConfigs block out of the file.
        if (FileUtils.findStringInFile(appgradle, "yodo1new.keystore\"")) {
            // contains yodo1new keystore
        } else {
            // The release and debug configs use the same keystore file, alias and password
            // entries.
            String signConfig = "    signingConfigs {\n" +
                    "        release {\n" +
                    "            storeFile file(\"drateno.keystore\")\n" +
                    "            storePassword \"KEYSTORE_PASSWORD\"\n" +
                    "            keyAlias \"drateno\"\n" +
                    "            keyPassword \"KEYSTORE_PASSWORD\"\n" +
                    "        }\n" +
                    "        debug {\n" +
                    "            storeFile file(\"drateno.keystore\")\n" +
                    "            storePassword \"KEYSTORE_PASSWORD\"\n" +
                    "            keyAlias \"drateno\"\n" +
                    "            keyPassword \"KEYSTORE_PASSWORD\"\n" +
                    "        }\n" +
                    "    }";
            // Inserted at the android-block marker of the app Gradle file.
            FileUtils.replaceFile(appgradle, "//drateno_android_gradle", signConfig, true, false, false);
        }

        // Contains only the body lines; the check below decides whether they need their own
        // packagingOptions block around them.
        String packagingOption = "        pickFirst 'okhttp3/**'\n" +
                "        pickFirst '**/libc++_shared.so'\n" +
                "        pickFirst '**/libweibosdkcore.so'\n" +
                "        exclude 'META-INF/DEPENDENCIES'\n" +
                "        exclude 'META-INF/LICENSE'\n" +
                "        exclude 'META-INF/LICENSE.txt'\n" +
                "        exclude 'META-INF/license.txt'\n" +
                "        exclude 'META-INF/NOTICE'\n" +
                "        exclude 'META-INF/androidx.core_core.version'\n" +
                "        exclude 'META-INF/NOTICE.txt'\n" +
                "        exclude 'META-INF/notice.txt'\n" +
                "        exclude 'META-INF/ASL2.0'\n" +
                "        exclude 'kotlin/**'\n" +
                "        exclude 'okhttp3/internal/publicsuffix/publicsuffixes.gz'\n" +
                "        doNotStrip \"*/armeabi/*.so\"\n" +
                "        doNotStrip \"*/armeabi-v7a/*.so\"\n" +
                "        doNotStrip '*/arm64-v8a/*.so'\n" +
                "        doNotStrip '*/x86/*.so'";

        // When packagingOptions already appears, the literal text "packagingOptions {" is the
        // anchor, so the existing block must open with exactly one space before the brace.
        if (FileUtils.findStringInFile(appgradle, "packagingOptions")) {
            FileUtils.replaceFile(appgradle, "packagingOptions {", packagingOption, true, false, false);
        } else {
            // Otherwise the body gets its own packagingOptions block and goes to the android-block
            // marker, the same marker the signing block uses.
            packagingOption = "packagingOptions {\n" + packagingOption + "\n    }";
            FileUtils.replaceFile(appgradle, "//drateno_android_gradle", packagingOption, true, false, false);
        }

        // These two repositories are added to the project-level Gradle file for every channel
        // code, before any branch adds its own repositories.
        String pangleMavenStr1 ="maven { url 'https://artifact.bytedance.com/repository/ttgamesdk/' }";
        FileUtils.replaceFile(YConstants.getPublishGameGradle(publish.getPublish_code()),"//drateno_repositories", pangleMavenStr1,true,false,false);

        String pangleMavenStr2 ="maven { url 'https://artifact.bytedance.com/repository/pangle' }";
        FileUtils.replaceFile(YConstants.getPublishGameGradle(publish.getPublish_code()),"//drateno_repositories", pangleMavenStr2,true,false,false);



    }

    /**
     * 针对小米
     * 1、添加小米maven
     *
     * @param publish
     * @param channel
     */

    private static void funcXiaomi(PublishChannelEntry publish, PublishChannelConfig channel) {
        // A repository block with credentials, inserted at the project-level repositories marker.
        String mavenStr = "        maven {\n" +
                "            url \"https://repos.xiaomi.com/maven\"\n" +
                "            credentials {\n" +
                "                username 'mi-gamesdk'\n" +
                "                password 'XIAOMI_MAVEN_PASSWORD'\n" +
                "            }\n" +
                "        }";

        FileUtils.replaceFile(YConstants.getPublishGameGradle(publish.getPublish_code()), "//drateno_repositories", mavenStr, true, false, false);

    }

    /**
     * 针对华为，替换
     *
     * @param publish
     * @param channel
     */
    private static void funcHW(PublishChannelEntry publish, PublishChannelConfig channel) {

        //build dependencies
        FileUtils.replaceFile(YConstants.getPublishGameGradle(publish.getPublish_code()), "//drateno_build_librarys", "classpath 'com.huawei.agconnect:agcp:1.8.0.300'", true, false, false);
        //repositories
        FileUtils.replaceFile(YConstants.getPublishGameGradle(publish.getPublish_code()), "//drateno_repositories", "maven { url 'https://developer.huawei.com/repo/' }", true, false, false);
        //build repositories
        FileUtils.replaceFile(YConstants.getPublishGameGradle(publish.getPublish_code()), "//drateno_build_dependencies", "maven { url 'https://developer.huawei.com/repo/' }", true, false, false);
        //plugin
        FileUtils.replaceFile(YConstants.getPublishGameAppGradle(publish.getPublish_code()), "//drateno_import_plugin", "apply plugin: 'com.huawei.agconnect'", true, false, false);

    }
}
