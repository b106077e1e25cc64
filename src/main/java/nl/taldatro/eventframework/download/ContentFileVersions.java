package nl.taldatro.eventframework.download;

import java.util.HashMap;

/**
 * Maps file name to last stored version; it is serialized whole to the versions file.
 */
public class ContentFileVersions extends HashMap<String, Integer>{

    /**
     * Retrieve the int value with the given key.
     *
     * @param key the String key.
     * @param defaultValue the value returned when the key is not mapped.
     *
     * @return the int value associated with the key, or defaultValue if the
     *         key is not mapped.
     */

    public Integer getInt(String key, int defaultValue) {
        // A key mapped to null returns null, not defaultValue.
        if (this.containsKey(key)){
            return this.get(key);
        } else {
            return defaultValue;
        }
    }
}
