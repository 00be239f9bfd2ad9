/*
 * Describes one SDK of a publish channel: its id, type code, channel code, resource version and
 * AndroidX support flag, plus three lists giving the gradle libs to add, the files to copy and the
 * text edits to make. getSdktypeString is its only logic and maps the numeric type code to a
 * resource folder name. Nested classes hold each list's entries.
 */
package com.drateno.build.entry;

import java.util.List;

/**
 * One SDK merged into a publish channel: its gradle libs, the files it copies and the keys it
 * fills in.
 */
public class SdkInfo {
    /**
     * SDK id as a string.
     */
    private String sdkid;
    /**
     * A numeric code kept as a string, e.g. "1"; see getSdktypeString.
     */
    private String sdktype;
    private String channel_code;
    private String res_version;
    /**
     * A string flag, not a boolean; its values are not checked here.
     */
    private String support_androidx;
    private List<Lib> libs;
    private List<CopyFiles> copyfiles;
    private List<UpdateFile> updatefiles;

    public String getSdkid() { return sdkid; }
    public void setSdkid(String sdkid) { this.sdkid = sdkid; }
    public String getSdktype() { return sdktype; }
    public void setSdktype(String sdktype) { this.sdktype = sdktype; }
    public String getChannel_code() { return channel_code; }
    public void setChannel_code(String channel_code) { this.channel_code = channel_code; }
    public String getRes_version() { return res_version; }
    public void setRes_version(String res_version) { this.res_version = res_version; }
    public String getSupport_androidx() { return support_androidx; }
    public void setSupport_androidx(String support_androidx) { this.support_androidx = support_androidx; }
    public List<Lib> getLibs() { return libs; }
    public void setLibs(List<Lib> libs) { this.libs = libs; }
    public List<CopyFiles> getCopyfiles() { return copyfiles; }
    public void setCopyfiles(List<CopyFiles> copyfiles) { this.copyfiles = copyfiles; }
    public List<UpdateFile> getUpdatefiles() { return updatefiles; }
    public void setUpdatefiles(List<UpdateFile> updatefiles) { this.updatefiles = updatefiles; }

    /**
     * The folder under sdkconfig/ that holds this type's SDK resources: 0 channel, 1 pay,
     * 2 account, 7 analytics, 8 share; any other type uses its own code.
     */
    public String getSdktypeString() {
        // A null type gives the empty string, not an exception.
        if (sdktype == null) {
            return "";
        }
        // A switch on a String matches with equals, so "07" or " 7" falls to default. For example,
        // "7" gives "analytics", while "5" has no case and returns "5" itself.
        switch (sdktype) {
            case "0": return "channel";
            case "1": return "pay";
            case "2": return "account";
            case "7": return "analytics";
            case "8": return "share";
            default: return sdktype;
        }
    }

    /**
     * One gradle library given by its address string.
     */
    public static class Lib {
        private String address;

        public String getAddress() { return address; }
        public void setAddress(String address) { this.address = address; }
    }

    /**
     * One copy task from src to dest; both paths are used exactly as received.
     */
    public static class CopyFiles {
        private String src;
        private String dest;

        public String getSrc() { return src; }
        public void setSrc(String src) { this.src = src; }
        public String getDest() { return dest; }
        public void setDest(String dest) { this.dest = dest; }

        @Override
        public String toString() {
            // Prints both paths, e.g. CopyFiles{src='a', dest='b'}.
            return "CopyFiles{src='" + src + "', dest='" + dest + "'}";
        }
    }

    /**
     * One text edit: in file, forReplace is the text to find and to is what replaces it.
     */
    public static class UpdateFile {
        private String file;
        private String forReplace;
        private String to;

        public String getFile() { return file; }
        public void setFile(String file) { this.file = file; }
        public String getForReplace() { return forReplace; }
        public void setForReplace(String forReplace) { this.forReplace = forReplace; }
        public String getTo() { return to; }
        public void setTo(String to) { this.to = to; }
    }
}
