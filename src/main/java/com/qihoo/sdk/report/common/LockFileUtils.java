/*
 * Thin wrappers over file operations on a lock-file path. Text is read and written as UTF-8, and
 * failures become null or a log line instead of exceptions.
 */
package com.qihoo.sdk.report.common;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class LockFileUtils {
    public static boolean exists(String path) {
        return new File(path).exists();
    }

    /** The file's text, or null when it cannot be read. */
    public static String read(String path) {
        try {
            return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A missing file and an unreadable file both give null, so callers cannot tell them
            // apart.
            return null;
        }
    }

    public static void write(String path, String content) {
        try {
            // Files.write replaces any existing content.
            Files.write(Paths.get(path), content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            CommonUtils.log("LockFile", "not written: " + e);
        }
    }

    public static void delete(String path) {
        // The result of delete is ignored, so a missing file is not an error.
        new File(path).delete();
    }
}
