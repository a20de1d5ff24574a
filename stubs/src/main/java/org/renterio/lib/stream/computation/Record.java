/*
 * Stand-in of the Renterio platform: a keyed message of a stream.
 */
package org.renterio.lib.stream.computation;

public class Record {

    protected final String key;

    protected final byte[] data;

    protected Record(String key, byte[] data) {
        this.key = key;
        this.data = data;
    }

    public static Record of(String key, byte[] data) {
        return new Record(key, data);
    }

    public String getKey() {
        return key;
    }

    public byte[] getData() {
        return data;
    }
}
