/*
 * Stand-in of the HxAi services (identity, Nucleus and Ingestion) for local runs and tests: a small in-memory
 * implementation of the endpoints called by the HxAi client code, served by the JDK HTTP server on localhost.
 */
package org.renterio.standin;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public class HxAiStandInServer {

    protected final ObjectMapper mapper = new ObjectMapper();
    protected final SecureRandom random = new SecureRandom();
    protected final HttpServer server;
    /** issued token -> expiry in epoch seconds */
    protected final Map<String, Long> tokens = new HashMap<>();
    protected final List<ObjectNode> nucleusUsers = new ArrayList<>();
    /** pre-signed upload id -> signature, until the upload is received */
    protected final Map<String, String> pendingUploads = new HashMap<>();
    protected final Map<String, byte[]> uploads = new LinkedHashMap<>();
    /** sourceId -> objectId -> ingested document */
    protected final Map<String, Map<String, JsonNode>> documents = new HashMap<>();
    protected final Map<String, SystemData> systems = new HashMap<>();

    /** The system integration mappings of one system. */
    protected static class SystemData {
        protected final Map<String, ObjectNode> users = new LinkedHashMap<>();
        protected final Map<String, ObjectNode> groups = new LinkedHashMap<>();
        protected final List<ObjectNode> members = new ArrayList<>();
    }

    /** A response: a status and an optional JSON body. */
    protected record Reply(int status, JsonNode body) {
        static Reply of(int status) {
            return new Reply(status, null);
        }
    }

    protected HxAiStandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static HxAiStandInServer start(int port) throws IOException {
        HxAiStandInServer standIn = new HxAiStandInServer(port);
        standIn.server.start();
        return standIn;
    }

    public String baseUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void addNucleusUser(String userId, String email) {
        nucleusUsers.add(mapper.createObjectNode().put("userId", userId).put("email", email));
    }

    public synchronized int tokensIssued() {
        return tokens.size();
    }

    public synchronized Map<String, byte[]> uploads() {
        Map<String, byte[]> copy = new LinkedHashMap<>();
        uploads.forEach((id, bytes) -> copy.put(id, bytes.clone()));
        return copy;
    }

    public synchronized Map<String, JsonNode> documents(String sourceId) {
        return copyOf(documents.getOrDefault(sourceId, Map.of()));
    }

    public synchronized Map<String, JsonNode> userMappings(String systemId) {
        return copyOf(system(systemId).users);
    }

    public synchronized Map<String, JsonNode> groupMappings(String systemId) {
        return copyOf(system(systemId).groups);
    }

    public synchronized List<JsonNode> memberMappings(String systemId) {
        return system(systemId).members.stream().<JsonNode> map(ObjectNode::deepCopy).toList();
    }

    protected SystemData system(String systemId) {
        return systems.computeIfAbsent(systemId, k -> new SystemData());
    }

    protected Map<String, JsonNode> copyOf(Map<String, ? extends JsonNode> map) {
        Map<String, JsonNode> copy = new LinkedHashMap<>();
        map.forEach((k, v) -> copy.put(k, v.deepCopy()));
        return copy;
    }

    protected synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            Reply reply;
            try {
                reply = dispatch(exchange, body);
            } catch (IllegalArgumentException | JsonProcessingException e) {
                reply = Reply.of(400);
            } catch (RuntimeException e) {
                reply = Reply.of(500);
            }
            if (reply.body() == null) {
                exchange.sendResponseHeaders(reply.status(), -1);
            } else {
                byte[] bytes = mapper.writeValueAsBytes(reply.body());
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(reply.status(), bytes.length);
                exchange.getResponseBody().write(bytes);
            }
        } finally {
            exchange.close();
        }
    }

    protected Reply dispatch(HttpExchange exchange, byte[] body) throws IOException {
        String method = exchange.getRequestMethod();
        List<String> path = Arrays.stream(exchange.getRequestURI().getRawPath().split("/"))
                                  .filter(s -> !s.isEmpty())
                                  .map(s -> URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8))
                                  .toList();
        Map<String, List<String>> query = parseParams(exchange.getRequestURI().getRawQuery());
        if (method.equals("POST") && path.equals(List.of("idp", "connect", "token"))) {
            return token(parseParams(new String(body, StandardCharsets.UTF_8)));
        }
        if (method.equals("PUT") && path.size() == 2 && path.get(0).equals("upload")) {
            return upload(path.get(1), param(query, "signature"), body);
        }
        if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
            return Reply.of(401);
        }
        if (method.equals("GET") && path.equals(List.of("api", "users"))) {
            return users(query);
        }
        if (path.size() >= 4 && path.get(0).equals("system-integrations") && path.get(1).equals("systems")) {
            return systemIntegration(method, system(path.get(2)), path.subList(3, path.size()), query, body);
        }
        if (method.equals("POST") && path.equals(List.of("v1", "presigned-urls"))) {
            return presign(query);
        }
        if (method.equals("GET") && path.size() == 4 && path.get(0).equals("v1") && path.get(1).equals("check-digest")) {
            return checkDigest(path.get(2), path.get(3), param(query, "digest"));
        }
        if (method.equals("POST") && path.equals(List.of("v2", "ingestion-events"))) {
            return ingest(mapper.readTree(body));
        }
        return Reply.of(404);
    }

    protected Map<String, List<String>> parseParams(String raw) {
        Map<String, List<String>> params = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                params.computeIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), k -> new ArrayList<>())
                      .add(kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    protected String param(Map<String, List<String>> params, String name) {
        List<String> values = params.get(name);
        return values == null ? null : values.get(0);
    }

    protected static boolean hasText(JsonNode node, String field) {
        return node.path(field).isTextual() && !node.path(field).asText().isEmpty();
    }

    protected byte[] randomBytes(int size) {
        byte[] bytes = new byte[size];
        random.nextBytes(bytes);
        return bytes;
    }

    /**
     * Any non-empty client_id and client_secret get a token here, and grant_type is never read. An
     * OAuth 2.0 token endpoint instead authenticates the client and requires grant_type. The reply
     * also holds only access_token, without the token_type field that OAuth 2.0 requires.
     */
    protected Reply token(Map<String, List<String>> form) throws IOException {
        String clientId = param(form, "client_id");
        String clientSecret = param(form, "client_secret");
        if (clientId == null || clientId.isEmpty() || clientSecret == null || clientSecret.isEmpty()) {
            return Reply.of(401);
        }
        long exp = Instant.now().getEpochSecond() + 3600;
        ObjectNode header = mapper.createObjectNode().put("alg", "HS256").put("typ", "JWT");
        ObjectNode payload = mapper.createObjectNode()
                                   .put("exp", exp)
                                   .put("scope", param(form, "scope"))
                                   .put("client_id", clientId);
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        // The third part is random bytes, not the HMAC-SHA256 signature over header and payload
        // that the HS256 header announces under JWT rules. The token can therefore only be checked
        // by looking it up in tokens.
        String jwt = b64.encodeToString(mapper.writeValueAsBytes(header)) + "."
                + b64.encodeToString(mapper.writeValueAsBytes(payload)) + "." + b64.encodeToString(randomBytes(32));
        tokens.put(jwt, exp);
        return new Reply(200, mapper.createObjectNode().put("access_token", jwt));
    }

    protected boolean authorized(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return false;
        }
        Long exp = tokens.get(authorization.substring("Bearer ".length()).trim());
        return exp != null && exp > Instant.now().getEpochSecond();
    }

    protected Reply users(Map<String, List<String>> query) {
        int limit = Math.max(1, Integer.parseInt(Objects.requireNonNullElse(param(query, "Limit"), "100")));
        String cursor = param(query, "Cursor");
        int from = cursor == null || cursor.isEmpty() ? 0 : Integer.parseInt(cursor);
        from = Math.min(Math.max(0, from), nucleusUsers.size());
        int to = Math.min(nucleusUsers.size(), from + limit);
        ObjectNode result = mapper.createObjectNode();
        result.putArray("users").addAll(nucleusUsers.subList(from, to));
        if (to < nucleusUsers.size()) {
            result.put("next", baseUrl() + "/api/users?cursor=" + to + "&Limit=" + limit);
        }
        return new Reply(200, result);
    }

    protected Reply items(Collection<? extends JsonNode> items) {
        ObjectNode result = mapper.createObjectNode();
        result.putArray("items").addAll(items);
        return new Reply(200, result);
    }

    protected Reply systemIntegration(String method, SystemData sys, List<String> rest,
            Map<String, List<String>> query, byte[] body) throws IOException {
        String segment = rest.get(0);
        if (segment.equals("members") && rest.size() == 1) {
            return members(method, sys, query, body);
        }
        boolean users = segment.equals("users");
        if (!users && !segment.equals("groups")) {
            return Reply.of(404);
        }
        Map<String, ObjectNode> store = users ? sys.users : sys.groups;
        if (rest.size() == 1 && method.equals("POST")) {
            return postEntities(users, store, mapper.readTree(body));
        } else if (rest.size() == 1 && method.equals("GET")) {
            return items(store.values());
        } else if (rest.size() == 3 && rest.get(2).equals("attributes") && method.equals("PUT")) {
            ObjectNode entity = store.get(rest.get(1));
            JsonNode attributes = mapper.readTree(body);
            if (entity == null) {
                return Reply.of(404);
            } else if (!attributes.isArray()) {
                return Reply.of(400);
            }
            entity.set("attributes", attributes);
            return Reply.of(204);
        } else if (rest.size() == 2 && method.equals("GET")) {
            ObjectNode entity = store.get(rest.get(1));
            return entity == null ? Reply.of(404) : new Reply(200, entity);
        } else if (rest.size() == 2 && method.equals("DELETE")) {
            String id = rest.get(1);
            if (store.remove(id) == null) {
                return Reply.of(404);
            }
            String memberField = users ? "memberExternalUserId" : "externalGroupId";
            sys.members.removeIf(m -> m.get(memberField).asText().equals(id));
            return Reply.of(204);
        }
        return Reply.of(404);
    }

    protected Reply postEntities(boolean users, Map<String, ObjectNode> store, JsonNode mappings) {
        if (!mappings.isArray()) {
            return Reply.of(400);
        }
        String idField = users ? "externalUserId" : "externalGroupId";
        Map<String, ObjectNode> added = new LinkedHashMap<>();
        for (JsonNode m : mappings) {
            JsonNode attributes = m.path("attributes");
            if (!hasText(m, idField) || users && !hasText(m, "userId")
                    || !(attributes.isMissingNode() || attributes.isNull() || attributes.isArray())) {
                return Reply.of(400);
            }
            String id = m.get(idField).asText();
            if (store.containsKey(id) || added.containsKey(id)) {
                return Reply.of(409);
            }
            ObjectNode entity = mapper.createObjectNode();
            if (users) {
                entity.put("userId", m.get("userId").asText());
            }
            entity.put(idField, id);
            entity.set("attributes", attributes.isArray() ? attributes.deepCopy() : mapper.createArrayNode());
            added.put(id, entity);
        }
        store.putAll(added);
        return Reply.of(204);
    }

    protected Reply members(String method, SystemData sys, Map<String, List<String>> query, byte[] body)
            throws IOException {
        switch (method) {
            case "POST" -> {
                JsonNode mappings = mapper.readTree(body);
                if (!mappings.isArray()) {
                    return Reply.of(400);
                }
                List<ObjectNode> added = new ArrayList<>();
                for (JsonNode m : mappings) {
                    if (!hasText(m, "externalGroupId") || !hasText(m, "memberExternalUserId")
                            || !sys.groups.containsKey(m.get("externalGroupId").asText())
                            || !sys.users.containsKey(m.get("memberExternalUserId").asText())) {
                        return Reply.of(400);
                    }
                    added.add(mapper.createObjectNode()
                                    .put("externalGroupId", m.get("externalGroupId").asText())
                                    .put("memberExternalUserId", m.get("memberExternalUserId").asText()));
                }
                added.stream().filter(m -> !sys.members.contains(m)).forEach(sys.members::add);
                return Reply.of(204);
            }
            case "GET" -> {
                String group = param(query, "externalGroupId");
                return items(sys.members.stream()
                                        .filter(m -> group == null || m.get("externalGroupId").asText().equals(group))
                                        .toList());
            }
            case "DELETE" -> {
                String group = param(query, "parentExternalGroupId");
                List<String> users = query.getOrDefault("memberExternalUserIds", List.of());
                if (group == null) {
                    return Reply.of(400);
                }
                sys.members.removeIf(m -> m.get("externalGroupId").asText().equals(group)
                        && users.contains(m.get("memberExternalUserId").asText()));
                return Reply.of(204);
            }
            default -> {
                return Reply.of(404);
            }
        }
    }

    protected Reply presign(Map<String, List<String>> query) {
        int count = Integer.parseInt(Objects.requireNonNullElse(param(query, "count"), "1"));
        ArrayNode result = mapper.createArrayNode();
        for (int i = 0; i < count; i++) {
            String id = UUID.randomUUID().toString();
            String signature = HexFormat.of().formatHex(randomBytes(16));
            pendingUploads.put(id, signature);
            result.addObject().put("id", id).put("url", baseUrl() + "/upload/" + id + "?signature=" + signature);
        }
        return new Reply(200, result);
    }

    protected Reply upload(String id, String signature, byte[] body) {
        if (signature == null || !signature.equals(pendingUploads.get(id))) {
            return Reply.of(403);
        }
        pendingUploads.remove(id);
        uploads.put(id, body);
        return Reply.of(200);
    }

    protected Reply checkDigest(String sourceId, String objectId, String digest) {
        JsonNode doc = documents.getOrDefault(sourceId, Map.of()).get(objectId);
        boolean exists = false;
        if (doc != null && digest != null) {
            for (JsonNode property : doc.path("properties")) {
                exists |= digest.equals(property.path("file").path("content-metadata").path("digest").asText(null));
            }
        }
        return new Reply(200, mapper.createObjectNode().put("exists", exists));
    }

    protected Reply ingest(JsonNode docs) {
        if (!docs.isArray()) {
            return Reply.of(400);
        }
        for (JsonNode doc : docs) {
            if (!hasText(doc, "objectId") || !hasText(doc, "sourceId")) {
                return Reply.of(400);
            }
            for (JsonNode property : doc.path("properties")) {
                JsonNode file = property.path("file");
                if (file.isObject() && file.hasNonNull("id") && !uploads.containsKey(file.get("id").asText())) {
                    return Reply.of(400);
                }
            }
        }
        for (JsonNode doc : docs) {
            ObjectNode copy = doc.deepCopy();
            Map<String, JsonNode> source = documents.computeIfAbsent(copy.get("sourceId").asText(),
                    k -> new LinkedHashMap<>());
            JsonNode previous = source.get(copy.get("objectId").asText());
            if (previous != null && copy.get("properties") instanceof ObjectNode properties) {
                for (Map.Entry<String, JsonNode> property : new ArrayList<>(properties.properties())) {
                    JsonNode file = property.getValue().path("file");
                    JsonNode held = previous.path("properties").path(property.getKey());
                    if (file.isObject() && !file.hasNonNull("id") && held.path("file").isObject()) {
                        properties.set(property.getKey(), held);
                    }
                }
            }
            source.put(copy.get("objectId").asText(), copy);
        }
        return Reply.of(202);
    }
}
