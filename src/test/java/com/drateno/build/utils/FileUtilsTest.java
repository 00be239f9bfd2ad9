/*
 * Checks FileUtils.replaceFile(path, target, text, below, fromFile, regex) by running it on small
 * files in a JUnit temp folder and comparing the exact text that results.
 */
package com.drateno.build.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * replaceFile's three flags, which every gradle and manifest edit of the build rests on.
 */
class FileUtilsTest {

    @TempDir
    Path dir;

    @Test
    void replaceFileInsertsBelowTheMatchReadsTextFilesAndTakesPatterns() throws IOException {
        Path gradle = write("build.gradle", "    repositories {\n        google()\n"
                + "classpath 'com.android.tools.build:gradle:3.6.0'\nnoCompress = ['.obb'] + unityStreamingAssets.tokenize(', ')\n");
        // Flags true, false, false insert the text as a new line below the matching line and leave
        // the match in place.
        FileUtils.replaceFile(gradle.toString(), "    repositories {", "//drateno_repositories", true, false, false);
        FileUtils.replaceFile(gradle.toString(), "//drateno_repositories", "maven { url 'a' }", true, false, false);
        // A second insert below the same marker goes directly under it, so the newest line comes
        // first: b ends up above a.
        FileUtils.replaceFile(gradle.toString(), "//drateno_repositories", "maven { url 'b' }", true, false, false);
        // With below false, the match is replaced in place; an empty replacement keeps the space
        // before it, which leaves "noCompress = ['.obb'] " with a trailing space.
        FileUtils.replaceFile(gradle.toString(), "+ unityStreamingAssets.tokenize(', ')", "", false, false, false);
        // With the regex flag, the target is a pattern, and the $ in the replacement stays
        // literal: the result is gradle:$4.1.3.
        FileUtils.replaceFile(gradle.toString(), "build:gradle:\\d+.\\d+.\\d+", "build:gradle:$4.1.3", false, false, true);
        assertEquals("    repositories {\n//drateno_repositories\nmaven { url 'b' }\nmaven { url 'a' }\n        google()\n"
                + "classpath 'com.android.tools.build:gradle:$4.1.3'\nnoCompress = ['.obb'] \n", Files.readString(gradle));

        Path manifest = write("AndroidManifest.xml", "<application>\n<!--Yodo1App-->\n</application>\n");
        Path fragment = write("manifest_activity.txt", "<activity android:name=\"$Splash\"/>");
        // With the file flag, the inserted text is the content of the fragment file, and its $ is
        // kept as written.
        FileUtils.replaceFile(manifest.toString(), "<!--Yodo1App-->", fragment.toString(), true, true, false);
        assertEquals("<application>\n<!--Yodo1App-->\n<activity android:name=\"$Splash\"/>\n</application>\n", Files.readString(manifest));
    }

    private Path write(String name, String text) throws IOException {
        return Files.writeString(dir.resolve(name), text);
    }
}
