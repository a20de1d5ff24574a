/*
 * Stand-in of the Renterio platform: creates blobs from a string, bytes or a file.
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
        return new SimpleBlob(content.getBytes(StandardCharsets.UTF_8), null, mimeType, filename);
    }

    public static Blob createBlob(byte[] bytes, String mimeType, String filename) {
        return new SimpleBlob(bytes.clone(), null, mimeType, filename);
    }

    public static Blob createBlob(File file, String mimeType) {
        return new SimpleBlob(null, file, mimeType, file.getName());
    }

    /** A blob holding either its bytes in memory or a file. */
    static class SimpleBlob implements Blob {

        private static final long serialVersionUID = 1L;

        protected final byte[] bytes;

        protected final File file;

        protected final String mimeType;

        protected final String filename;

        protected transient File tempFile;

        protected transient String digest;

        SimpleBlob(byte[] bytes, File file, String mimeType, String filename) {
            this.bytes = bytes;
            this.file = file;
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
            return bytes != null ? bytes.length : file.length();
        }

        @Override
        public String getDigest() {
            if (digest != null) {
                return digest;
            }
            try {
                String hex = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(getByteArray()));
                if (bytes != null) {
                    digest = hex; // a file may change, bytes do not
                }
                return hex;
            } catch (NoSuchAlgorithmException e) {
                throw new RenterioException(e);
            }
        }

        @Override
        public synchronized File getFile() {
            if (file != null) {
                return file;
            }
            if (tempFile == null) {
                try {
                    File f = File.createTempFile("blob-", ".tmp");
                    f.deleteOnExit();
                    Files.write(f.toPath(), bytes);
                    tempFile = f;
                } catch (IOException e) {
                    throw new RenterioException("Cannot write blob to a file", e);
                }
            }
            return tempFile;
        }

        @Override
        public byte[] getByteArray() {
            if (bytes != null) {
                return bytes.clone();
            }
            try {
                return Files.readAllBytes(file.toPath());
            } catch (IOException e) {
                throw new RenterioException("Cannot read blob file: " + file, e);
            }
        }

        @Override
        public String getString() {
            return new String(getByteArray(), StandardCharsets.UTF_8);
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
