package kd.bos.dataentity.resource;

/**
 * Stand-in for the platform's resource manager: there are no translations here, so the text comes
 * back as given.
 */
public final class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return text;
    }
}
