/*
 * Inherits every FOSSilentKeys constant and adds one mutable static ready flag.
 */
package app.util;

import com.elvetia.voicenet.FOSSilentKeys;

public final class EngineKeys extends FOSSilentKeys {
    public static boolean ready = false;
}
