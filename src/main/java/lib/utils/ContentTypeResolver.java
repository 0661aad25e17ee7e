package lib.utils;

public class ContentTypeResolver {

    /**
     * True for video/* and application/* types (as MediaBase.isVideo); false for null.
     */
    public static boolean isVideo(String type) {
        return type != null && (type.startsWith("video") || type.startsWith("application"));
    }
}
