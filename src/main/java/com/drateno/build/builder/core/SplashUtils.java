package com.drateno.build.builder.core;

import com.drateno.build.constants.YConstants;
import com.drateno.build.utils.FileUtils;
import com.drateno.build.utils.YLog;

import java.io.File;

public class SplashUtils {

    /**
     * Copies splash/<publishCode>/ into the channel copy's Unity assets. Nothing happens when the
     * channel has no splash folder.
     */
    public static void copySplash(String publishCode) {
        String splash = YConstants.getBuilderSplash() + publishCode;
        if (new File(splash).isDirectory()) {
            FileUtils.copyDirectory(splash, YConstants.getPublishGameUnityBaseRoot(publishCode) + "assets", true);
            YLog.d(publishCode + " 闪屏拷贝完毕。");
        }
    }
}
