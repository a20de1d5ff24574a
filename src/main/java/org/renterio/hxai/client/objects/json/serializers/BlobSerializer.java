package org.renterio.hxai.client.objects.json.serializers;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonStreamContext;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

import org.renterio.ecm.core.api.Blob;
import org.renterio.hxai.client.objects.json.IngestBlob;
import org.renterio.hxai.client.objects.json.IngestDocument;

/**
 * This class allows us to force Blob types to be mapped as IngestBlob types.
 */
public class BlobSerializer extends StdSerializer<Blob> {

    /**
     * Passed on to every IngestBlob this serializer writes.
     */
    boolean dryRun;

    public BlobSerializer(Class<Blob> t, boolean dryRun) {
        super(t);
        this.dryRun = dryRun;
    }

    @Override
    public void serialize(Blob value, JsonGenerator gen, SerializerProvider provider) throws IOException {
        // retrieve the current document to resolve its ID: traverse the output path backwards looking for an
        // IngestDocument
        JsonStreamContext parent = gen.getOutputContext().getParent();
        // A Blob must be written somewhere below an IngestDocument, since its id is needed; the
        // walk climbs until one is found.
        while (!(parent.getCurrentValue() instanceof IngestDocument)) {
            parent = parent.getParent();
        }
        IngestDocument idoc = (IngestDocument) parent.getCurrentValue();
        // Written through the codec, so IngestBlob gets its own serialization.
        gen.writeObject(new IngestBlob(idoc.getObjectId(), value, dryRun));
    }
}
