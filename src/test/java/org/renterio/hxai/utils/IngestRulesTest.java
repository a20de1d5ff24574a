/*
 * Unit-level checks of the ingest rule helpers: string-or-list parameter parsing, finding
 * consumers by name, parsing mapper command lines, key remapping and syntax checks in
 * SimpleIngestTransformations, flattening of nested file properties, URL composition from
 * framework properties, and the XMap descriptors of ingest mappings, including cycle detection.
 * The platform is started once so Framework properties can be set.
 */
package org.renterio.hxai.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.renterio.common.xmap.XMap;
import org.renterio.ecm.core.api.RenterioException;
import org.renterio.hxai.HxAiTestPlatform;
import org.renterio.hxai.client.objects.json.IngestProperty;
import org.renterio.hxai.client.objects.json.mappers.ArraySplatPropertyMapper;
import org.renterio.hxai.client.objects.json.post.filters.FlattenNestedFilesPostFilter;
import org.renterio.hxai.consumers.UpperCaseValue;
import org.renterio.hxai.services.IngestDescriptor;
import org.renterio.hxai.services.IngestItemDescriptor;
import org.renterio.hxai.services.IngestMappingServiceImpl;
import org.renterio.hxai.services.SimpleIngestTransformations;
import org.renterio.runtime.api.Framework;
import org.renterio.runtime.model.ComponentContext;

class IngestRulesTest {

    @BeforeAll
    static void startPlatform() {
        HxAiTestPlatform.start();
    }

    /**
     * Parses the XML string as UTF-8 into a DOM and lets XMap bind its root element to the
     * annotated class.
     */
    protected static <T> T load(Class<T> type, String xml) throws Exception {
        return XMap.load(type, DocumentBuilderFactory.newInstance()
                                                     .newDocumentBuilder()
                                                     .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
                                                     .getDocumentElement());
    }

    @Test
    void parsesStringOrListParams() {
        assertEquals(List.of(), IngestParamParser.parseStringOrListParam(null));
        // A string is split on commas and trimmed, with empty pieces dropped and inner spaces
        // kept. Null gives an empty list, lists are flattened with their strings split too, and
        // non-string values are refused.
        assertEquals(List.of("a b", "c"), IngestParamParser.parseStringOrListParam(" a b,, c ,"));
        assertEquals(List.of("a", "b", "c d"), IngestParamParser.parseStringOrListParam(List.of("a,b", List.of("c", "d"))));
        assertThrows(RenterioException.class, () -> IngestParamParser.parseStringOrListParam(42));
        assertThrows(RenterioException.class, () -> IngestParamParser.parseStringOrListParam(List.of(42)));
    }

    @Test
    void findsConsumersOrRefusesThem() {
        String mappers = IngestConsumerFinder.HXAI_INGEST_MAPPERS_PACKAGE;
        // A simple name is looked up inside the given package, while a fully qualified name is
        // used as is.
        assertInstanceOf(ArraySplatPropertyMapper.class, IngestConsumerFinder.find(mappers, "ArraySplatPropertyMapper", false));
        assertInstanceOf(UpperCaseValue.class,
                IngestConsumerFinder.find(mappers, "org.renterio.hxai.consumers.UpperCaseValue", true));
        IllegalArgumentException missing = assertThrows(IllegalArgumentException.class,
                () -> IngestConsumerFinder.find(mappers, "NoSuchMapper", false));
        // The error names the qualified class that was tried.
        assertTrue(missing.getMessage().contains(mappers + ".NoSuchMapper"));
        // ExtraPropertiesMapper wants prefix:suffix:value args
        assertThrows(IllegalArgumentException.class, () -> IngestConsumerFinder.find(mappers, "ExtraPropertiesMapper dc:x", false));
        // A command line must start with the class name, so a leading space is refused.
        assertThrows(IllegalArgumentException.class, () -> IngestConsumerFinder.parseArguments(" ArraySplatPropertyMapper"));

        // The first token is the target and the rest the mapper's command line, with outer spaces
        // trimmed. A blank line, or a target with no mapper, is refused.
        var parsed = IngestConsumerFinder.getPropertyMapperParsedTargetFromCommandLine(" dc:x Mapper a:b:c ");
        assertEquals("dc:x", parsed.target());
        assertEquals("Mapper a:b:c", parsed.commandLine());
        assertThrows(IllegalArgumentException.class, () -> IngestConsumerFinder.getPropertyMapperParsedTargetFromCommandLine(" "));
        assertThrows(IllegalArgumentException.class, () -> IngestConsumerFinder.getPropertyMapperParsedTargetFromCommandLine("dc:x"));
    }

    @Test
    void remapsItemsAndRefusesMalformedTransformations() {
        IngestProperty item = new IngestProperty("dc:subjects/1", "law");
        IngestProperty other = new IngestProperty("dc:title", "title");
        SimpleIngestTransformations items = new SimpleIngestTransformations("dc:subjects/=tags:list");
        // "dc:subjects/=tags:list" remaps the prefix of item keys, so "dc:subjects/1" becomes
        // "tags:list/1"; keys that do not match are left unchanged.
        assertEquals("tags:list/1", items.chainTransformations(item).getKey());
        assertEquals("dc:title", items.chainTransformations(other).getKey());
        // "title=meta:" gives the prefixless key "title" the prefix meta:, producing "meta:title".
        assertEquals("meta:title", new SimpleIngestTransformations("title=meta:").chainTransformations(
                new IngestProperty("title", "t")).getKey());

        // Refused forms: no "=", an empty source (with or without a function), a prefix mapped to
        // a full key, a suffix mapped to a prefix, a three-part key, and a target with an item
        // index.
        for (String malformed : List.of("dc:title", "=dc:title", "=dc:title=UpperCaseValue", "dc:=title:x",
                ":title=dc:", "a:b:c=d:e", "dc:title=tags:list/0")) {
            assertThrows(IllegalArgumentException.class, () -> new SimpleIngestTransformations(malformed), malformed);
        }
    }

    @Test
    void flattensNestedFiles() throws Exception {
        ArrayNode docs = (ArrayNode) new ObjectMapper().readTree("""
                [{"properties": {
                  "files:files": {"type": null, "value": [{"file": {"id": "1"}}, {"file": {"id": "2"}}, {"file": {"id": "3"}}]},
                  "prop1": {"value": {"prop2": {"value": {"file": {"id": "4"}}},
                                      "prop3": {"value": {"prop4": {"value": {"file": {"id": "5"}}}}}}},
                  "dc:title": {"type": "string", "value": "t"}}}]""");
        // The files array is split into "files:files/0" to "/2", each holding its file, and the
        // original value is left empty. Nested file values get keys joined by "/", such as
        // "prop1/prop3/prop4", and dc:title is unchanged.
        JsonNode props = FlattenNestedFilesPostFilter.accept(docs).get(0).get("properties");
        assertEquals("1", props.at("/files:files~10/file/id").asText());
        assertEquals("2", props.at("/files:files~11/file/id").asText());
        assertEquals("3", props.at("/files:files~12/file/id").asText());
        assertEquals(0, props.at("/files:files/value").size());
        assertEquals("4", props.at("/prop1~1prop2/file/id").asText());
        assertEquals("5", props.at("/prop1~1prop3~1prop4/file/id").asText());
        assertEquals("t", props.at("/dc:title/value").asText());
    }

    @Test
    void computesUrls() {
        Framework.getProperties().setProperty("test.rules.url", "http://localhost:1/base");
        // The base URL comes from the property; segments are appended and "{id}" is replaced by
        // s1. An absent property falls back to the default, and a non-null cached URL is returned
        // as is.
        assertEquals("http://localhost:1/base/systems/s1/users", HxAiUrlUtils.computeUrl(null, "test.rules.url",
                "http://default.example", List.of("systems", "{id}", "users"), Map.of("{id}", "s1")));
        assertEquals("http://default.example/a", HxAiUrlUtils.computeUrl(null, "test.rules.absent",
                "http://default.example", List.of("a")));
        assertEquals("http://cached", HxAiUrlUtils.computeUrl("http://cached", "test.rules.url", null, List.of("a")));
    }

    @Test
    void refusesAmbiguousDescriptorsAndMappingCycles() throws Exception {
        // args on both the ingest and its item are refused when the items are read, and an item
        // with both an args attribute and an arg child is refused too.
        IngestDescriptor both = load(IngestDescriptor.class, "<ingest id='x' args='a'><item args='b'/></ingest>");
        assertThrows(IllegalArgumentException.class, both::getItemDescriptors);
        IngestItemDescriptor item = load(IngestItemDescriptor.class, "<item args='a'><arg>b</arg></item>");
        assertThrows(IllegalArgumentException.class, item::getCommandLines);

        IngestMappingServiceImpl service = new IngestMappingServiceImpl();
        // "@name" refers to another mapping. one refers to two and two to one, so start() refuses
        // the cycle with a message naming it.
        service.registerContribution(load(IngestDescriptor.class, "<ingest id='one' args='@two'/>"), "ingestMappings");
        service.registerContribution(load(IngestDescriptor.class, "<ingest id='two' args='dc:title @one'/>"),
                "ingestMappings");
        IllegalArgumentException cycle = assertThrows(IllegalArgumentException.class,
                () -> service.start(new ComponentContext("cycle")));
        assertTrue(cycle.getMessage().contains("cycle"));
    }
}
