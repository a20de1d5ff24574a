/*
 * Checks how document properties are mapped before ingestion: per-type contributed mappings versus
 * the default, inline mappings saved in hxai:mappings, inline transformations that rename keys or
 * apply a function, and property mappers, contributed or given inline. Each test builds its own
 * folder, runs the ingest bulk command through HxAiTestPlatform.ingest, and reads what SERVER
 * holds for the document. File properties are checked by looking up their blob id in
 * SERVER.uploads().
 */
package org.renterio.hxai.bulk;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.renterio.hxai.HxAiTestPlatform.SERVER;
import static org.renterio.hxai.HxAiTestPlatform.create;
import static org.renterio.hxai.HxAiTestPlatform.ingest;
import static org.renterio.hxai.HxAiTestPlatform.ingested;
import static org.renterio.hxai.HxAiTestPlatform.reload;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.renterio.hxai.HxAiTestPlatform;
import org.renterio.ecm.core.api.Blobs;
import org.renterio.ecm.core.api.DocumentModel;

class IngestMappingTest {

    @BeforeAll
    static void startPlatform() {
        HxAiTestPlatform.start();
    }

    /**
     * Builds files:files items, each a map with a "file" blob whose content and file name come
     * from the string ("one" gives one.txt containing "one"). ArrayList is returned because the
     * property value must be Serializable.
     */
    protected static ArrayList<Map<String, Serializable>> files(String... contents) {
        ArrayList<Map<String, Serializable>> files = new ArrayList<>();
        for (String content : contents) {
            files.add(Map.of("file", Blobs.createBlob(content, "text/plain", content + ".txt")));
        }
        return files;
    }

    @Test
    void mapsPerTypeOrDefault() {
        create("/", "mapping", "Folder", Map.of());
        DocumentModel folder = create("/mapping", "folder", "Folder",
                Map.of("dc:title", "Folder title", "dc:description", "folder description"));
        DocumentModel doc = create("/mapping/folder", "doc", "File", Map.of("dc:description", "doc description"));
        // With no parameters, the mapping comes only from the contributions for each document
        // type.
        ingest("/mapping", Map.of());

        // Folder: "@titled !dc:description", its title remapped by the Folder transformations
        JsonNode folderProps = ingested(folder);
        // The folder's title ends up under folder:name, as renamed by the transformations
        // contributed for Folder.
        assertEquals("Folder title", folderProps.at("/folder:name/value").asText());
        assertFalse(folderProps.has("dc:description"));
        assertFalse(folderProps.has("dc:created"));
        // File falls back to default: the dublincore schema expanded, and file:content
        JsonNode docProps = ingested(doc);
        assertEquals("doc description", docProps.at("/dc:description/value").asText());
        // The default mapping expands the whole dublincore schema, and each property records its
        // type label, here "datetime" for dc:created.
        assertEquals("datetime", docProps.at("/dc:created/type").asText());
    }

    @Test
    void persistsInlineMappingsAndReusesThemUntilReplaced() {
        create("/", "persist", "Folder", Map.of());
        DocumentModel doc = create("/persist", "doc", "File", Map.of("files:files", files("attached")));
        // inlineMappings adds files:files to the mapping of this run and saves it on the document
        // in hxai:mappings, as the assertion below checks.
        ingest("/persist", Map.of("inlineMappings", "files:files"));
        // "files:files/0" is a single field name containing a slash, so it is read with get; at()
        // would treat the slash as a path separator.
        JsonNode attached = ingested(doc).get("files:files/0");
        assertEquals("attached", new String(SERVER.uploads().get(attached.at("/file/id").asText())));
        assertArrayEquals(new String[] { "files:files" }, (String[]) reload(doc).getPropertyValue("hxai:mappings"));

        // No parameters are given, yet the saved hxai:mappings still applies, so the files item is
        // ingested again.
        ingest("/persist", Map.of());
        assertTrue(ingested(doc).has("files:files/0"));

        // replaceMapping with no inline mappings replaces the saved list with an empty one, so the
        // files item is no longer sent.
        ingest("/persist", Map.of("replaceMapping", true));
        assertFalse(ingested(doc).has("files:files/0"));
        assertEquals(0, ((String[]) reload(doc).getPropertyValue("hxai:mappings")).length);
    }

    @Test
    void transformsInline() {
        create("/", "transform", "Folder", Map.of());
        DocumentModel doc = create("/transform", "doc", "File", Map.of("dc:title", "Report", "dc:description",
                "summary", "file:content", Blobs.createBlob("body", "text/plain", "body.txt")));
        ingest("/transform", Map.of("inlineTransformations",
                (Serializable) List.of("dc:description=summary:text", "file:=content:", ":title=:heading=UpperCaseValue")));
        JsonNode props = ingested(doc);
        assertEquals("summary", props.at("/summary:text/value").asText());
        assertFalse(props.has("dc:description"));
        assertEquals("body", new String(SERVER.uploads().get(props.at("/content:content/file/id").asText())));
        assertEquals("REPORT", props.at("/dc:heading/value").asText());
    }

    @Test
    void mapsPropertiesWithContributedAndInlineMappers() {
        create("/", "mappers", "Folder", Map.of());
        DocumentModel doc = create("/mappers", "doc", "File",
                Map.of("dc:subjects", new String[] { "art", "law" }, "files:files", files("one", "two")));
        // An inlinePropertyMappers entry is "target Mapper args". ExtraPropertiesMapper takes
        // "prefix:suffix:value" args: DOCTYPE and BASENAME resolve to the document's type File and
        // name doc, and 1.0 is kept literally.
        ingest("/mappers", Map.of("inlineMappings", "files:files ext:type", "inlinePropertyMappers",
                (Serializable) List.of("files:files FilesPropertyMapper",
                        "ext:type ExtraPropertiesMapper ext:type:DOCTYPE ext:source:BASENAME ext:version:1.0")));
        JsonNode props = ingested(doc);
        // contributed: ArraySplatPropertyMapper on dc:subjects
        assertEquals("art", props.at("/dc:subjects~10/value").asText());
        assertEquals("law", props.at("/dc:subjects~11/value").asText());
        assertFalse(props.has("dc:subjects"));
        // FilesPropertyMapper splits files:files the same way, so the second attachment sits under
        // files:files/1 with the uploaded content "two".
        assertEquals("two", new String(SERVER.uploads().get(props.at("/files:files~11/file/id").asText())));
        assertEquals("File", props.at("/ext:type/value").asText());
        assertEquals("doc", props.at("/ext:source/value").asText());
        assertEquals("1.0", props.at("/ext:version/value").asText());
    }
}
