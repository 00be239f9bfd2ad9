/*
 * Data holder for one publish channel of a game, carrying its appkey, codes, display name and
 * package name. Its toString gives the "name(code)" label that both the lists and
 * ChannelComparator sort and show.
 */
package com.drateno.build.entry;

/**
 * One publish channel of a game, as the package-config API sends it.
 */
public class PublishChannelEntry {
    private String appkey;
    /**
     * The code that appears in parentheses in toString.
     */
    private String publish_code;
    private String publish_name;
    private String channel_code;
    private String analytics_code;
    /**
     * Named in camel case, unlike the other underscored fields.
     */
    private String packageName;

    public String getAppkey() { return appkey; }
    public void setAppkey(String appkey) { this.appkey = appkey; }
    public String getPublish_code() { return publish_code; }
    public void setPublish_code(String publish_code) { this.publish_code = publish_code; }
    public String getPublish_name() { return publish_name; }
    public void setPublish_name(String publish_name) { this.publish_name = publish_name; }
    public String getChannel_code() { return channel_code; }
    public void setChannel_code(String channel_code) { this.channel_code = channel_code; }
    public String getAnalytics_code() { return analytics_code; }
    public void setAnalytics_code(String analytics_code) { this.analytics_code = analytics_code; }
    public String getPackageName() { return packageName; }
    public void setPackageName(String packageName) { this.packageName = packageName; }

    /**
     * What the two channel lists show, e.g. "华为(HW)".
     */
    @Override
    public String toString() {
        // String concatenation turns a null field into "null", so a missing name shows as
        // "null(HW)".
        return publish_name + "(" + publish_code + ")";
    }
}
