/*
 * Measures space on disk. Directory size is a recursive sum of file lengths rounded up to the
 * filesystem block size that StatFs reports for the starting folder. Free space is available
 * blocks times block size. formatSize turns a byte count into a comma-grouped string with a unit.
 * Both StatFs paths use the long getters on API 18 and above and the int getters below that.
 */
package miveren.hlibs.android.helper;

import android.os.Build;
import android.os.StatFs;

import java.io.File;

public class Storages {
    /**
     * Reads the block size once at the top folder, and the recursion reuses it for every nested
     * file.
     */
    public static long getDirectorySize(File f) {
        StatFs statFs = new StatFs(f.getAbsolutePath());
        long blockSize = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                ? statFs.getBlockSizeLong() : statFs.getBlockSize();
        return getDirectorySize(f, blockSize);
    }

    /**
     * Directories count only through their contents. A folder that cannot be listed adds 0.
     */
    public static long getDirectorySize(File f, long blockSize) {
        long size = 0;
        File[] files = f.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    size += getDirectorySize(file, blockSize);
                } else {
                    // Always adds one block on top of the whole blocks. With 4096-byte blocks,
                    // 5000 bytes count as 8192, 4096 bytes also count as 8192, and an empty file
                    // counts as 4096.
                    size += (file.length() / blockSize + 1) * blockSize;
                }
            }
        }
        return size;
    }

    /**
     * Counts only the blocks available to the app, multiplied by the block size.
     */
    public static long getAvailableSize(File pathFile) {
        StatFs statFs = new StatFs(pathFile.getPath());
        long blockSize = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? statFs.getBlockSizeLong() : statFs.getBlockSize();
        long availableBlocks = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? statFs.getAvailableBlocksLong() : statFs.getAvailableBlocks();

        return availableBlocks * blockSize;
    }

    /**
     * Converts bytes to KB with integer division, and moves to MB only when the KB count is at
     * least 10240.
     */
    public static String formatSize(long totalSize) {
        String suffix = null;
        if (totalSize >= 1024) {
            suffix = "KB";
            totalSize /= 1024;
            // For example 5,000,000 bytes is 4882 KB and prints as "4,882KB", while 20,000,000
            // bytes is 19531 KB and becomes "19MB".
            if (totalSize >= 10240) {
                suffix = "MB";
                totalSize /= 1024;
            }
        }
        StringBuilder resultBuffer = new StringBuilder(Long.toString(totalSize));
        // Inserts a comma every three digits from the right. Values under 1024 keep no suffix, so
        // 500 prints as "500".
        int commaOffset = resultBuffer.length() - 3;
        while (commaOffset > 0) {
            resultBuffer.insert(commaOffset, ',');
            commaOffset -= 3;
        }
        if (suffix != null) resultBuffer.append(suffix);
        return resultBuffer.toString();
    }
}
