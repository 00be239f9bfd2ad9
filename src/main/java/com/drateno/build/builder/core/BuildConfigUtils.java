package com.drateno.build.builder.core;

import com.drateno.build.constants.YConstants;
import com.drateno.build.utils.FileUtils;
import com.drateno.build.utils.TextUtils;

/**
 * Rewrites version and id lines of the gradle files.
 */
public class BuildConfigUtils {

    private static final String QUOTED = "\\s+['\"][^'\"]*['\"]";

    public static void updateGameBuildVersion(String gradleFile, String compileSdk, String buildTools) {
        FileUtils.replaceFile(gradleFile, "compileSdkVersion\\s+\\d+", "compileSdkVersion " + compileSdk, false, false, true);
        FileUtils.replaceFile(gradleFile, "buildToolsVersion" + QUOTED, "buildToolsVersion '" + buildTools + "'", false, false, true);
    }

    /**
     * In the raw game's launcher build.gradle. An empty value leaves its line as it is.
     */
    public static void updateGameVersion(String versionName, String versionCode) {
        String gradle = YConstants.getGameAppGradle();
        if (!TextUtils.isEmpty(versionName)) {
            FileUtils.replaceFile(gradle, "versionName" + QUOTED, "versionName '" + versionName + "'", false, false, true);
        }
        if (!TextUtils.isEmpty(versionCode)) {
            FileUtils.replaceFile(gradle, "versionCode\\s+\\d+", "versionCode " + versionCode, false, false, true);
        }
    }

    /**
     * The applicationId of that channel's launcher build.gradle.
     */
    public static void updatePackageName(String publishCode, String packageName) {
        FileUtils.replaceFile(YConstants.getPublishGameAppGradle(publishCode), "applicationId" + QUOTED,
                "applicationId '" + packageName + "'", false, false, true);
    }
}
