package org.renterio.hxai.client.objects.json.post.filters;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.renterio.hxai.client.types.IngestPropertyType;

/**
 * PostFilter that removes the requirement for properties to respect the following shape:
 * <pre>
 *     "prop1": {
 *         "value": {
 *             "prop2": {
 *                 "value": {
 *                     "file": ...
 *                 }
 *             },
 *             "prop3": {
 *                 "value": {
 *                     "prop4": {
 *                         "value": {
 *                             "file": ...
 *                         }
 *                     }
 *                 }
 *             }
 *         }
 *     }
 * </pre>
 *
 * And transforms nested files into:
 * <pre>
 *     "prop1/prop2": {
 *         "value": {
 *             "file": ...
 *         }
 *     },
 *     "prop1/prop3/prop4": {
 *         "value": {
 *             "file": ...
 *         }
 *     },
 * </pre>
 */
public class FlattenNestedFilesPostFilter {

    private FlattenNestedFilesPostFilter() {
    }

    /**
     * @param ingestDocs an ArrayNode of IngestDocuments (as JSON)
     * @return the ArrayNode with nested files extracted
     */
    public static ArrayNode accept(ArrayNode ingestDocs) {
        // Each document is processed on its own, and flattened paths are collected per document.
        Iterator<JsonNode> iroot = ingestDocs.elements();
        while (iroot.hasNext()) {
            // Files are collected first and moved after the walk, because changing props while its
            // fields are being iterated would break the iteration.
            HashMap<String, ParentAndChildTuple> filesToFlatten = new HashMap<>();
            // Each element must hold an object under "properties"; anything else fails the cast or
            // the call.
            ObjectNode props = (ObjectNode) iroot.next().get("properties");
            Iterator<Map.Entry<String, JsonNode>> iprops = props.fields();
            while (iprops.hasNext()) {
                Map.Entry<String, JsonNode> prop = iprops.next();
                // Only top-level properties holding a "value" are walked; a top-level "file"
                // property is left as it is.
                if (prop.getValue().has(IngestPropertyType.VALUE.name().toLowerCase())) {
                    // The empty path makes the top-level key the first path segment.
                    findNestedFiles("", filesToFlatten, props, prop);
                }
            }
            // extract nested files
            for (Map.Entry<String, ParentAndChildTuple> e : filesToFlatten.entrySet()) {
                // The detached file node is re-added at top level under its flattened path; set
                // replaces any existing property with that name.
                props.set(e.getKey(), e.getValue().removeChild());
            }
        }
        return ingestDocs;
    }

    /**
     * Collects nested files to be turned into flattened properties.
     *
     * @param currentPath     the slash-separated path to the current node
     * @param filesToFlatten  the map of files to extract, keyed by their flattened path
     * @param parent          parent node of the current entry
     * @param entry           current node to visit
     */
    protected static void findNestedFiles(String currentPath,
                                          Map<String, ParentAndChildTuple> filesToFlatten,
                                          JsonNode parent,
                                          Map.Entry<String, JsonNode> entry) {
        // check that value is a file or a structured construct
        String key = entry.getKey();
        JsonNode value = entry.getValue();
        // For example, "" with "prop1" gives "prop1", and "prop1" with "value" gives
        // "prop1/value".
        currentPath = StringUtils.isBlank(currentPath) ?
                key
                :
                currentPath + "/" + key;

        // if we encounter nested files, we flatten them
        if (value instanceof ObjectNode objectNode) {
            // A node counts as a file only if "file" is its single key and holds an object; any
            // extra key makes it get walked into instead.
            if (objectNode.size() == 1
                    && objectNode.has(IngestPropertyType.FILE.name().toLowerCase())
                    && objectNode.get(IngestPropertyType.FILE.name().toLowerCase()) instanceof ObjectNode) {
                // Whole "value" segments are dropped, so "prop1/value/prop3/value/prop4" becomes
                // "prop1/prop3/prop4"; the lookahead keeps segments like "values".
                filesToFlatten.put(currentPath.replaceAll("/" + IngestPropertyType.VALUE.name().toLowerCase() + "(?=/|$)", ""),
                        new ParentAndChildTuple(parent, entry));
            } else {
                Iterator<Map.Entry<String, JsonNode>> i = objectNode.fields();
                while (i.hasNext()) {
                    findNestedFiles(currentPath, filesToFlatten, objectNode, i.next());
                }
            }

        } else if (value instanceof ArrayNode arrayNode) {
            // Array indexes become path segments, so the second item of "prop1/value/items" gives
            // "prop1/items/1".
            int count = 0;
            Iterator<JsonNode> i = arrayNode.elements();
            while (i.hasNext()) {
                findNestedFiles(currentPath, filesToFlatten, arrayNode,
                        Map.entry("" + count++, i.next()));
            }
        }
    }

    /**
     * Data object for a parent JSON node and one of its child nodes.
     */
    protected static class ParentAndChildTuple {

        protected JsonNode parent;

        protected Map.Entry<String, JsonNode> child;

        public ParentAndChildTuple(JsonNode parent, Map.Entry<String, JsonNode> child) {
            this.parent = parent;
            this.child = child;
        }

        /**
         * Removes the child node from its parent and returns it.
         * @return the removed child node
         */
        public JsonNode removeChild() {
            // Object parents are detached by key.
            if (parent instanceof ObjectNode parentObject) {
                parentObject.remove(child.getKey());
            } else {
                // the indexes of the remaining items shift as items are removed: remove this very node
                ArrayNode parentArray = (ArrayNode) parent;
                // The node is found by identity because earlier removals from the same array shift
                // indexes; after removing index 0, index 1 becomes index 0.
                for (int i = 0; i < parentArray.size(); i++) {
                    if (parentArray.get(i) == child.getValue()) {
                        parentArray.remove(i);
                        break;
                    }
                }
            }
            // The returned node is re-added by the caller under its flattened key.
            return child.getValue();
        }
    }

}
