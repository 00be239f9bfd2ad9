/*
 * Rebuilds an Android app's launcher icon for one publishing channel during a build, working in a
 * shared temp folder under the builder icon directory. updateIcon optionally rounds the source
 * icon and the channel badge listed in iconconfig.properties, then centers the badge on a 192px
 * copy and scales that copy to 144, 96 and 72. It copies the four sizes into the drawable and
 * mipmap density folders, rounds them again as app_icon_round.png, adds android:roundIcon to the
 * manifest, and empties the temp folder. findIconPath turns a resource reference into an existing
 * PNG path, searching densities in a fixed order. Every call uses the same temp folder and file
 * names.
 */
package com.drateno.build.builder.core;

import com.drateno.build.constants.YConstants;
import com.drateno.build.utils.FileUtils;
import com.drateno.build.utils.PropertiesLoader;
import com.drateno.build.utils.TextUtils;
import com.drateno.build.utils.YLog;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import net.coobird.thumbnailator.Thumbnails;
import net.coobird.thumbnailator.geometry.Positions;

/**
 * 发布时,处理app icon的工具类
 */
public class IconUtils {

    /**
     * Returns early if the source icon is missing. Otherwise the steps run in order, because each
     * one reads the temp files written by the one before it.
     */
    public static void updateIcon(String iconPath, String pubCode) {
        YLog.d(pubCode + " 开始处理角标");
        // 压缩原mipmap图片,制作成 icon_72.png  icon_96.png   icon_144.png   icon_192.png保存在temp下,处理完之后删除
        File file = new File(iconPath);
        if (!file.exists()) {
            YLog.d(" 错误,找不到icon,终止运行.");
            return;
        }

        String icon_folder_path = YConstants.getBuilderIcon();
        // The lookup key is "to_icon_" plus the channel code. For example, a value of "flagA" for
        // channel X gives the badge path <icon dir>flagA.png.
        String icon_flag = PropertiesLoader.load(icon_folder_path + "iconconfig.properties", "to_icon_" + pubCode);
        String icon_flag_path = "";
        if (!TextUtils.isEmpty(icon_flag)) {
            icon_flag_path = icon_folder_path + icon_flag + ".png";
            YLog.d(pubCode + " 该渠道角标路径 : " + icon_flag_path);
        } else {
            YLog.d(pubCode + " 当前发布渠道" + pubCode + "没有角标");
        }
        String temp_path = icon_folder_path + "temp" + YConstants.sep;
        File temp_folder = new File(temp_path);
        if (!temp_folder.exists()) {
            temp_folder.mkdirs();
        }
        String icon_temp_192 = temp_path + "icon_192.png";
        String icon_temp_144 = temp_path + "icon_144.png";
        String icon_temp_96 = temp_path + "icon_96.png";
        String icon_temp_72 = temp_path + "icon_72.png";
        // Only the exact string "true" under this key, spelled as written, turns on corner
        // rounding below.
        String iconRoundedCorner = PropertiesLoader.load(YConstants.getPublishGameUnityResourceProp(pubCode), "project_icon_rounded_orner");

        // These fixed names are what the rest of the method reads. The badge temp file exists only
        // if a badge image was found and written here.
        File iconFile = new File(temp_path + "icon.png");//应用里面的图标(处理原图标的圆角)
        File iconFlagFile = new File(temp_path + "icon_round.png");//角标(处理角标的圆角)

        //配置了圆角且不是GooglePlay时做圆角处理,否则直接复制原图标和角标
        if ("true".equals(iconRoundedCorner) && !pubCode.equals("GooglePlay")) {
            // GooglePlay skips rounding even when it is configured. The icon uses the legacy
            // routine and the badge uses makeRoundedCorner, both with an arc of 60, which gives
            // 30px corners in source pixels. A 512px source therefore ends up with about 11px
            // corners at 192px.
            try {
                //处理icon
                BufferedImage sourceImg = ImageIO.read(file);
                BufferedImage roundSourceImg = makeRoundedCornerLegacy(sourceImg, 60);
                ImageIO.write(roundSourceImg, "png", iconFile);
                YLog.d(pubCode + " 原图片圆角图处理完毕!");

                File flagF = new File(icon_flag_path);
                if (flagF.exists()) {
                    //处理角标
                    sourceImg = ImageIO.read(flagF);
                    roundSourceImg = makeRoundedCorner(sourceImg, 60);
                    ImageIO.write(roundSourceImg, "png", iconFlagFile);
                    YLog.d(pubCode + " 角标图片圆角处理完毕!");
                } else {
                    YLog.d(pubCode + " 无角标图片");
                }

            } catch (IOException e) {
                // A read or write failure is only logged, and processing continues with whatever
                // temp files exist.
                YLog.e(e);
            }
        } else {
            FileUtils.copyFile(file.getAbsolutePath(), iconFile.getAbsolutePath(), true);
            File flagF = new File(icon_flag_path);
            if (flagF.exists()) {
                FileUtils.copyFile(icon_flag_path, iconFlagFile.getAbsolutePath(), true);
            }
        }
        // From here on, both paths point at the prepared temp copies rather than the originals.
        iconPath = iconFile.getAbsolutePath();//使用temp下的文件
        icon_flag_path = iconFlagFile.getAbsolutePath();//使用temp下的文件

        //压缩图片
        try {
            // Thumbnailator's size keeps the aspect ratio, so a non-square icon fits inside
            // 192x192. The badge is drawn at full opacity, centered, at its own pixel size.
            if (iconFlagFile.exists()) {//角标存在,才执行添加角标的动作
                Thumbnails.of(iconPath).size(192, 192).watermark(Positions.CENTER, ImageIO.read(iconFlagFile), 1f).outputQuality(1f).toFile(icon_temp_192);
            } else {
                YLog.d(pubCode + " 该渠道没有角标，使用默认图标");
                FileUtils.copyFile(iconPath, icon_temp_192, true);
            }

            // The smaller sizes are scaled from the 192 file, so they carry the badge too.
            Thumbnails.of(icon_temp_192).size(144, 144).toFile(icon_temp_144);

            Thumbnails.of(icon_temp_192).size(96, 96).toFile(icon_temp_96);

            Thumbnails.of(icon_temp_192).size(72, 72).toFile(icon_temp_72);

            //覆盖一些图片文件
            String res_folder = YConstants.getPublishGameApp(pubCode) + "src/main/res/";

            File drawable_xxxhdpi = new File(res_folder + "drawable-xxxhdpi");
            File drawable_xxhdpi = new File(res_folder + "drawable-xxhdpi");
            File drawable_xhdpi = new File(res_folder + "drawable-xhdpi");
            File drawable_hdpi = new File(res_folder + "drawable-hdpi");

            File mipmap_xxxhdpi = new File(res_folder + "mipmap-xxxhdpi");
            File mipmap_xxhdpi = new File(res_folder + "mipmap-xxhdpi");
            File mipmap_xhdpi = new File(res_folder + "mipmap-xhdpi");
            File mipmap_hdpi = new File(res_folder + "mipmap-hdpi");

            // Missing density folders are created so every copy below has a target.
            if (!drawable_xxxhdpi.exists()) drawable_xxxhdpi.mkdirs();
            if (!drawable_xxhdpi.exists()) drawable_xxhdpi.mkdirs();
            if (!drawable_xhdpi.exists()) drawable_xhdpi.mkdirs();
            if (!drawable_hdpi.exists()) drawable_hdpi.mkdirs();

            if (!mipmap_xxxhdpi.exists()) mipmap_xxxhdpi.mkdirs();
            if (!mipmap_xxhdpi.exists()) mipmap_xxhdpi.mkdirs();
            if (!mipmap_xhdpi.exists()) mipmap_xhdpi.mkdirs();
            if (!mipmap_hdpi.exists()) mipmap_hdpi.mkdirs();

            // The name is captured before the original is deleted. The same name is reused for
            // every density copy, so a source file inside one of these folders is replaced by its
            // resized version.
            String iconName = file.getName();
            file.delete();


            // 192, 144, 96 and 72 are the standard launcher sizes for xxxhdpi, xxhdpi, xhdpi and
            // hdpi (4x, 3x, 2x and 1.5x of 48dp).
            FileUtils.copyFile(icon_temp_192, drawable_xxxhdpi.getAbsolutePath() + YConstants.sep + iconName, true);
            FileUtils.copyFile(icon_temp_144, drawable_xxhdpi.getAbsolutePath() + YConstants.sep + iconName, true);
            FileUtils.copyFile(icon_temp_96, drawable_xhdpi.getAbsolutePath() + YConstants.sep + iconName, true);
            FileUtils.copyFile(icon_temp_72, drawable_hdpi.getAbsolutePath() + YConstants.sep + iconName, true);

            FileUtils.copyFile(icon_temp_192, mipmap_xxxhdpi.getAbsolutePath() + YConstants.sep + iconName, true);
            FileUtils.copyFile(icon_temp_144, mipmap_xxhdpi.getAbsolutePath() + YConstants.sep + iconName, true);
            FileUtils.copyFile(icon_temp_96, mipmap_xhdpi.getAbsolutePath() + YConstants.sep + iconName, true);
            FileUtils.copyFile(icon_temp_72, mipmap_hdpi.getAbsolutePath() + YConstants.sep + iconName, true);

            //处理自适应圆角大小
            YLog.d(pubCode + " 处理自适应圆角大小");
            String app_icon_round = "app_icon_round.png";

            // Rounding overwrites the temp files in place, so it must come after the plain copies
            // above. An arc of 500 is larger than each side and is clamped to the side length, so
            // a square icon becomes a circle.
            writePNG(icon_temp_192, 500);
            writePNG(icon_temp_144, 500);
            writePNG(icon_temp_96, 500);
            writePNG(icon_temp_72, 500);

            FileUtils.copyFile(icon_temp_192, drawable_xxxhdpi.getAbsolutePath() + YConstants.sep + app_icon_round, true);
            FileUtils.copyFile(icon_temp_144, drawable_xxhdpi.getAbsolutePath() + YConstants.sep + app_icon_round, true);
            FileUtils.copyFile(icon_temp_96, drawable_xhdpi.getAbsolutePath() + YConstants.sep + app_icon_round, true);
            FileUtils.copyFile(icon_temp_72, drawable_hdpi.getAbsolutePath() + YConstants.sep + app_icon_round, true);

            FileUtils.copyFile(icon_temp_192, mipmap_xxxhdpi.getAbsolutePath() + YConstants.sep + app_icon_round, true);
            FileUtils.copyFile(icon_temp_144, mipmap_xxhdpi.getAbsolutePath() + YConstants.sep + app_icon_round, true);
            FileUtils.copyFile(icon_temp_96, mipmap_xhdpi.getAbsolutePath() + YConstants.sep + app_icon_round, true);
            FileUtils.copyFile(icon_temp_72, mipmap_hdpi.getAbsolutePath() + YConstants.sep + app_icon_round, true);


            // For the name icon.png, this matches android:icon="@drawable/icon" and appends
            // android:roundIcon="@drawable/app_icon_round" on the next line.
            String matchStr = "android:icon=\"@drawable/" + iconName.replace(".png", "") + "\"";
            String replaceStr = matchStr + "\n android:roundIcon=\"@drawable/" + app_icon_round.replace(".png", "") + "\"";
            FileUtils.replaceFile(YConstants.getPublishGameAppManifest(pubCode), matchStr, replaceStr, false, false, false);//drawable

            // The same edit is tried for the mipmap form, because the manifest may reference the
            // icon either way.
            matchStr = "android:icon=\"@mipmap/" + iconName.replace(".png", "") + "\"";
            replaceStr = matchStr + "\n android:roundIcon=\"@mipmap/" + app_icon_round.replace(".png", "") + "\"";
            FileUtils.replaceFile(YConstants.getPublishGameAppManifest(pubCode), matchStr, replaceStr, false, false, false);//mipmap

            YLog.d(pubCode + " 替换到manifest里");
            //删除图标资源目录里不必要的图片图标,可能会打包到目录下，要排除掉。
            File mipmap_anydpi = new File(res_folder + "mipmap-anydpi-v26");
            File drawable_anydpi = new File(res_folder + "drawable-anydpi-v26");
            // On API 26 and later, resources in anydpi-v26 folders take precedence over density
            // PNGs, so these folders are emptied to let the generated icons be used.
            FileUtils.cleanDir(mipmap_anydpi);
            FileUtils.cleanDir(drawable_anydpi);
        } catch (IOException e) {
            // Errors here are printed, and the temp cleanup after the block still runs.
            e.printStackTrace();
        }

        //清理临时文件
        FileUtils.cleanDir(temp_folder);
        YLog.d(pubCode + " 清理掉无用文件夹。");

    }

    /**
     * The first ARGB buffer only supplies a device configuration for the translucent compatible
     * image that replaces it. The shape is filled in the graphics' default color, and SrcIn keeps
     * image pixels only inside it, scaling their alpha at the antialiased edges. Returns null if
     * any step throws.
     */
    public static BufferedImage makeRoundedCorner(BufferedImage image, int cornerRadius) {
        try {
            int w = image.getWidth();
            int h = image.getHeight();
            BufferedImage output = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2 = output.createGraphics();

            // Soft-clipping: first draw the desired clip shape
            // with antialiasing enabled...
            output = g2.getDeviceConfiguration().createCompatibleImage(w, h, Transparency.TRANSLUCENT);
            // The first Graphics2D is disposed before a new one is taken from the replacement
            // image.
            g2.dispose();
            g2 = output.createGraphics();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // cornerRadius is used as the arc width and height, so the visible corner radius is
            // half of it.
            g2.fillRoundRect(0, 0, w, h, cornerRadius, cornerRadius);

            // ... then compositing the image on top,
            // using the shape from above as alpha source
            g2.setComposite(AlphaComposite.SrcIn);
            g2.drawImage(image, 0, 0, w, h, null);

            g2.dispose();

            return output;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The white shape is written with Src onto a fully transparent buffer. SrcAtop then keeps the
     * shape's alpha and paints image colors inside it, so translucent source pixels show white
     * beneath them instead of becoming transparent as in makeRoundedCorner. The image is drawn at
     * its natural size, matching the buffer.
     */
    public static BufferedImage makeRoundedCornerLegacy(BufferedImage image, int cornerRadius) {

        int w = image.getWidth();

        int h = image.getHeight();

        BufferedImage output = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);

        Graphics2D g2 = output.createGraphics();

        // Soft-clipping: first draw the desired clip shape
        // in fully opaque white with antialiasing enabled...
        g2.setComposite(AlphaComposite.Src);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(Color.WHITE);
        // 绘制的是应用的图标方框大小
        g2.fill(new RoundRectangle2D.Float(0, 0, w, h, cornerRadius, cornerRadius));

        // ... then compositing the image on top,
        // using the white shape from above as alpha source
        g2.setComposite(AlphaComposite.SrcAtop);
        g2.drawImage(image, 0, 0, null);

        g2.dispose();

        return output;
    }

    /**
     * 将图片处理为圆角后覆盖原文件
     */
    static void writePNG(String fileName, int radius) {
        // Reads and rewrites the same file. On any failure the exception is logged and the file is
        // left as it was.
        File file = new File(fileName);
        try {
            BufferedImage sourceImg = ImageIO.read(file);
            BufferedImage roundSourceImg = makeRoundedCorner(sourceImg, radius);
            ImageIO.write(roundSourceImg, "png", file);
        } catch (Exception e) {
            YLog.e(e);
        }
    }

    /**
     * 查找项目内的图标路径，从而修改图标
     *
     * @param iconRes    "mipmap/icon"/"drawable/icon" 等
     * @return 查找的文件路径
     */
    public static String findIconPath(String iconRes, String pubCode) {
        // "@mipmap/icon" splits into ["mipmap", "icon"]. Input without a slash has no second
        // element, and indexing it below throws.
        String[] split = iconRes.replace("@", "").split("/");
        String p = YConstants.getPublishGameApp(pubCode);
        File iconFile = null;
        // Candidates are tried in the order xxxhdpi, xxhdpi, xhdpi, their -v4 variants, hdpi,
        // mdpi, then anydpi-v26, and the first file that exists wins.
        String xxx = p + "src/main/res/" + split[0] + "-xxxhdpi" + YConstants.sep + split[1] + ".png";
        String xx = p + "src/main/res/" + split[0] + "-xxhdpi" + YConstants.sep + split[1] + ".png";
        String x = p + "src/main/res/" + split[0] + "-xhdpi" + YConstants.sep + split[1] + ".png";
        String xxx1 = p + "src/main/res/" + split[0] + "-xxxhdpi-v4" + YConstants.sep + split[1] + ".png";
        String xx1 = p + "src/main/res/" + split[0] + "-xxhdpi-v4" + YConstants.sep + split[1] + ".png";
        String x1 = p + "src/main/res/" + split[0] + "-xhdpi-v4" + YConstants.sep + split[1] + ".png";
        String h = p + "src/main/res/" + split[0] + "-hdpi" + YConstants.sep + split[1] + ".png";
        String m = p + "src/main/res/" + split[0] + "-mdpi" + YConstants.sep + split[1] + ".png";
        String n = p + "src/main/res/" + split[0] + "-anydpi-v26" + YConstants.sep + split[1] + ".png";
        iconFile = new File(xxx);
        if (!iconFile.exists()) {
            iconFile = new File(xx);
            if (!iconFile.exists()) {
                iconFile = new File(x);
                if (!iconFile.exists()) {
                    iconFile = new File(xxx1);
                    if (!iconFile.exists()) {
                        iconFile = new File(xx1);
                        if (!iconFile.exists()) {
                            iconFile = new File(x1);
                            if (!iconFile.exists()) {
                                iconFile = new File(h);
                                if (!iconFile.exists()) {
                                    iconFile = new File(m);
                                    if (!iconFile.exists()) {
                                        iconFile = new File(n);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // If nothing matched in the app project, the same search order is repeated under the Unity
        // project path.
        if (!iconFile.exists()) {//从Unity工程中找
            p = YConstants.getPublishGameUnity(pubCode);
            xxx = p + "src/main/res/" + split[0] + "-xxxhdpi" + YConstants.sep + split[1] + ".png";
            xx = p + "src/main/res/" + split[0] + "-xxhdpi" + YConstants.sep + split[1] + ".png";
            x = p + "src/main/res/" + split[0] + "-xhdpi" + YConstants.sep + split[1] + ".png";
            xxx1 = p + "src/main/res/" + split[0] + "-xxxhdpi-v4" + YConstants.sep + split[1] + ".png";
            xx1 = p + "src/main/res/" + split[0] + "-xxhdpi-v4" + YConstants.sep + split[1] + ".png";
            x1 = p + "src/main/res/" + split[0] + "-xhdpi-v4" + YConstants.sep + split[1] + ".png";
            h = p + "src/main/res/" + split[0] + "-hdpi" + YConstants.sep + split[1] + ".png";
            m = p + "src/main/res/" + split[0] + "-mdpi" + YConstants.sep + split[1] + ".png";
            n = p + "src/main/res/" + split[0] + "-anydpi-v26" + YConstants.sep + split[1] + ".png";
            iconFile = new File(xxx);
            if (!iconFile.exists()) {
                iconFile = new File(xx);
                if (!iconFile.exists()) {
                    iconFile = new File(x);
                    if (!iconFile.exists()) {
                        iconFile = new File(xxx1);
                        if (!iconFile.exists()) {
                            iconFile = new File(xx1);
                            if (!iconFile.exists()) {
                                iconFile = new File(x1);
                                if (!iconFile.exists()) {
                                    iconFile = new File(h);
                                    if (!iconFile.exists()) {
                                        iconFile = new File(m);
                                        if (!iconFile.exists()) {
                                            iconFile = new File(n);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Returns null when no candidate exists in either project.
        if (iconFile.exists()) {
            return iconFile.getAbsolutePath();
        }
        return null;
    }
}
