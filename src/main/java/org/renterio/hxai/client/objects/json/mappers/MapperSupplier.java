/*
 * Hands out Jackson ObjectMappers from a static map keyed by MapperType. getMapper builds a
 * serialization mapper, with custom serializers for blobs, calendars and ingest types, once per
 * dry-run flag and caches it. getNucleusMapper builds a mapper that reads lists as "uuid:email"
 * strings. defaultMapper caches a plain mapper. Every method is static.
 */
package org.renterio.hxai.client.objects.json.mappers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.renterio.ecm.core.api.Blob;
import org.renterio.hxai.client.objects.json.IngestDocumentSet;
import org.renterio.hxai.client.objects.json.IngestProperty;
import org.renterio.hxai.client.objects.json.deserializers.NucleusUserDeserializer;
import org.renterio.hxai.client.objects.json.serializers.BlobSerializer;
import org.renterio.hxai.client.objects.json.serializers.DateTime8601Serializer;
import org.renterio.hxai.client.objects.json.serializers.IngestDocumentSetSerializer;
import org.renterio.hxai.client.objects.json.serializers.IngestEventTypeSerializer;
import org.renterio.hxai.client.objects.json.serializers.IngestPropertySerializer;
import org.renterio.hxai.client.types.IngestEventType;

public class MapperSupplier {
    protected enum MapperType {
        DRY_RUN,
        NO_DRY_RUN,
        NUCLEUS,
        DEFAULT
    }
    /**
     * The private constructor leaves the class usable only through its static methods.
     */
    private MapperSupplier() {
    }

    protected static Map<MapperType, ObjectMapper> mappers = new HashMap<>();

    public static ObjectMapper getMapper() {
        // Equivalent to requesting the non-dry-run mapper.
        return getMapper(false);
    }

    public static ObjectMapper getMapper(boolean dryRun) {
        // dryRun is passed only to BlobSerializer, so the two cached serialization mappers differ
        // only in how blobs are written.
        MapperType key = dryRun ? MapperType.DRY_RUN : MapperType.NO_DRY_RUN;
        ObjectMapper mapper = mappers.get(key);
        if (mapper == null) {
            mapper = new ObjectMapper();

            final SimpleModule module = new SimpleModule();
            module.addSerializer(new BlobSerializer(Blob.class, dryRun));
            module.addSerializer(new DateTime8601Serializer(Calendar.class));
            module.addSerializer(new IngestPropertySerializer(IngestProperty.class));
            module.addSerializer(new IngestEventTypeSerializer(IngestEventType.class));
            module.addSerializer(new IngestDocumentSetSerializer(IngestDocumentSet.class));
            mapper.registerModule(module);

            // Caching here makes later calls with the same flag return this same configured
            // instance.
            mappers.put(key, mapper);
        }
        return mapper;
    }

    public static ObjectMapper getNucleusMapper() {
        ObjectMapper mapper = mappers.get(MapperType.NUCLEUS);
        if (mapper == null) {
            mapper = new ObjectMapper();
            final SimpleModule module = new SimpleModule();
            // Registering for List.class sends list deserialization through
            // NucleusUserDeserializer, which expects an array of objects with "uuid" and "email".
            module.addDeserializer(List.class, new NucleusUserDeserializer());
            mapper.registerModule(module);
        }
        return mapper;
    }

    public static ObjectMapper defaultMapper() {
        ObjectMapper mapper = mappers.get(MapperType.DEFAULT);
        if (mapper == null) {
            // This mapper has no custom module, so it uses Jackson's standard serialization for
            // every type.
            mapper = new ObjectMapper();
            mappers.put(MapperType.DEFAULT, mapper);
        }
        return mapper;
    }
}
