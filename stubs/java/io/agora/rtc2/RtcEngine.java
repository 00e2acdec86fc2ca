package io.agora.rtc2;

/**
 * Stand-in for the video engine that hosts this extension, which can't run here. It has only the
 * call that the extension makes, and prints each status it is sent, so a run shows them all.
 */
public class RtcEngine {

    public int setExtensionProperty(String provider, String extension, String key, String value) {
        String shown = value.length() > 200 ? value.substring(0, 200) + "..." : value;
        System.out.println("[" + provider + "/" + extension + "] " + key + " = " + shown);
        return 0;
    }
}
