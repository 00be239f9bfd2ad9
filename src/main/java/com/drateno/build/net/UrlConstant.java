package com.drateno.build.net;

import com.drateno.build.utils.TextUtils;

/**
 * Addresses of the package-config web API. The base address comes from the package_api_prd
 * environment variable when it is set.
 */
public class UrlConstant {

    private static String getBaseUrl() {
        String base = System.getenv("package_api_prd");
        return TextUtils.isEmpty(base) ? "https://package-api.example/" : base;
    }

    public static String getPublishConfig() {
        return getBaseUrl() + "builder/getPublishConfig";
    }

    public static String getAllSdkConfig() {
        return getBaseUrl() + "builder/getAllSdkConfig";
    }

    public static String getSplashIcon() {
        return getBaseUrl() + "builder/getSplashIcon";
    }

    public static String getCharge() {
        return getBaseUrl() + "builder/getCharge";
    }

    public static String getSpecial() {
        return getBaseUrl() + "builder/getSpecial";
    }
}
