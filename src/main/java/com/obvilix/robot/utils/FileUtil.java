/*
 * Turns a file into a content URI under the package's own authority; FileProvider throws
 * IllegalArgumentException when the file lies outside the provider's configured paths.
 */
package com.obvilix.robot.utils;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

public class FileUtil {

    /**
     * 通过 FileProvider 共享文件（清单中的 authorities 为 包名.fileprovider）
     */
    public static Uri getShareUri(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }
}
