/*
 * Stand-in of the Renterio platform: binary content with its file name and mime type.
 */
package org.renterio.ecm.core.api;

import java.io.File;
import java.io.Serializable;

public interface Blob extends Serializable {

    String getFilename();

    String getMimeType();

    long getLength();

    /** The MD5 hex digest of the bytes. */
    String getDigest();

    /** A file holding the bytes. */
    File getFile();
}
