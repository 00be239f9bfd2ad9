/*
 * Exercises IconUtils on publish copies under Temp. findIconPath resolves an @mipmap reference to
 * a file for a publish code, and updateIcon rewrites the icons for that code. Transparency is read
 * from a pixel's ARGB value with >>> 24, where 0 means fully transparent and 255 fully opaque, and
 * Temp is emptied before each test.
 */
package com.drateno.build.builder.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.drateno.build.TestEnv;
import com.drateno.build.constants.YConstants;
import com.drateno.build.utils.FileUtils;

import java.io.File;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class IconUtilsTest {

    private static final String SAMPLE_ICON = "stubs/sample-game/launcher/src/main/res/mipmap-xxxhdpi/app_icon.png";

    @BeforeEach
    void cleanTemp() {
        TestEnv.cleanTemp();
    }

    @Test
    void roundsTheIconWhenConfiguredUnlessGooglePlay() throws Exception {
        // The same sample is copied for both codes, so any difference in the output comes from the
        // code alone.
        for (String code : new String[] {"HW", "GooglePlay"}) {
            FileUtils.copyDirectory("stubs/sample-game", YConstants.getPublishGameDir(code), true);
            IconUtils.updateIcon(IconUtils.findIconPath("@mipmap/app_icon", code), code);
        }
        // A transparent corner pixel for HW shows the icon was rounded; the opaque corner for
        // GooglePlay, read from the hdpi icon, shows it was left square.
        assertEquals(0, ImageIO.read(new File(YConstants.getPublishGameApp("HW") + "src/main/res/mipmap-xxxhdpi/app_icon.png")).getRGB(0, 0) >>> 24);
        assertEquals(255, ImageIO.read(new File(YConstants.getPublishGameApp("GooglePlay") + "src/main/res/mipmap-hdpi/app_icon.png")).getRGB(0, 0) >>> 24);
    }

    @Test
    void findsTheIconInSearchOrderThenInTheUnityProject() {
        String app = YConstants.getPublishGameApp("icons") + "src/main/res/";
        String unity = YConstants.getPublishGameUnity("icons") + "src/main/res/";
        // Nothing has been copied for icons yet, so no file is found and the result is null.
        assertNull(IconUtils.findIconPath("@mipmap/app_icon", "icons"));

        FileUtils.copyFile(SAMPLE_ICON, unity + "mipmap-hdpi/app_icon.png", true);
        FileUtils.copyFile(SAMPLE_ICON, unity + "mipmap-xxhdpi-v4/app_icon.png", true);
        // Of hdpi and xxhdpi-v4 in the Unity project's res folder, the xxhdpi-v4 file is returned,
        // as an absolute path.
        assertEquals(new File(unity + "mipmap-xxhdpi-v4/app_icon.png").getAbsolutePath(), IconUtils.findIconPath("@mipmap/app_icon", "icons"));

        FileUtils.copyFile(SAMPLE_ICON, app + "mipmap-mdpi/app_icon.png", true);
        FileUtils.copyFile(SAMPLE_ICON, app + "mipmap-xhdpi-v4/app_icon.png", true);
        // Once the app's res folder has icons, they win over the Unity project even though the
        // Unity project has a denser one; within the app, xhdpi-v4 wins over mdpi.
        assertEquals(new File(app + "mipmap-xhdpi-v4/app_icon.png").getAbsolutePath(), IconUtils.findIconPath("@mipmap/app_icon", "icons"));
    }
}
