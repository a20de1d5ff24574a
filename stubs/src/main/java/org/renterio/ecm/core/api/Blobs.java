/*
 * Stand-in of the Renterio platform: creates in-memory blobs.
 */
package org.renterio.ecm.core.api;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Objects;

public final class Blobs {

    private Blobs() {
    }

    public static Blob createBlob(String content, String mimeType, String filename) {
        return new SimpleBlob(content.getBytes(StandardCharsets.UTF_8), mimeType, filename);
    }

    static class SimpleBlob implements Blob {

        private static final long serialVersionUID = 1L;

        protected final byte[] bytes;

        protected final String mimeType;

        protected final String filename;

        protected transient File file;

        SimpleBlob(byte[] bytes, String mimeType, String filename) {
            this.bytes = bytes;
            this.mimeType = mimeType;
            this.filename = filename;
        }

        @Override
        public String getFilename() {
            return filename;
        }

        @Override
        public String getMimeType() {
            return mimeType;
        }

        @Override
        public long getLength() {
            return bytes.length;
        }

        @Override
        public String getDigest() {
            try {
                return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes));
            } catch (NoSuchAlgorithmException e) {
                throw new RenterioException(e);
            }
        }

        /**
         * A temporary file holding the bytes, written once.
         */
        @Override
        public synchronized File getFile() {
            if (file == null) {
                try {
                    file = File.createTempFile("blob-", ".tmp");
                    file.deleteOnExit();
                    Files.write(file.toPath(), bytes);
                } catch (IOException e) {
                    throw new RenterioException("Cannot write blob to a file", e);
                }
            }
            return file;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Blob other && Objects.equals(filename, other.getFilename())
                    && getDigest().equals(other.getDigest());
        }

        @Override
        public int hashCode() {
            return Objects.hash(getDigest(), filename);
        }

        @Override
        public String toString() {
            return "Blob(" + filename + ", " + mimeType + ", " + getLength() + " bytes)";
        }
    }
}
