/*
 * Holds string constants that the builder matches or stores. These are comment markers placed in
 * Gradle scripts and the Android manifest, a splash activity class name, keys for the builder's
 * own settings in Builder, and keys for game and channel configuration in Common. The main view
 * reads and writes the project path and version code through PropertiesLoader.loadConfig and
 * setConfig using the Builder keys.
 */
package com.drateno.build.constants;

public class ConfigKey {


    /**
     * gradle 脚本中的标记
     */
    public static final String Gradle_Plugin_Flag = "//drateno_import_plugin";
    /**
     * Like the flag above, each of these markers starts with "//", so it is a Gradle line comment
     * and the script still evaluates while the marker stays in it.
     */
    public static final String Gradle_Plugin_Repo = "//drateno_build_dependencies";
    public static final String Gradle_Plugin_Depend = "//drateno_build_librarys";

    public static final String Gradle_Build_Depend = "//drateno_import_librarys";
    public static final String Gradle_Build_Repo = "//drateno_repositories";

    public static final String Gradle_App_Script = "//drateno_android_gradle";




    public static final String Activity_Splash ="com.drateno.android.sdk.view.SplashActivity";
    /**
     * These are XML comments, so they can sit in AndroidManifest.xml without changing the parsed
     * manifest.
     */
    public static final String Activity_ApplicationNode = "<!--Yodo1App-->";
    public static final String Activity_SplashNode = "<!--Splash-->";

    /**
     * Keys into the builder's settings: the main view stores the chosen project folder under
     * KEY_PROJECT_PATH and the typed version code under KEY_VERSION_CODE.
     */
    public static class Builder {
        public static final String KEY_PROJECT_PATH = "game_path";
        public static final String KEY_VERSION_CODE = "builder_version_code";
        public static final String KEY_GRADLE_PATH = "gradle_path";
    }

    public static class Common {
        public static final String KEY_GAME_NAME = "game_config_name";                  // 渠道配置对应的游戏名称
        public static final String KEY_ORIGINAL_PACKAGE_NAME = "thisProjectPackageName";      //  游戏项目包名
        /**
         * YConstants.readGamesConfig reads "thisProjectOrient" and "mainClassName" as literal
         * strings, so editing these two constants does not change what that method reads.
         */
        public static final String KEY_ORIENT = "thisProjectOrient";  // 横竖屏
        public static final String KEY_MAIN_ACTIVITY = "mainClassName";
        public static final String KEY_SDK_MODE = "drateno_sdk_mode";

        public static final String KEY_CHANNEL_CODE = "CHANNEL_CODE";
        public static final String KEY_CHANNEL_CODE_DMP = "CHANNEL_CODE_DMP";
        public static final String KEY_CHANNEL_CODE_PUBLISH = "CHANNEL_CODE_PUBLISH";
        public static final String KEY_PACKAGE_NAME = "channelPackageName";

        public static final String KEY_ADVERT_CODE = "advert_code";
        public static final String KEY_ADVERT_CODE_CHANNEL = "advert_code_channel";
        public static final String KEY_SDK_CODE = "sdk_code";
        public static final String KEY_ANALYTICS_CODE = "analytics_code";
        public static final String KEY_SHARE_CODE = "share_code";
        public static final String KEY_ACCOUNT_CODE = "account_code";

        public static final String KEY_ICON_NAME = "project_icon_name";
        public static final String KEY_ICON_ROUNDED_CORNER = "project_icon_rounded_orner";
        public static final String KEY_DRATENO_LOGO = "isshow_drateno_logo";



        public static final String KEY_REC_USED = "use_rec";
        public static final String KEY_REC_CHANNEL_CODE = "rec_code";
    }
}
