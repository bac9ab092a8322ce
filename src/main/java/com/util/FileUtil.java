/*
 * Gives the directory paths for screenshots, their thumbnails and local recordings, and deletes
 * files or whole folder trees. Each directory is a subfolder of the app's files area and is
 * created on demand.
 */
package com.util;

import android.content.Context;

import com.MaApplication;

import java.io.File;

/**
 * 本地文件目录(截图、缩略图、录像)与删除。
 */
public class FileUtil {
    private static final String DIR_SHOT_SCREEN = "ShotScreen";
    private static final String DIR_SHOT_SCREEN_ZOOM = "ShotScreenZoom";
    private static final String DIR_VIDEO = "Video";

    // 截图大图目录
    public static String getPicPath() {
        return getAppDir(DIR_SHOT_SCREEN);
    }

    // 截图缩略图目录
    public static String getZoomPicture() {
        return getAppDir(DIR_SHOT_SCREEN_ZOOM);
    }

    // 本地录像目录
    public static String getLocalVideoPath() {
        return getAppDir(DIR_VIDEO);
    }

    /**
     * Deletes a file, or a folder with everything in it.
     *
     * @return true when nothing is left at that path
     */
    public static boolean deleteFile(File file) {
        // A null or missing file counts as success, so deleting the same path twice causes no
        // error.
        if (file == null || !file.exists()) {
            return true;
        }
        // File.delete cannot remove a non-empty folder, so the children are deleted first, depth
        // first. Their results are ignored; the final delete reports whether the path itself is
        // gone.
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    deleteFile(f);
                }
            }
        }
        return file.delete();
    }

    /**
     * The app's folder of that name under its external files folder (internal files folder when
     * there is no external storage), created when missing. The path ends in a separator, so callers
     * append file names directly.
     */
    private static String getAppDir(String strName) {
        Context context = MaApplication.getContext();
        File fileRoot = context.getExternalFilesDir(null);
        if (fileRoot == null) {
            fileRoot = context.getFilesDir();
        }
        File dir = new File(fileRoot, strName);
        if (!dir.exists()) {
            // mkdirs also creates any missing parent folders.
            dir.mkdirs();
        }
        return dir.getPath() + File.separator;
    }
}
