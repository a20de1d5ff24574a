/*
 * Stand-in of the Renterio platform: encodes the bulk messages carried by the streams.
 */
package org.renterio.ecm.core.bulk;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.renterio.ecm.core.api.RenterioException;
import org.renterio.ecm.core.bulk.message.BulkBucket;
import org.renterio.ecm.core.bulk.message.BulkStatus;

public final class BulkCodecs {

    public static class Codec<T extends Serializable> {

        protected final Class<T> type;

        protected Codec(Class<T> type) {
            this.type = type;
        }

        public byte[] encode(T object) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(object);
            } catch (IOException e) {
                throw new RenterioException(e);
            }
            return bytes.toByteArray();
        }

        public T decode(byte[] data) {
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
                return type.cast(in.readObject());
            } catch (IOException | ClassNotFoundException e) {
                throw new RenterioException(e);
            }
        }
    }

    protected static final Codec<BulkBucket> BUCKET_CODEC = new Codec<>(BulkBucket.class);

    protected static final Codec<BulkStatus> STATUS_CODEC = new Codec<>(BulkStatus.class);

    private BulkCodecs() {
    }

    public static Codec<BulkBucket> getBucketCodec() {
        return BUCKET_CODEC;
    }

    public static Codec<BulkStatus> getStatusCodec() {
        return STATUS_CODEC;
    }
}
