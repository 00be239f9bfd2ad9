/*
 * Builds every file and folder path the builder uses, and caches four values from the game's
 * config properties file. All paths grow from one root that is chosen on first use and then kept.
 * The copied project sits in "game" under that root, and each publish code gets its own sibling
 * folder with the same launcher and unityLibrary layout. The resource folder inside unityLibrary
 * is picked by checking on disk which of two names exists, so the answer can change as folders are
 * copied. The cached values load lazily through readGamesConfig, which has to run again after a
 * fresh copy so the getters stop returning the older project's values.
 */
package com.drateno.build.constants;

import com.drateno.build.utils.FileUtils;
import com.drateno.build.utils.PropertiesLoader;

import java.io.File;

public class YConstants {

    public static final String sep = File.separator;

    /**
     * This flag is read only on the first getTempRoot call, because the root is cached after that;
     * setting it later moves no path.
     */
    public static boolean debug = true;

    public static final String GAME_CONFIG = "drateno_games_config.properties";

    private static String tempRoot;

    /**
     * With debug on, new File("").getAbsolutePath() is the process working directory, so running
     * from /work gives /work/Temp/. Every getter below appends names straight onto this value, so
     * it has to end with a separator, as the debug form does.
     */
    public static String getTempRoot() {
        if (tempRoot != null) {
            return tempRoot;
        }
        if (YConstants.debug) {
            tempRoot = new File("").getAbsolutePath() + YConstants.sep + "Temp" + YConstants.sep;
        } else {
            tempRoot = FileUtils.getProjectRoot();
        }
        return tempRoot;
    }

    public static String getEditorConfig() {
        return getTempRoot() + "builder_config.properties";
    }


    public static String getGameRawDir() {
        return getTempRoot() + "game" + sep;
    }
    public static String getGameGradle() {
        return getGameRawDir() + "build.gradle";
    }

    public static String getGameAppRawDir() {
        return getGameRawDir() + "launcher" + sep;
    }

    public static String getGameAppGradle() {
        return getGameAppRawDir() + "build.gradle";
    }

    public static String getGameUnityDir() {
        return getGameRawDir() + "unityLibrary" + sep;
    }

    public static String getGameAppUnityGradle() {
        return getGameUnityDir() + "build.gradle";
    }

    /**
     * The check runs on every call, so the result follows the current disk state. When neither
     * folder exists, the older name is still returned.
     */
    public static String getGameUnityResourceDir() {
        // 文件夹名称有两种
        // 老版本：unity-android-resources/
        // 新版本：Yodo1Suit.androidlib/
        String newDir = getGameUnityDir() + "Yodo1Suit.androidlib/";  // 新文件夹名称
        if (new File(newDir).exists()) {
            return newDir;
        } else {
            return getGameUnityDir() + "unity-android-resources/"; // 老的文件夹名称
        }
    }

    public static String getGameUnityResourceGradle() {
        return getGameUnityResourceDir() + "build.gradle";
    }


    public static String getGameUnityResourceProp() {
        // This gives
        // <tempRoot>game/unityLibrary/Yodo1Suit.androidlib/res/raw/drateno_games_config.properties,
        // or the unity-android-resources form. Mixing "/" with sep still works, because
        // java.io.File accepts "/" on every platform.
        return getGameUnityResourceDir() + "res/raw" + sep + "drateno_games_config.properties";
    }

    public static String getBuilderSdkfile() {
        return getTempRoot() + "sdkfile" + sep;
    }

    public static String getBuilderCharging() {
        return getTempRoot() + "charging" + sep;
    }

    public static String getBuilderKeystore() {
        return getTempRoot() + "keystore" + sep;
    }

    public static String getBuilderSdkconfig() {
        return getTempRoot() + "sdkconfig" + sep;
    }

    public static String getBuilderSplash() {
        return getTempRoot() + "splash" + sep;
    }

    public static String getBuilderIcon() {
        return getTempRoot() + "icon" + sep;
    }

    public static class OSSConfig {
        public static final String accesskey_prd = "";
        public static final String secret_prd = "";
        public static final String bucket_game_prd = "bj-ali-package-prod";
        public static final String bucket_config_prd = "bj-ali-package-config-prod";
        public static final String bucket_download_prd = "bj-ali-package-download-prod";
        public static final String download_url_prd = "https://package-download.example/";
        public static final String region_prd = "oss-cn-beijing.aliyuncs.com";
    }

    /**
     * Null means "not read yet". Any getter that sees null reloads all four values from the file.
     * After a new copy of the project, readGamesConfig reads them again.
     */
    private static String gameKey;
    private static String mainClassName;
    private static String yodo1SDKVersion;
    private static String thisProjectOrient;



    /**
     * The file path is resolved once, so all four values come from the same folder. If a key loads
     * as null, its getter calls this again on each later use, rereading all four.
     */
    public static void readGamesConfig() {
        String propFile = getGameUnityResourceProp();
        gameKey = PropertiesLoader.load(propFile, "game_key");
        mainClassName = PropertiesLoader.load(propFile, "mainClassName");
        yodo1SDKVersion = PropertiesLoader.load(propFile, "Yodo1SDKVersion");
        thisProjectOrient = PropertiesLoader.load(propFile, "thisProjectOrient");

    }

    /**
     * Writing leaves the cached fields untouched, so a getter keeps returning the earlier value
     * for that key until readGamesConfig runs again.
     */
    public static void writeGamesConfig(String key, String value) {
        String propFile = getGameUnityResourceProp();
        PropertiesLoader.set(propFile, key, value);
    }

    /*----------------------------------------------------------
                                打包目录
     ----------------------------------------------------------*/
    public static String getPublishGameDir(String publishCode) {
        return getTempRoot() + publishCode + sep;
    }

    public static String getPublishGameGradle(String publishCode) {
        return getPublishGameDir(publishCode) + "build.gradle";
    }

    public static String getPublishGameGradleProp(String publishCode) {
        return getPublishGameDir(publishCode) + "gradle.properties";
    }

    public static String getPublishGameApp(String publishCode) {
        return getPublishGameDir(publishCode) + "launcher" + sep;
    }

    public static String getPublishGameAppGradle(String publishCode) {
        return getPublishGameApp(publishCode) + "build.gradle";
    }

    public static String getPublishGameAppManifest(String publishCode) {
        return getPublishGameApp(publishCode) + "src/main" + sep + "AndroidManifest.xml";
    }


    public static String getPublishGameUnity(String publishCode) {
        return getPublishGameDir(publishCode) + "unityLibrary" + sep;
    }
    public static String getPublishGameUnityBaseRoot(String publishCode) {
        return getPublishGameUnity(publishCode) + "src" + sep + "main" + sep;
    }

    public static String getPublishGameUnityManifest(String publishCode) {
        return getPublishGameUnity(publishCode) + "src" + sep + "main" + sep + "AndroidManifest.xml";
    }

    public static String getPublishGameUnityGradle(String publishCode) {
        return getPublishGameUnity(publishCode) + "build.gradle";
    }

    /**
     * This makes the same two-name choice as getGameUnityResourceDir, but it tests the properties
     * file itself inside the publish copy. The older path is returned whenever the newer file is
     * missing.
     */
    public static String getPublishGameUnityResourceProp(String publishCode) {
        String newProp = getPublishGameUnity(publishCode) + "Yodo1Suit.androidlib/res/raw" + sep + "drateno_games_config.properties";
        if (new File(newProp).exists()) {
            return newProp;
        }
        return getPublishGameUnity(publishCode) + "unity-android-resources/res/raw" + sep + "drateno_games_config.properties";
    }

    /**
     * This edits only the publish copy's file; the game copy and the cached values stay as they
     * were.
     */
    public static void writePublishGamesConfig(String publishCode, String key, String value) {
        String propFile = getPublishGameUnityResourceProp(publishCode);
        PropertiesLoader.set(propFile, key, value);
    }


    /**
     * Each of the four getters returns its cached field when set, and otherwise reloads all four
     * from the game copy. A value still null after reloading is returned as is.
     */
    public static String getGameKey() {
        if (gameKey != null) {
            return gameKey;
        }
        readGamesConfig();
        return gameKey;
    }

    public static String getMainClassName() {
        if (mainClassName != null) {
            return mainClassName;
        }
        readGamesConfig();
        return mainClassName;
    }

    public static String getYodo1SDKVersion() {
        if (yodo1SDKVersion != null) {
            return yodo1SDKVersion;
        }
        readGamesConfig();
        return yodo1SDKVersion;
    }

    public static String getThisProjectOrient() {
        if (thisProjectOrient != null) {
            return thisProjectOrient;
        }
        readGamesConfig();
        return thisProjectOrient;
    }

}
