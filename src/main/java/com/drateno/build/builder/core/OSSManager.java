/*
 * Wraps one OSS client shared by the whole build through a lazily created singleton. The bucket
 * type constants select one of three bucket names, and uploadFile, downFile and downFiles each
 * take such a type. downFiles treats a key prefix as a folder tree: down lists it level by level,
 * local directories are created, and each file is fetched through downFile. destroy shuts the
 * client down and clears the field, so it has to come after every other call.
 */
package com.drateno.build.builder.core;

import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.aliyun.oss.model.GetObjectRequest;
import com.aliyun.oss.model.ListObjectsRequest;
import com.aliyun.oss.model.OSSObjectSummary;
import com.aliyun.oss.model.ObjectListing;
import com.drateno.build.utils.TextUtils;
import com.drateno.build.utils.YLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class OSSManager {
    /**
     * These values are bucket types for getBucketName; any other int falls back to the config
     * bucket.
     */
    public static final int BUCKET_CONFIG = 0;
    public static final int BUCKET_DOWNLOAD = 1;
    public static final int BUCKET_GAME = 2;
    private static OSSManager instance;
    private String endpoint = "";
    private String accessKeyId = "";
    private String secretAccessKey = "";
    private String bucketName_config = "";
    private String bucketName_game = "";
    private OSS ossClient;
    private String bucketName_download = "";
    private String downloadUrl = "";

    private OSSManager() {
        init();
    }

    public static OSSManager getInstance() {
        if (instance == null) {
            instance = new OSSManager();
        }
        return instance;
    }

    /**
     * Both key fields are set to empty just before their checks, so the keys always come from the
     * accesskey_prd and secret_prd environment variables. The endpoint comes from endpoint_prd
     * when that is set.
     */
    private void init() {
        this.endpoint = "oss-cn-beijing.aliyuncs.com";
        if (!TextUtils.isEmpty(System.getenv("endpoint_prd"))) {
            this.endpoint = System.getenv("endpoint_prd");
        }
        this.accessKeyId = ""; //替换成自己的id
        if (TextUtils.isEmpty(this.accessKeyId)) {
            this.accessKeyId = System.getenv("accesskey_prd");
        }

        this.secretAccessKey = ""; //替换成自己的id
        if (TextUtils.isEmpty(this.secretAccessKey)) {
            this.secretAccessKey = System.getenv("secret_prd");
        }
        this.bucketName_config = "bj-ali-package-config-prod";
        this.bucketName_game = "bj-ali-package-prod";
        this.bucketName_download = "bj-ali-package-download-prod";

        this.ossClient = new OSSClientBuilder().build(this.endpoint, this.accessKeyId, this.secretAccessKey);

        this.downloadUrl = "https://package-download.example/";
    }


    public void destroy() {
        if (this.ossClient != null) {
            this.ossClient.shutdown();
            this.ossClient = null;
        }
    }

    /**
     * Type 1 gives the download bucket and type 2 the game bucket. Type 0, and any other value
     * such as 7, gives the config bucket.
     */
    String getBucketName(int type) {
        String bucketName = this.bucketName_config;
        if (type == BUCKET_DOWNLOAD) {
            bucketName = this.bucketName_download;
        } else if (type == BUCKET_GAME) {
            bucketName = this.bucketName_game;
        }
        return bucketName;
    }


    /**
     * Success is judged by checking afterwards that the key exists in the bucket, not by the
     * result of putObject.
     */
    public boolean uploadFile(String filename, File file, int type) {
        String bucketName = getBucketName(type);
        this.ossClient.putObject(bucketName, filename, file);
        return exist(filename, bucketName);
    }

    /**
     * A missing key is logged and reported as false before any transfer starts. A failure during
     * the fetch is also logged and returned as false rather than thrown.
     */
    public boolean downFile(String originUrl, String localPath, int type) {
        String bucketName = getBucketName(type);
        if (!exist(originUrl, bucketName)) {
            YLog.e(bucketName + "中不存在" + originUrl + "这个文件，打包失败");
            return false;
        }
        try {
            ossClient.getObject(new GetObjectRequest(bucketName, originUrl), new File(localPath));
            return true;
        } catch (Exception e) {
            YLog.e(e);
        }
        return false;
    }

    /**
     * False when any of the files fails to download; the others are still fetched.
     */
    public boolean downFiles(String originUrl, String localPath, int type) {
        ArrayList<String> folders = new ArrayList<String>();
        ArrayList<String> files = new ArrayList<String>();

        // Fills folders with every sub-prefix and files with every key below originUrl, at all
        // depths.
        down(folders, files, originUrl, type);

        //添加本身
        if (files.size() != 0 && folders.size() == 0) {
            folders.add(originUrl);
        }

        //创建目录
        for (int i = 0; i < folders.size(); i++) {
            // Every listed key starts with originUrl, which is cut off. For example, prefix "a/b/",
            // key "a/b/c/d.txt" and localPath "/tmp/x/" give "/tmp/x/c/d.txt".
            String local = localPath + folders.get(i).substring(originUrl.length());
            File folder = new File(local);
            if (!folder.exists()) {
                folder.mkdirs();
            }
        }

        //下载文件
        boolean ok = true;
        for (int i = 0; i < files.size(); i++) {
            String local = localPath + files.get(i).substring(originUrl.length());
            // downFile is placed before the && so that one failed file does not stop the remaining
            // files from being fetched.
            ok = downFile(files.get(i), local, type) && ok;
        }

        return ok;
    }

    private boolean down(ArrayList<String> folders, ArrayList<String> files, String prefix, int type) {
        String bucketName = getBucketName(type);
        ListObjectsRequest request = new ListObjectsRequest(bucketName);
        // With "/" as delimiter, each listing returns only the objects directly under the prefix.
        // Deeper levels come back as common prefixes, and the loop walks those recursively.
        request.setDelimiter("/");
        request.setPrefix(prefix);

        // A listing comes in pages; the marker of each page fetches the next one.
        ObjectListing listing;
        do {
            listing = this.ossClient.listObjects(request);

            //获取所有文件列表
            List<OSSObjectSummary> objs = listing.getObjectSummaries();
            for (OSSObjectSummary objectSummary : objs) {
                // An object whose key equals the prefix itself, such as "a/b/", is not collected
                // as a file.
                if (!prefix.equals(objectSummary.getKey())) {
                    files.add(objectSummary.getKey());
                }
            }

            //递归处理子目录
            List<String> prefixes = listing.getCommonPrefixes();
            for (String commonPrefix : prefixes) {
                folders.add(commonPrefix);
                down(folders, files, commonPrefix, type);
            }
            request.setMarker(listing.getNextMarker());
        } while (listing.isTruncated());
        // Nothing is caught here, so a listing failure propagates out through downFiles.
        return true;
    }

    private boolean exist(String filename, String bucketName) {
        return this.ossClient.doesObjectExist(bucketName, filename);
    }

    /**
     * Returns the fixed base URL set in init.
     */
    public String getDownloadUrl() {
        return this.downloadUrl;
    }
}
