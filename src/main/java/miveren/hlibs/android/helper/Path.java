package miveren.hlibs.android.helper;

public class Path {
    /**
     * Returns the path with exactly one trailing "/". "" stays "" (no storage picked yet), so it
     * never turns into the file system root.
     */
    public static String ensureDirectoryPath(String path) {
        if (path == null || "".equals(path))
            return "";
        while (path.endsWith("//"))
            path = path.substring(0, path.length() - 1);
        return path.endsWith("/") ? path : path + "/";
    }
}
