/*
 * Stateless static helpers for chat files. They build thumbnail URLs from stored paths, judge
 * media type only from the name's extension, and derive a number from a string's characters.
 */
package kr.ne.pridania.FirebaseChat.ChatUtil;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import kr.ne.pridania.Util.ServerAddress;

/**
 * File and path helpers of the chat screens.
 */
public class ChatUtils {
    private static final List<String> IMAGE_EXTENSIONS = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp");
    private static final List<String> VIDEO_EXTENSIONS = Arrays.asList("mp4", "3gp", "avi", "mkv", "mov");

    /**
     * A stored avatar path becomes its thumbnail URL on the API host; a full URL stays as it is.
     */
    public static String convertThumbFullPath(String path) {
        if (path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        // For example, "/u/1.png" becomes API_SERVER + "/thumb/u/1.png"; the leading slash is
        // dropped to avoid a double slash.
        return ServerAddress.API_SERVER + "/thumb/" + (path.startsWith("/") ? path.substring(1) : path);
    }

    /**
     * The part after the last dot of the file name, "" when there is none.
     */
    public static String Extension(String path) {
        // Only the last name segment counts, so "a.b/file" gives "" and "x.tar.gz" gives "gz".
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    public static boolean isImageFile(File file) {
        // Lower-casing lets "PHOTO.JPG" match.
        return IMAGE_EXTENSIONS.contains(Extension(file.getPath()).toLowerCase());
    }

    public static boolean isVideoFile(File file) {
        return VIDEO_EXTENSIONS.contains(Extension(file.getPath()).toLowerCase());
    }

    /**
     * The sum of the string's characters: a stable notification id for a room key.
     */
    public static int getSumOfString(String s) {
        int sum = 0;
        for (int i = 0; i < s.length(); i++) {
            // Adds the char values: "ab" gives 97 + 98 = 195. Order does not matter, so "ba" gives
            // the same.
            sum += s.charAt(i);
        }
        return sum;
    }
}
