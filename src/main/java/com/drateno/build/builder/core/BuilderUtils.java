/*
 * Packages one game project into an APK for each selected publish channel. The first steps run on
 * the calling thread: they clear old output, download shared resources, add marker comments to the
 * shared Gradle files, remove bundled libraries and pin the build versions. A background thread
 * then works through each channel. For each one it copies the raw game into a channel directory,
 * writes channel and SDK properties, merges SDK libraries, resources and manifest fragments,
 * fetches icon, payment and special-rule data, runs Gradle clean and build through a generated
 * script, and copies the finished APK next to the game path. The channels share the files on disk
 * under the YConstants paths. finalHandle runs after the last channel, or when the thread stops on
 * an uncaught exception.
 */
package com.drateno.build.builder.core;

import com.alibaba.fastjson.JSONObject;
import com.drateno.build.MainTest;
import com.drateno.build.constants.YConstants;
import com.drateno.build.entry.BuilderSpecialResponse;
import com.drateno.build.entry.Builder_ChannelUpdate;
import com.drateno.build.entry.Builder_GameChannelSetting;
import com.drateno.build.entry.GameIapResponse;
import com.drateno.build.entry.GamePublishVersion;
import com.drateno.build.entry.PublishChannelConfig;
import com.drateno.build.entry.PublishChannelEntry;
import com.drateno.build.entry.SdkInfo;
import com.drateno.build.net.LocalPackApi;
import com.drateno.build.net.UrlConstant;
import com.drateno.build.utils.FileUtils;
import com.drateno.build.utils.PropertiesLoader;
import com.drateno.build.utils.StreamGobbler;
import com.drateno.build.utils.TextUtils;
import com.drateno.build.utils.Utils;
import com.drateno.build.utils.YLog;
import com.drateno.build.view.MainBuilderView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BuilderUtils {


    /**
     * Appends "build/outputs/apk/release/" to the channel's app path. Because the result ends with
     * a slash, callers append an APK file name to it directly, as with app-release.apk below.
     */
    public static String getOutputs(String pubCode) {
        return YConstants.getPublishGameApp(pubCode) + "build/outputs/apk/release/";
    }

    /**
     * build returns as soon as the worker thread is started, so packaging finishes after the call.
     * The exceptions for an empty list or a failed download are thrown on the caller's thread
     * before that thread exists, so finalHandle is not reached for them.
     */
    public static void build(GamePublishVersion publishes, List<PublishChannelEntry> lst) {

        // A null or empty channel list is rejected before any file is deleted or changed.
        if (lst == null || lst.size() == 0)
            throw new IllegalArgumentException("没有选择打包渠道。");


        // Clears the temp metadata and the raw app's previous build directory before any channel
        // copy is made from the raw game directory.
        MainTest.delMeta(YConstants.getTempRoot());
        FileUtils.deleteFile(new File(YConstants.getGameAppRawDir() + "build"));

        // This token expression is removed from both the app and the Unity library gradle files by
        // replacing it with an empty string.
        String streamingAssetsLine = "+ unityStreamingAssets.tokenize(', ')";
        FileUtils.replaceFile(YConstants.getGameAppGradle(), streamingAssetsLine, "", false, false, false);
        FileUtils.replaceFile(YConstants.getGameAppUnityGradle(), streamingAssetsLine, "", false, false, false);


        //先下载依赖资源。sdkfile，charging，keystore，config，icon，splash。
        boolean isDownLoad = downloadOriginRes();
        // When any download fails, the build stops here, before any marker is inserted into the
        // Gradle files.
        if (!isDownLoad)
            throw new IllegalArgumentException("下载OSS资源，出错");


        //在com.android.application插件行处加入占位标记。
        if (!FileUtils.findStringInFile(YConstants.getGameAppGradle(), "//drateno_import_plugin")) {
            // Each marker is added only when it is missing, so rebuilding the same project does
            // not stack duplicate markers. Later steps find these markers in the copied channel
            // files; for example, the SDK library lines are written below
            // //drateno_import_librarys.
            FileUtils.replaceFile(YConstants.getGameAppGradle(), "apply plugin: 'com.android.application'",
                    "//drateno_import_plugin", true, false, false);
        }

        //gradle里面添加。
        if (!FileUtils.findStringInFile(YConstants.getGameAppUnityGradle(), "//drateno_import_librarys")) {
            FileUtils.replaceFile(YConstants.getGameAppUnityGradle(), "dependencies {",
                    "//drateno_import_librarys", true, false, false);
        }

        // This anchor includes two newlines and four spaces of indentation, so it only matches a
        // root build.gradle laid out exactly that way. When it does not match, the
        // //drateno_repositories marker is not placed, and the maven insert below has nothing to
        // attach to.
        String projectDependFlag ="\n\n    repositories {";
        if (!FileUtils.findStringInFile(YConstants.getGameGradle(), "//drateno_repositories")) {
            FileUtils.replaceFile(YConstants.getGameGradle(), projectDependFlag,
                    "//drateno_repositories", true, false, false);
        }

        //gradle根目录导入逻辑。
        if (!FileUtils.findStringInFile(YConstants.getGameGradle(), "//drateno_build_dependencies")) {
            // The same variable is reused for a second anchor, the repositories block inside
            // buildscript. This gives the root file two separate repository markers.
            projectDependFlag="\n    buildscript {\n        repositories {";
            FileUtils.replaceFile(YConstants.getGameGradle(), projectDependFlag,
                    "//drateno_build_dependencies", true, false, false);
        }

        if (!FileUtils.findStringInFile(YConstants.getGameGradle(), "//drateno_build_librarys")) {
            FileUtils.replaceFile(YConstants.getGameGradle(), "dependencies {",
                    "//drateno_build_librarys", true, false, false);
        }

        // The Maven repository line is inserted at both repository markers. This happens only when
        // the exact line is not yet anywhere in the root gradle file, so a project that already
        // has it gets nothing added.
        String yodo1maven ="maven { url \"https://nexus.drateno.com/repository/maven-public/\" }";
        if (!FileUtils.findStringInFile(YConstants.getGameGradle(), yodo1maven)) {
            FileUtils.replaceFile(YConstants.getGameGradle(), "//drateno_build_dependencies",
                    yodo1maven, true, false, false);
            FileUtils.replaceFile(YConstants.getGameGradle(), "//drateno_repositories",
                    yodo1maven, true, false, false);
        }

        // Marks the android block of the app gradle file for later insertions, again only when the
        // marker is missing.
        if (!FileUtils.findStringInFile(YConstants.getGameAppGradle(), "//drateno_android_gradle")) {
            FileUtils.replaceFile(YConstants.getGameAppGradle(), "android {",
                    "//drateno_android_gradle", true, false, false);
        }

        //删除游戏依赖的老的sdk（游戏里面怕带在里面）
        removeCorelib();


        // The same pair of values, 30 and 30.0.3, is written into the app, Unity library and Unity
        // resource gradle files, so all three modules build against matching versions.
        BuildConfigUtils.updateGameBuildVersion(YConstants.getGameAppGradle(), "30", "30.0.3");
        BuildConfigUtils.updateGameBuildVersion(YConstants.getGameAppUnityGradle(), "30", "30.0.3");
        BuildConfigUtils.updateGameBuildVersion(YConstants.getGameUnityResourceGradle(), "30", "30.0.3");

        // Pins the Android Gradle plugin line of the root gradle to 4.1.3. The search text is
        // written as a pattern with three numeric groups, so a line such as build:gradle:3.6.0 is
        // targeted.
        FileUtils.replaceFile(YConstants.getGameGradle(),"build:gradle:\\d+.\\d+.\\d+","build:gradle:4.1.3",false,false,true);

        // Channels are built one after another in list order on this single thread. An exception
        // in any channel ends the loop, so the channels after it are not built, and the handler
        // below runs the cleanup.
        Thread t = new Thread(() -> {
            for (int z = 0; z < lst.size(); z++) {
                PublishChannelEntry entry = lst.get(z);
                String publish_code = entry.getPublish_code();

                // Removes the channel's previous directory so the copy below starts from a fresh
                // tree.
                FileUtils.deleteFile(new File(YConstants.getPublishGameDir(publish_code)));

                //先获取对应渠道的全部参数。
                Map<String, Object> requestParam = new HashMap<>();
                requestParam.put("appkey", YConstants.getGameKey());
                requestParam.put("publish_code", publish_code);
                // Fetches every SDK setting for this game key and publish code. The parsed config
                // drives the property writing, library merging and AndroidX checks below.
                String response = LocalPackApi.getInstance().httpToGet(UrlConstant.getAllSdkConfig(), requestParam);
                YLog.d(publish_code+" getAllSdkConfig: " + response);
                PublishChannelConfig channelConfig = JSONObject.parseObject(response, PublishChannelConfig.class);

                // The game version is updated with no channel code and before the raw directory is
                // copied, so this step runs again for every channel with the same values.
                BuildConfigUtils.updateGameVersion(publishes.getData().getGame_version(), publishes.getData().getGame_version_code());

                FileUtils.copyDirectory(YConstants.getGameRawDir(), YConstants.getPublishGameDir(publish_code), true);

                // Runs after the copy and takes the publish code, so it changes only this
                // channel's copy of the project.
                BuildConfigUtils.updatePackageName(publish_code, entry.getPackageName());


                //整理配置参数信息，作为后续的条件判定及copy复制源文件的读取文件。
                YConstants.writePublishGamesConfig(publish_code, "CHANNEL_CODE_PUBLISH", publish_code);
                // These four properties hold the channel identity for this publish code, and later
                // steps read them as conditions and copy sources.
                YConstants.writePublishGamesConfig(publish_code, "CHANNEL_CODE", entry.getChannel_code());
                YConstants.writePublishGamesConfig(publish_code, "CHANNEL_CODE_DMP", entry.getAnalytics_code());
                YConstants.writePublishGamesConfig(publish_code, "channelPackageName", entry.getPackageName());
                List<String> sdk_code = new ArrayList<>();
                List<String> share_code = new ArrayList<>();
                List<String> analytics_code = new ArrayList<>();


                List<SdkInfo> allSdkInfo = new ArrayList<>();
                List<PublishChannelConfig.GameSdkConfig> allConfig = new ArrayList<>();
                List<PublishChannelConfig.GameSdkPublishConfig> allPublishConfig = new ArrayList<>();
                // Flattens the SDK infos, game configs and publish configs from every config entry
                // into three lists. A null list from any of these getters would make addAll throw
                // and stop the thread.
                for (PublishChannelConfig.ChannelConfig c : channelConfig.getData()) {
                    allSdkInfo.addAll(c.getSdk_infos());
                    allConfig.addAll(c.getGame_sdk_configs());
                    allPublishConfig.addAll(c.getGame_sdk_publish_configs());
                }

                // Drateno and ThinkingData are always first in their lists, so sdk_code and
                // analytics_code are always written.
                sdk_code.add("Drateno");//Drateno 默认都导入。
                analytics_code.add("ThinkingData");//ThinkingData 默认都导入。
                // SDKs whose sdktype is not 0, 1, 2, 7 or 8 are left out of all three code lists.
                // They still go through the library, file and manifest steps below, because that
                // loop walks allSdkInfo.
                for (SdkInfo c : allSdkInfo) {
                    //sdktype： 0、1、2 归入sdk_code，8 归入share_code，7 归入analytics_code。

                    if ("0".equals(c.getSdktype()) || "1".equals(c.getSdktype()) || "2".equals(c.getSdktype())) {
                        sdk_code.add(c.getChannel_code());
                    } else if ("8".equals(c.getSdktype())) {
                        share_code.add(c.getChannel_code());
                    }else if ("7".equals(c.getSdktype())) {
                        analytics_code.add(c.getChannel_code());
                    }
                }
                // The game SDK config parameters are written first, then the publish config
                // parameters, each as a key and value under this publish code.
                for (PublishChannelConfig.GameSdkConfig config : allConfig) {
                    List<PublishChannelConfig.ConfigParam> params = config.getParams();
                    for (PublishChannelConfig.ConfigParam v : params) {
                        YConstants.writePublishGamesConfig(publish_code, v.getKey(), v.getValue());
                    }
                }
                for (PublishChannelConfig.GameSdkPublishConfig config : allPublishConfig) {
                    List<PublishChannelConfig.ConfigParam> params = config.getParams();
                    for (PublishChannelConfig.ConfigParam v : params) {
                        YConstants.writePublishGamesConfig(publish_code, v.getKey(), v.getValue());
                    }
                }
                if (sdk_code.size() > 0) {
                    // Example: [Drateno, Foo] becomes "Drateno,Foo". Spaces inside codes are removed
                    // as well.
                    String pc = sdk_code.toString().replace(" ", "").replace("[", "").replace("]", "");
                    YConstants.writePublishGamesConfig(publish_code, "sdk_code", pc);
                }
                if (share_code.size() > 0) {
                    // share_code is written only when at least one SDK has sdktype 8. Otherwise
                    // the property is never set for this channel.
                    String sc = share_code.toString().replace(" ", "").replace("[", "").replace("]", "");
                    YConstants.writePublishGamesConfig(publish_code, "share_code", sc);
                }
                if (analytics_code.size() > 0) {
                    String sc = analytics_code.toString().replace(" ", "").replace("[", "").replace("]", "");
                    YConstants.writePublishGamesConfig(publish_code, "analytics_code", sc);
                }


                // This path is the channel's own copy of the Unity gradle file. The
                // //drateno_import_librarys marker added earlier reached it through the directory
                // copy.
                String unityGradle = YConstants.getPublishGameUnityGradle(publish_code);

                YLog.d(publish_code + " 写入prop完毕。");

                // Each SDK is handled in four stages: libraries, copied resources, manifest
                // fragments and placeholder replacement. copyTargetFilePath is rebuilt for each
                // SDK, so the replacements only touch that SDK's files and the manifest.
                for (SdkInfo info : allSdkInfo) {
                    List<SdkInfo.Lib> libs = info.getLibs();
                    for (SdkInfo.Lib lib : libs) {
                        // Each library address of the SDK is written below the library marker in
                        // the channel's Unity gradle.
                        FileUtils.writeBelow(unityGradle, "//drateno_import_librarys", lib.getAddress());
                    }
                    YLog.d(publish_code + " sdklib:" + info.getSdkid() + " 写入lib完毕。");

                    //copy for loop . copy res assets 中除文件夹以外的文件记录下收集到，最后和其他的一并更新key和通用字段。
                    String channelConfigPath = YConstants.getBuilderSdkconfig() + info.getSdktypeString() + YConstants.sep
                            + info.getChannel_code() + YConstants.sep;
                    // The version subfolder is used only when the channel folder exists and
                    // res_version is set. For example, the base sdkconfig/<type>/<code>/ with
                    // res_version 1.2 becomes sdkconfig/<type>/<code>/1.2/. Every later source
                    // lookup for this SDK uses that path.
                    String res_version = info.getRes_version();
                    File configPath = new File(channelConfigPath);
                    if (configPath.exists() && !TextUtils.isEmpty(res_version)){
                        channelConfigPath +=res_version +YConstants.sep;
                    }
                    YLog.d(publish_code+" need copy res from:"+channelConfigPath);


                    List<SdkInfo.CopyFiles> copyfiles = info.getCopyfiles();
                    List<SdkInfo.UpdateFile> updateFiles = info.getUpdatefiles();

                    // Collects the paths of copied text files so placeholder and key replacement
                    // can run over them later.
                    List<String> copyTargetFilePath=new ArrayList<>();
                    String assets = channelConfigPath + "assets";
                    File assetsF = new File(assets);
                    if (assetsF.exists()) {
                        YLog.d("存在assets，copy." + assets);
                        FileUtils.copyDirectory(assets, YConstants.getPublishGameUnityBaseRoot(publish_code)+"assets", true);


                        // Only top-level files in assets are recorded for replacement. Files in
                        // subfolders are copied but are not recorded.
                        File[] files = assetsF.listFiles();
                        if (files!=null) {
                            for (File f : files) {
                                if (f.isFile())
                                    copyTargetFilePath.add(YConstants.getPublishGameUnityBaseRoot(publish_code) + "assets" + YConstants.sep + f.getName());
                            }
                        }
                    }
                    String res = channelConfigPath + "res";
                    File resF = new File(res);
                    // The res folder is copied but none of its files are recorded, so placeholders
                    // in them are not replaced here.
                    if (resF.exists()) {
                        YLog.d("存在res，copy." + res);
                        FileUtils.copyDirectory(res, YConstants.getPublishGameUnityBaseRoot(publish_code)+"res", true);
                    }

                    if (copyfiles != null && copyfiles.size() > 0) {
                        YLog.d("copyFiles复制渠道打包所需要的资源");
                        for (SdkInfo.CopyFiles copyFile : copyfiles) {

                            String srcPath = channelConfigPath + copyFile.getSrc();
                            String destPath = copyFile.getDest();
                            File srcFile;
                            // For $uploadfile, the text after the first "/" is a property key, and
                            // its value is a file name under sdkfile. For example, "$uploadfile/k"
                            // reads property k. A source with no "/" would make index 1 throw.
                            if (copyFile.getSrc().contains("$uploadfile")) {
                                String uploadFile = PropertiesLoader.load(YConstants.getPublishGameUnityResourceProp(publish_code), copyFile.getSrc().split("/")[1]);
                                srcFile = new File(requireInside(YConstants.getBuilderSdkfile(), YConstants.getBuilderSdkfile() + uploadFile));

                            } else if (copyFile.getSrc().contains("$UC")) {
                                // A $UC source always copies the fixed file UC/pay.png from the
                                // charging folder and ignores the rest of the source text.
                                srcFile = new File(YConstants.getBuilderCharging() + "UC" + YConstants.sep + "pay.png");
                            } else if (copyFile.getSrc().contains("EntryActivity.smali")) {
                                // Every "smali" in the source is replaced, so
                                // "smali/a/EntryActivity.smali" becomes
                                // "java/a/EntryActivity.java". The new name is stored back into
                                // copyFile, so a $package destination below adds the .java name.
                                String acName = copyFile.getSrc().replace("smali","java");
                                srcFile = new File(requireInside(YConstants.getBuilderSdkconfig(), srcPath.replace(copyFile.getSrc(),acName)));
                                copyFile.setSrc(acName);
                            } else {
                                // The default case reads the source relative to the SDK's config
                                // folder and rejects any path that resolves outside sdkconfig.
                                srcFile = new File(requireInside(YConstants.getBuilderSdkconfig(), srcPath));
                            }


                            String toPath;
                            if (destPath.contains("$package")) {

                                // Example: package com.a.b with destination "$package" gives
                                // com/a/b, plus a separator and the source, under
                                // app/src/main/java. The source text, including any folders,
                                // becomes part of the target path.
                                String packagePath = destPath.replace("$package", entry.getPackageName().replace(".", YConstants.sep));

                                 packagePath = packagePath+YConstants.sep+ copyFile.getSrc();

                                toPath =YConstants.getPublishGameApp(publish_code)+"src"+YConstants.sep+"main"+YConstants.sep+"java"+YConstants.sep+packagePath;

                            }  else if(destPath.contains("$root")){
                                // With $root, the rest of the destination text is ignored, and the
                                // target is the whole channel directory.
                                toPath = YConstants.getPublishGameDir(publish_code);
                            }   else {
                                toPath = YConstants.getPublishGameUnityBaseRoot(publish_code) + destPath;
                            }
                            // The return value is not used. This call only rejects a target that
                            // resolves outside the channel directory, by throwing.
                            requireInside(YConstants.getPublishGameDir(publish_code), toPath);

                            //png/zip/rar 只拷贝，其余文本文件后续还要替换字段。
                            if (toPath.endsWith(".png") || toPath.endsWith(".zip") || toPath.endsWith(".rar")){
                                YLog.d("no txt res.");
                            }else{
                                copyTargetFilePath.add(toPath);
                            }

                            // A missing source throws, which ends this channel and all later
                            // channels through the thread's exception handler.
                            if (srcFile.exists()) {
                                if (srcFile.isDirectory()) {
                                    FileUtils.copyDirectory(srcFile.getAbsolutePath(), toPath, true);
                                } else {
                                    FileUtils.copyFile(srcFile.getAbsolutePath(), toPath, true);
                                }
                            } else {
                                throw new IllegalArgumentException("拷贝资源不存在失败,来源resource:" + copyFile);
                            }
                        }
                    }
                    YLog.d(publish_code + " sdklib:" + info.getSdkid() + " copy处理完毕。");


                    // Each file in sdkfile/<sdkid> is copied to the path stored in the resource
                    // properties under its file name, relative to the publish app. Files without
                    // that key are logged and skipped. A folder that can't be listed copies
                    // nothing, and this SDK's manifest and key steps below still run.
                    File sdkFile = new File(YConstants.getBuilderSdkfile() + info.getSdkid());
                    if (sdkFile.exists()){
                        File[] files = sdkFile.listFiles();
                        if (files==null)
                            files = new File[0];

                        for( File f : files){
                            String target = PropertiesLoader.load(YConstants.getPublishGameUnityResourceProp(publish_code), f.getName());
                            if (TextUtils.isEmpty(target))
                                YLog.e("找不到sdkfile文件对应的目标地址。");
                            else {
                                // The target comes from the properties file and is relative to the
                                // app folder. It must still resolve inside the channel directory,
                                // or the call throws.
                                String toPath = requireInside(YConstants.getPublishGameDir(publish_code), YConstants.getPublishGameApp(publish_code)+target);
                                FileUtils.copyFile(f.getAbsolutePath(), toPath,true);
                            }
                        }
                    }
                    YLog.d(publish_code + " sdklib:" + info.getSdkid() + " sdkfile拷贝完毕。");


                    // All four manifest fragment files are optional. The splash and permission
                    // fragments are both added to the same SplashActivity entry.
                    File mainIntent = new File(channelConfigPath + "manifest_childrens_main.txt");
                    File splashIntent = new File(channelConfigPath + "manifest_childrens_splash.txt");
                    File permissionIntent = new File(channelConfigPath + "manifest_childrens_permission.txt");
                    File activity_manifest = new File(channelConfigPath + "manifest_activity.txt");


                    if (mainIntent.exists())
                        ManifestUtils.addIntentForActivity(YConstants.getPublishGameUnityManifest(publish_code), YConstants.getMainClassName(), mainIntent);
                    if (splashIntent.exists())
                        ManifestUtils.addIntentForActivity(YConstants.getPublishGameUnityManifest(publish_code), "com.drateno.android.sdk.view.SplashActivity", splashIntent);
                    if (permissionIntent.exists())
                        ManifestUtils.addIntentForActivity(YConstants.getPublishGameUnityManifest(publish_code), "com.drateno.android.sdk.view.SplashActivity", permissionIntent);
                    // The activity fragment is merged at the <!--Yodo1App--> marker. Unlike the
                    // calls above, it passes the fragment file's path to replaceFile instead of an
                    // intent target.
                    if (activity_manifest.exists())
                        FileUtils.replaceFile(YConstants.getPublishGameUnityManifest(publish_code), "<!--Yodo1App-->", activity_manifest.getAbsolutePath(), true, true, false);
                    YLog.d(publish_code + " sdklib:" + info.getSdkid() + " manifest处理完毕。");

                    //通用占位符替换：manifest 及收集到的文本文件。
                    copyTargetFilePath.add(YConstants.getPublishGameUnityManifest(publish_code));
                    for(String targetFile:copyTargetFilePath) {
                        FileUtils.replaceFile(targetFile, "Yodo1ChannelCode_value", publish_code, false, false, true);
                        FileUtils.replaceFile(targetFile, "Yodo1SDKVersion_value", YConstants.getYodo1SDKVersion(), false, false, true);
                        FileUtils.replaceFile(targetFile, "Yodo1SDKtype_value", "default", false, false, true);
                        // Any orientation other than exactly "portrait", including null, turns
                        // "user" into "sensorLandscape".
                        if ("portrait".equals(YConstants.getThisProjectOrient())){
                            FileUtils.replaceFile(targetFile, "\"user\"", "\"sensorPortrait\"", false, false, true);
                        }else{
                            FileUtils.replaceFile(targetFile, "\"user\"", "\"sensorLandscape\"", false, false, true);
                        }
                        FileUtils.replaceFile(targetFile, "drateno_packagename",entry.getPackageName(), false, false, true);
                    }

                    YLog.d(publish_code + " sdklib:" + info.getSdkid() + " 通用字段替换完毕。");

                    // There are two passes. The first replaces each key in the one file the SDK
                    // names. The second applies the same key and value pairs to every collected
                    // file, including the manifest. A pair whose value or key text is empty is
                    // logged and skipped in both passes.
                    if (updateFiles != null && updateFiles.size() > 0) {
                        YLog.d(publish_code+" 需要更新键值。key数量："+updateFiles.size());
                        for (SdkInfo.UpdateFile updateFile : updateFiles) {
                            String value = PropertiesLoader.load(YConstants.getPublishGameUnityResourceProp(publish_code), updateFile.getForReplace());
                            String replace = updateFile.getTo();
                            if (!TextUtils.isEmpty(value) && !TextUtils.isEmpty(replace))
                                FileUtils.replaceFile(requireInside(YConstants.getPublishGameDir(publish_code), YConstants.getPublishGameUnityBaseRoot(publish_code)+updateFile.getFile()), replace, value, false, false, true);
                            else {
                                YLog.d(info.getSdkid() + " updateFiles有空: value:" + value + " replace:" + replace);
                            }
                        }
                        YLog.d(info.getSdkid()+" pa指定文件更新替换完成。");
                        //copy的所有文件都进行更新和默认集成的文件。
                        for (SdkInfo.UpdateFile updateFile : updateFiles) {
                            String value = PropertiesLoader.load(YConstants.getPublishGameUnityResourceProp(publish_code), updateFile.getForReplace());
                            String replace = updateFile.getTo();
                            if (!TextUtils.isEmpty(value) && !TextUtils.isEmpty(replace))
                                for (String copyFilePath : copyTargetFilePath) {
                                    FileUtils.replaceFile(copyFilePath, replace, value, false, false, true);
                                }
                            else {
                                YLog.d(info.getSdkid() + " updateFiles有空: value:" + value + " replace:" + replace);
                            }
                        }
                        YLog.d(info.getSdkid()+" 拷贝和默认集成的文件,文本，更新键值完毕。");
                    }
                    YLog.d(publish_code + " sdklib:" + info.getSdkid() + " 指定replace字段替换完毕。");

                }


                // This request uses the key "public_code", and its response is only logged. The
                // icon and splash steps below work from local files.
                Map<String, Object> param = new HashMap<>();
                param.put("public_code", publish_code);
                String resp = LocalPackApi.getInstance().httpToGet(UrlConstant.getSplashIcon(), param);
                YLog.d(publish_code + " getSplashIcon: " + resp);


                // The icon resource is read from both the app and Unity manifests, then resolved
                // to a file and replaced for this channel.
                String iconRes = ManifestUtils.getAppIconPath(YConstants.getPublishGameAppManifest(publish_code), YConstants.getPublishGameUnityManifest(publish_code));
                String iconPath = IconUtils.findIconPath(iconRes, publish_code);
                IconUtils.updateIcon(iconPath, publish_code);
                YLog.d(publish_code + " icon处理完毕。");

                SplashUtils.copySplash(publish_code);


                param = new HashMap<>();
                param.put("appkey", YConstants.getGameKey());
                // Payment items are fetched by game key alone. The IAP file is built from the
                // response together with this channel's entry.
                String chargeResp = LocalPackApi.getInstance().httpToGet(UrlConstant.getCharge(), param);
                YLog.d(publish_code + " getCharge done.数据过大不打印。");

                GameIapResponse iapResponse = JSONObject.parseObject(chargeResp, GameIapResponse.class);
                IapUtils.generateIapFile(entry, iapResponse);
                YLog.d(publish_code + " drateno_payinfo.xml生成完毕。");


                // A rule takes part only when its file is "game/apktool.yml" and one of its
                // channels equals the publish code exactly, with type "1". Each holder has its
                // quotes and colons removed, for example 'k:' becomes k, and is replaced in the
                // app gradle when it is found there.
                String specialResp = LocalPackApi.getInstance().httpToGet(UrlConstant.getSpecial());
                YLog.d(publish_code + " specialResp: " + specialResp);
                BuilderSpecialResponse res = JSONObject.parseObject(specialResp, BuilderSpecialResponse.class);
                List<Builder_ChannelUpdate> builder_system_update = res.getData().getBuilder_system_update();
                for (Builder_ChannelUpdate u : builder_system_update) {
                    if ("game/apktool.yml".equals(u.getFile())) {
                        for (Builder_ChannelUpdate.Channel c : u.getChannels()) {
                            if (TextUtils.equals(c.getValue(), publish_code) && "1".equals(c.getType())) {
                                //说明这个渠道打包的时候，需要有些文件替换。
                                YLog.d("包含资源替换的配置。");
                                for (Builder_ChannelUpdate.Holder h : u.getHolders()) {
                                    String holderKey = h.getValue().replace("'", "").replace(":", "");
                                    if (FileUtils.findStringInFile(YConstants.getPublishGameAppGradle(publish_code), holderKey)) {
                                        YLog.d("寻找到需要替换的资源。");
                                        String def = "";
                                        String channelRep = "";
                                        for (Builder_ChannelUpdate.Replace rep : u.getReplaces()) {
                                            if ("def".equals(rep.getChannel())) {
                                                def = rep.getValue().replace("'", "").replace(":", "");
                                            } else {
                                                if (publish_code.equalsIgnoreCase(rep.getChannel())) {
                                                    channelRep = rep.getValue().replace("'", "").replace(":", "");
                                                }
                                            }
                                        }
                                        // The channel-specific value wins over "def". Channel
                                        // names here are compared ignoring case, for example "ABC"
                                        // matches publish code "abc". When neither a "def" nor a
                                        // matching channel value exists, the holder is replaced
                                        // with an empty string.
                                        def = TextUtils.isEmpty(channelRep) ? def : channelRep;
                                        FileUtils.replaceFile(YConstants.getPublishGameAppGradle(publish_code), holderKey, def, false, false, true);
                                    }
                                }


                            }
                        }
                    }
                }

                // The AndroidX and Jetifier flags are set in the channel's gradle properties only
                // when the special config asks for AndroidX and every SDK supports it.
                if (isChannelAndSdkAndroidx(entry, res,channelConfig)){
                    YLog.d("isChannelAndSdkAndroidx true,gradleProp设置。");
                    String gradlePropFile = YConstants.getPublishGameGradleProp(publish_code);
                    PropertiesLoader.set(gradlePropFile,"android.useAndroidX","true");
                    PropertiesLoader.set(gradlePropFile,"android.enableJetifier","true");
                }else{
                    YLog.d("isChannelAndSdkAndroidx false.");
                }


                ChannelUtils.distribute(entry,channelConfig);

                // Copies the Gradle wrapper scripts, the wrapper folder and the signing keystore
                // from sdkconfig/runtime into the channel project, then turns on R8 in its gradle
                // properties.
                String gradlePath = YConstants.getBuilderSdkconfig()+"runtime"+YConstants.sep;
                //copy runtime gradle file.
                FileUtils.copyFile(gradlePath+"gradlew",YConstants.getPublishGameDir(publish_code)+"gradlew",true);
                FileUtils.copyFile(gradlePath+"gradlew.bat",YConstants.getPublishGameDir(publish_code)+"gradlew.bat",true);
                FileUtils.copyFile(gradlePath+"drateno.keystore",YConstants.getPublishGameApp(publish_code)+"drateno.keystore",true);
                FileUtils.copyDirectory(gradlePath+"gradle",YConstants.getPublishGameDir(publish_code)+"gradle",true);
                PropertiesLoader.set(YConstants.getPublishGameGradleProp(publish_code),"android.enableR8","true");


                // Clean and build run one after the other, each waiting for its process to finish.
                // Gradle failures are only logged, so the APK check below decides whether the
                // channel succeeded.
                runGradlew(YConstants.getPublishGameDir(publish_code), "clean");
                runGradlew(YConstants.getPublishGameDir(publish_code), "build");

                YLog.d("build完成，开始copy apk安装包");
                String apkName = "app-release.apk";

                // app-release.apk is tried first, then launcher-release.apk. When neither exists,
                // the channel is logged as failed and the loop goes on.
                File srcApk = new File(getOutputs(publish_code) + apkName);
                if (!srcApk.exists()){
                    apkName = "launcher-release.apk";
                    srcApk = new File(getOutputs(publish_code) + apkName);
                }
                YLog.d("launcher默认路径:"+srcApk.getAbsolutePath());
                if (srcApk.exists()) {

                    String gameName = PropertiesLoader.load(YConstants.getPublishGameUnityResourceProp(publish_code),"game_config_name");

                    // Example: game_path /w/games/proj and game_config_name G give
                    // /w/games/G/G<time>-<publish name>.apk. A name that resolves outside /w/games
                    // is rejected by requireInside.
                    String newApkName = gameName + Utils.getTime() +"-"+ entry.getPublish_name()+".apk";
                    String path_project = PropertiesLoader.loadConfig("game_path");
                    String targetApkName = new File(path_project).getParent() + YConstants.sep+gameName+YConstants.sep + newApkName;
                    requireInside(new File(path_project).getParent() + YConstants.sep, targetApkName);
                    YLog.d("拷贝目标地址：" + targetApkName);
                    FileUtils.copyFile(srcApk.getAbsolutePath(), targetApkName, true);
                    YLog.d("渠道："+publish_code+" 打包成功。");

                } else {
                    YLog.d("渠道："+publish_code+" 打包失败。");
                }


                // Cleanup runs only after the last channel in the list. When a channel throws,
                // cleanup runs from the exception handler instead.
                if (z==lst.size()-1)
                    finalHandle();
            }
        });
        // On an uncaught exception, cleanup runs and the build button is enabled again before the
        // error goes to the default handling of the thread's group, which prints it.
        t.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                finalHandle();
                t.getThreadGroup().uncaughtException(t, e);
            }
        });
        // Once the thread starts, build returns, and every channel step above runs asynchronously.
        t.start();


    }

    /**
     * Both paths are made canonical, which resolves ".." and symbolic links, and then compared by
     * whole name elements. So /p/ch/x passes for base /p/ch, while /p/ch2 and /p/ch/../x do not.
     * It returns the path as given, not the canonical form. Resolution errors become
     * IllegalArgumentException.
     */
    private static String requireInside(String base, String path) {
        try {
            File baseDir = new File(base).getCanonicalFile();
            File target = new File(path).getCanonicalFile();
            if (!target.toPath().startsWith(baseDir.toPath()))
                throw new IllegalArgumentException("路径超出目录范围:" + path);
            return path;
        } catch (IOException e) {
            throw new IllegalArgumentException("路径无法解析:" + path, e);
        }
    }

    /**
     * Deletes everything under the temp root except the files named builder_config.properties and
     * game, then enables the build button again. It runs on the worker thread, either after the
     * last channel or from the exception handler.
     */
    public static void finalHandle() {
        YLog.d("开始清理项目。");
        FileUtils.deleteExceptFilterFile(YConstants.getTempRoot(), "builder_config.properties","game");
        MainBuilderView.btn_build.setEnabled(true);
        YLog.e("任务结束。done");
    }


    /**
     * 1，删除 libs 下面匹配前缀的依赖库
     * 2，删除 gradle 中包含这些前缀的依赖行。
     */
    private static void removeCorelib() {
        String libDependlibs = YConstants.getGameUnityDir() + "libs";
        String dependGradle = YConstants.getGameAppUnityGradle();
        String suitPrefix = "com.drateno.suit.";
        String supportPrefix = "com.android.support.";
        String squarePrefix = "com.squareup.";
        String archPrefix = "android.arch.";
        String thinkingPrefix = "cn.thinkingdata.";
        // Each prefix is removed both from the Unity libs folder and from the dependency lines of
        // the Unity gradle file. This runs before the per-channel copy, so no channel copy
        // receives those libraries.
        FileUtils.deleteFilterFile(libDependlibs, suitPrefix);
        FileUtils.deleteFilterFile(libDependlibs, supportPrefix);
        FileUtils.deleteFilterFile(libDependlibs, squarePrefix);
        FileUtils.deleteFilterFile(libDependlibs, archPrefix);
        FileUtils.deleteFilterFile(libDependlibs, thinkingPrefix);
        FileUtils.deleteExistLine(dependGradle, suitPrefix);
        FileUtils.deleteExistLine(dependGradle, supportPrefix);
        FileUtils.deleteExistLine(dependGradle, squarePrefix);
        FileUtils.deleteExistLine(dependGradle, archPrefix);
        FileUtils.deleteExistLine(dependGradle, thinkingPrefix);

    }

    /**
     * 特殊配置里该游戏该渠道设置了AndroidX，且合并的所有sdk都支持androidx时，才返回true。
     */
    private static boolean isChannelAndSdkAndroidx(PublishChannelEntry entry, BuilderSpecialResponse specialConfig, PublishChannelConfig channelConfig) {
            // The publish name, not the publish code, is matched against each setting's channel
            // list. A matching setting whose isAndroidX is not "true" does not end the search. The
            // first matching setting with "true" decides the result.
            String channel_code = entry.getPublish_name();
            for (Builder_GameChannelSetting s : specialConfig.getData().getBuilder_game_channel_setting())
                if (entry.getAppkey().equals(s.getAppkey()) && s.getChannels().contains(channel_code)) {
                    YLog.d(channel_code + " 包含特定spcialConfig配置。key:" + entry.getAppkey());
                    if ("true".equals(s.getIsAndroidX())) {
                        YLog.d(channel_code + " 渠道配置AndroidX打包。");
                        boolean canAndroidX=true;
                        // Every SDK across all config entries must report support_androidx "1".
                        // For example, two SDKs with "1" and "0" give false, while no SDKs at all
                        // give true.
                        for (PublishChannelConfig.ChannelConfig config : channelConfig.getData()) {
                            for(SdkInfo info:config.getSdk_infos()) {
                                canAndroidX = canAndroidX && "1".equals(info.getSupport_androidx());
                            }
                        }
                        YLog.d(channel_code+" 所有lib合并计算，canAndroidX:"+canAndroidX);
                        return canAndroidX;
                    }
                }

            return false;
    }

    /**
     * Six folders are downloaded in order. The game-specific sdkfile, charging and keystore
     * folders come from the game bucket, and the shared config, icon and splash folders come from
     * the config bucket.
     */
    private static boolean  downloadOriginRes() {
        String url = "builder/game/" + YConstants.getGameKey() + "/sdkfile/";
        String localDir = YConstants.getBuilderSdkfile();
        boolean ok = OSSManager.getInstance().downFiles(url, localDir, OSSManager.BUCKET_GAME);
        YLog.d("sdkfile下载完成。");

        url = "builder/game/" + YConstants.getGameKey() + "/charging/";
        localDir = YConstants.getBuilderCharging();
        // Because of the && short-circuit, once a download fails the remaining ones are skipped.
        // Their completion log lines still print, and the method returns false.
        ok = ok && OSSManager.getInstance().downFiles(url, localDir, OSSManager.BUCKET_GAME);
        YLog.d("charging下载完成。");

        url = "builder/game/" + YConstants.getGameKey() + "/keystore/";
        localDir = YConstants.getBuilderKeystore();
        ok = ok && OSSManager.getInstance().downFiles(url, localDir, OSSManager.BUCKET_GAME);
        YLog.d("keystore下载完成。");

        url = "builder/config/";
        localDir = YConstants.getBuilderSdkconfig();
        ok = ok && OSSManager.getInstance().downFiles(url, localDir, OSSManager.BUCKET_CONFIG);
        YLog.d("config下载完成。");


        url = "builder/icon/";
        localDir = YConstants.getBuilderIcon();
        ok = ok && OSSManager.getInstance().downFiles(url, localDir, OSSManager.BUCKET_CONFIG);
        YLog.d("icon下载完成。");

        url = "builder/splash/";
        localDir = YConstants.getBuilderSplash();
        ok = ok && OSSManager.getInstance().downFiles(url, localDir, OSSManager.BUCKET_CONFIG);
        YLog.d("splash下载完成。");
        return ok;
    }

    /**
     * Writes a one-off script into the project folder and runs it. The OS check chooses sh with
     * build.sh or the build.bat file directly. projectPath is joined to file names without a
     * separator, so it is expected to end with one.
     */
    private static void runGradlew(String projectPath, String command) {


        try {

            if (Utils.checkRunEnv()==Utils.SystemEnv.ENV_MAC){
                createSh(projectPath,command);
            }else {
                createBat(projectPath, command);
            }
            Process pr;
            if (Utils.checkRunEnv()==Utils.SystemEnv.ENV_MAC){
                String path  ="sh "+  projectPath + "build.sh" ;
                pr = Runtime.getRuntime().exec(path);
            }else{
                String path  =projectPath + "build.bat" ;
                pr = Runtime.getRuntime().exec(path);
            }



            // Closing stdin and draining stderr and stdout on separate threads keeps the child
            // process from waiting on input or on full output pipes while waitFor blocks.
            pr.getOutputStream().close();

            StreamGobbler errorGobbler = new StreamGobbler(pr.getErrorStream(), "ERROR");
            errorGobbler.start();
            StreamGobbler outGobbler = new StreamGobbler(pr.getInputStream(), "STDOUT");
            outGobbler.start();

            int exitValue = pr.waitFor();
            // A non-zero exit code is only logged. Exceptions below are printed and swallowed, so
            // the caller always continues to its APK check.
            if (0 == exitValue) {
                YLog.d("exit");
            } else {
                YLog.d("call shell failed. error code is :" + exitValue);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Example: projectPath D:\work\ch\ writes "D:", then "cd D:\work\ch\", then "gradlew build".
     * The drive line is needed because cd alone does not change the current drive in cmd.
     */
    private static void createBat(String projectPath,String command){
        //盘符，如 D:
        String drive = projectPath.substring(0, 2);
        //生成bat文件
        File buildFile = new File(projectPath+"build.bat");
        if (buildFile.exists()) {
            // Any earlier script is removed so the appended lines start from an empty file. If
            // createNewFile fails, that is only logged and the appends still run.
            buildFile.delete();
        }
        try {
            boolean newFile = buildFile.createNewFile();
            YLog.d("createNewFile to build.isSuccess:"+newFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
        //判断文件夹在其他盘的情况（比如D盘）
        FileUtils.appendFile(buildFile.getAbsolutePath() ,drive+ "\r\n");
        //切换到渠道路径
        FileUtils.appendFile(buildFile.getAbsolutePath() , "cd "+projectPath+"\r\n");
        //执行打包命令。
        FileUtils.appendFile(buildFile.getAbsolutePath() ,"gradlew "+command);
    }




    /**
     * The script begins with a bash shebang but is run through "sh build.sh", so sh interprets it.
     * pwd prints the working folder into the logged STDOUT stream.
     */
    private static void  createSh(String projectPath,String command){
        File buildFile = new File(projectPath+"build.sh");
        if (buildFile.exists()) {
            buildFile.delete();
        }
        try {
            boolean newFile = buildFile.createNewFile();
            YLog.d("createNewFile to build.isSuccess:"+newFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
        FileUtils.appendFile(buildFile.getAbsolutePath() , "#!/bin/bash\n");
        //切换到渠道路径
        FileUtils.appendFile(buildFile.getAbsolutePath() , "cd "+projectPath+"\n");

        FileUtils.appendFile(buildFile.getAbsolutePath() , "pwd\n");
        // chmod makes the copied gradlew executable before ./gradlew is run with the given
        // command.
        FileUtils.appendFile(buildFile.getAbsolutePath() , "chmod +x gradlew\n");

        //执行打包命令。
        FileUtils.appendFile(buildFile.getAbsolutePath() , "./gradlew "+command);
    }
}
