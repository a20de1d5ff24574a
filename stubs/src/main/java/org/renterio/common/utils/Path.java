/*
 * Stand-in of the Renterio platform: an immutable absolute path such as "/a/b/c", the root being "/".
 */
package org.renterio.common.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Path implements Serializable {

    private static final long serialVersionUID = 1L;

    protected final String[] segments;

    protected final String string;

    public Path(String path) {
        this(split(path));
    }

    protected Path(String[] segments) {
        this.segments = segments;
        this.string = "/" + String.join("/", segments);
    }

    protected static String[] split(String path) {
        if (path == null) {
            throw new IllegalArgumentException("null path");
        }
        List<String> parts = new ArrayList<>();
        for (String part : path.split("/")) {
            if (!part.isEmpty()) {
                parts.add(part);
            }
        }
        return parts.toArray(new String[0]);
    }

    public String[] segments() {
        return segments.clone();
    }

    public int segmentCount() {
        return segments.length;
    }

    public Path removeLastSegments(int n) {
        if (n <= 0) {
            return this;
        }
        return uptoSegment(segments.length - n);
    }

    public int matchingFirstSegments(Path other) {
        int max = Math.min(segments.length, other.segments.length);
        int i = 0;
        while (i < max && segments[i].equals(other.segments[i])) {
            i++;
        }
        return i;
    }

    public Path uptoSegment(int n) {
        if (n >= segments.length) {
            return this;
        }
        return new Path(Arrays.copyOf(segments, Math.max(n, 0)));
    }

    public Path append(String segment) {
        String[] tail = split(segment);
        String[] all = Arrays.copyOf(segments, segments.length + tail.length);
        System.arraycopy(tail, 0, all, segments.length, tail.length);
        return new Path(all);
    }

    public String lastSegment() {
        return segments.length == 0 ? null : segments[segments.length - 1];
    }

    @Override
    public String toString() {
        return string;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Path other && string.equals(other.string);
    }

    @Override
    public int hashCode() {
        return string.hashCode();
    }
}
