/*
 * Serializes an IngestDocumentSet as one JSON array. Each IngestDocument is turned into a tree on
 * a shared executor, and the trees are then written in the set's iteration order. The conversions
 * run in parallel, but results are collected in submission order, so the output order matches the
 * input order.
 */
package org.renterio.hxai.client.objects.json.serializers;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.renterio.ecm.core.api.RenterioException;
import org.renterio.hxai.client.HxAiExecutorFactory;
import org.renterio.hxai.client.objects.json.IngestDocument;
import org.renterio.hxai.client.objects.json.IngestDocumentSet;

/**
 * JSON serializer for IngestDocumentSet. This class takes advantage of Java multithreading to map IngestDocuments.
 *
 */
public class IngestDocumentSetSerializer extends StdSerializer<IngestDocumentSet> {

    public IngestDocumentSetSerializer(Class<IngestDocumentSet> t) {
        super(t);
    }

    @Override
    public void serialize(IngestDocumentSet idocs, JsonGenerator gen, SerializerProvider provider) throws IOException {
        // The codec is cast to ObjectMapper because valueToTree and createArrayNode are needed; a
        // generator with another codec type fails here with ClassCastException.
        ObjectMapper mapper = (ObjectMapper) gen.getCodec();

        // convert IngestDocument objects into json in multithread mode
        List<Future<JsonNode>> futures = new ArrayList<>();
        for (IngestDocument d : idocs) {
            futures.add(HxAiExecutorFactory.getExecutor().submit(() -> mapper.valueToTree(d)));
        }

        // retrieve results and place them in the array
        ArrayNode array = mapper.createArrayNode();
        for (Future<JsonNode> j : futures) {
            try {
                // Futures are awaited one at a time, so a failure in any document aborts the whole
                // array, wrapped in RenterioException.
                array.add(j.get());
            } catch (InterruptedException | ExecutionException e) {
                throw new RenterioException(e);
            }
        }
        gen.writeObject(array);
    }

}
