/*
 * Static HTTP client for the HxAi identity service and the Nucleus system-integration API.
 * getToken exchanges client credentials for a JWT through a form POST, and that token string is
 * then sent as a Bearer header on every other call. Users are paged from the IAM users endpoint
 * with a cursor, while user, group and membership mappings are created, read, tagged and deleted
 * under a per-system URL that getUrlForNucleusEntityType picks by mapping class. Endpoint URLs
 * live in static fields that each getter passes back into HxAiUrlUtils.computeUrl along with a
 * config key, a default base and path segments. The read methods treat any non-200 answer as
 * absent or empty, and the write methods throw RenterioException.
 */
package org.renterio.hxai.client;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Consts;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.renterio.ecm.core.api.RenterioException;
import org.renterio.hxai.bulk.scrolls.NucleusUsersScrollingResult;
import org.renterio.hxai.client.objects.json.NucleusExternalEntity;
import org.renterio.hxai.client.objects.json.NucleusGroupMapping;
import org.renterio.hxai.client.objects.json.NucleusMapping;
import org.renterio.hxai.client.objects.json.NucleusMemberMapping;
import org.renterio.hxai.client.objects.json.NucleusUser;
import org.renterio.hxai.client.objects.json.NucleusUserMapping;
import org.renterio.hxai.client.objects.json.mappers.MapperSupplier;
import org.renterio.hxai.client.types.NucleusEntityType;
import org.renterio.hxai.utils.HxAiUrlUtils;

/**
 * Authenticating to HxAi and collecting various Nucleus user group mappings.<br>
 * The mappings are necessary for Nucleus to make user and group entities searchable.
 */
public final class AuthClient {

    private static final Logger log = LogManager.getLogger(AuthClient.class);

    /**
     * Path segments rather than a joined string; they go to computeUrl together with the auth base
     * config key and its default.
     */
    private static final List<String> HXAI_CONNECT_TOKEN_ENDPOINT = List.of("idp", "connect", "token");

    private static final String HXAI_NUCLEUS_CONFIG_URL_NUCLEUS_AUTH_BASE = "hxai.nucleus.auth.base.url";

    private static final String HXAI_NUCLEUS_CONFIG_URL_NUCLEUS_AUTH_BASE_DEFAULT = "https://auth.identity.example";

    private static final String HXAI_NUCLEUS_CONFIG_URL_SYSTEM_INTEGRATION_BASE = "hxai.nucleus.system.integration.base.url";

    private static final String HXAI_NUCLEUS_CONFIG_URL_SYSTEM_INTEGRATION_BASE_DEFAULT = "https://api.integration.example";

    private static final List<String> HXAI_NUCLEUS_ENDPOINT_IAM_GET_USERS = List.of("api", "users");

    /**
     * JSON keys of the users response: "next" holds the URI of the following page and "users"
     * holds the array of user objects.
     */
    private static final String HXAI_NUCLEUS_KEY_CURSOR = "next";

    private static final String HXAI_NUCLEUS_KEY_USERS = "users";

    /**
     * Token that the three mapping URL getters replace with the caller's systemId, through the map
     * they pass to computeUrl.
     */
    private static final String HXAI_NUCLEUS_PATH_PARAM_SYSTEM_ID = "{systemId}";

    /**
     * Query parameter names sent on the users request; Limit is always added and Cursor only for
     * pages after the first.
     */
    private static final String HXAI_NUCLEUS_USERS_PARAM_CURSOR = "Cursor";

    private static final String HXAI_NUCLEUS_USERS_PARAM_LIMIT = "Limit";

    // placeholders {} to replace with values specific to the current system
    private static final String HXAI_NUCLEUS_SYSTEM_INTEGRATION_ENDPOINT_BASE = "system-integrations/systems/"
            + HXAI_NUCLEUS_PATH_PARAM_SYSTEM_ID + "/";

    /**
     * Splitting on "/" turns the base plus entity type into segments such as system-integrations,
     * systems, {systemId} and the type's string form; the trailing "/" of the base leaves no empty
     * segment.
     */
    private static final List<String> HXAI_NUCLEUS_SYSTEM_INTEGRATION_ENDPOINT_POST_GROUPS = List.of((HXAI_NUCLEUS_SYSTEM_INTEGRATION_ENDPOINT_BASE
            + NucleusEntityType.GROUP).split("/"));

    private static final List<String> HXAI_NUCLEUS_SYSTEM_INTEGRATION_ENDPOINT_POST_MEMBERS = List.of((HXAI_NUCLEUS_SYSTEM_INTEGRATION_ENDPOINT_BASE
            + NucleusEntityType.MEMBER).split("/"));

    private static final List<String> HXAI_NUCLEUS_SYSTEM_INTEGRATION_ENDPOINT_POST_USERS = List.of((HXAI_NUCLEUS_SYSTEM_INTEGRATION_ENDPOINT_BASE
            + NucleusEntityType.USER).split("/"));

    /**
     * Scope strings for getToken; the last two each hold two space-separated scopes that are sent
     * together as one form value.
     */
    public static final String HXAI_SCOPE_INGEST = "hxp";

    public static final String HXAI_SCOPE_NUCLEUS_USER_GROUP_MAPPINGS = "system-integrations-config environment_authorization";

    public static final String HXAI_SCOPE_NUCLEUS_USERS = "iam.user-data.account environment_authorization";

    /**
     * keep constant at runtime
     */
    private static String connectTokenUrl;

    /**
     * keep constant at runtime
     */
    private static String getNucleusUsersUrl;

    /**
     * keep constant at runtime
     */
    private static String postNucleusGroupMappingsUrl;

    /**
     * keep constant at runtime
     */
    private static String postNucleusUserMappingsUrl;

    /**
     * keep constant at runtime
     */
    private static String postNucleusMemberMappingsUrl;

    /**
     * Only static members are used, so no instance is ever built.
     */
    private AuthClient() {
    }

    /**
     * @param scope space separated string, ex: "iam.user-data.account environment_authorization"
     * @throws RenterioException if failed to get token
     */
    public static JwtTokenSupplier getToken(String clientId, String clientSecret, String grantType, String scope)
            throws IOException {
        // The body is form-encoded in UTF-8 from the four fields built by toFormParams, which is
        // why the content type below is set to match.
        UrlEncodedFormEntity requestEntity = new UrlEncodedFormEntity(
                toFormParams(clientId, clientSecret, grantType, scope), Consts.UTF_8);
        HttpPost request = new HttpPost(getConnectTokenUrl());
        request.setHeader(HttpHeaders.CONTENT_TYPE, "application/x-www-form-urlencoded");
        request.setHeader(HttpHeaders.ACCEPT, ContentType.APPLICATION_JSON.toString());
        request.setEntity(requestEntity);

        // The response is closed by try-with-resources; a non-200 status throws before the body is
        // read, and IO errors propagate as IOException.
        try (CloseableHttpResponse response = HxAiHttpClientFactory.getClient().execute(request)) {
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                throw new RenterioException("Error occurred while trying to authenticate to HxAi, grant type: " + grantType
                        + " scope: " + scope);
            }
            String responseBody = EntityUtils.toString(response.getEntity(), "UTF-8");

            // The whole JSON body is handed to JwtTokenSupplier, which parses it.
            return JwtTokenSupplier.newJwtTokenSupplier(responseBody);
        }
    }

    private static String getConnectTokenUrl() {
        // The current field value is passed in and the result is stored back, so each call's
        // result becomes the input of the next one.
        connectTokenUrl = HxAiUrlUtils.computeUrl(connectTokenUrl, HXAI_NUCLEUS_CONFIG_URL_NUCLEUS_AUTH_BASE,
                HXAI_NUCLEUS_CONFIG_URL_NUCLEUS_AUTH_BASE_DEFAULT, HXAI_CONNECT_TOKEN_ENDPOINT);
        return connectTokenUrl;
    }

    private static List<NameValuePair> toFormParams(String clientId, String clientSecret, String grantType,
            String scope) {
        List<NameValuePair> formParams = new ArrayList<>();

        formParams.add(new BasicNameValuePair("client_id", clientId));
        formParams.add(new BasicNameValuePair("client_secret", clientSecret));
        formParams.add(new BasicNameValuePair("grant_type", grantType));
        formParams.add(new BasicNameValuePair("scope", scope));

        return formParams;
    }

    /**
     * Gets the requested number of users from nucleus and returns the information as a list of <code>slugs</code>. A
     * slug is the UUID and email of a user, separated by a ":". </br>
     * The UUID is used by nucleus as the user identifier and the email used by the implementations renterio directory to
     * map renterio and HxAi users for login and document ownership.
     *
     * @param token The JWT token needed for user the querying nucleus.
     * @param cursor an optimized index used by nucleus to page through users
     * @throws RenterioException when non 200 status code is returned from nucleus
     * @see #mapNucleusUsersByEmail(List) To get a map from this list keyed on emails instead of the slugs
     */
    public static NucleusUsersScrollingResult getNucleusUsersSlugged(String token, String cursor, int limit)
            throws IOException, URISyntaxException {
        // Limit is always sent; Cursor is added only when non-empty, so a null or empty cursor
        // requests the first page.
        URIBuilder uri = new URIBuilder(getGetNucleusUsersUrl()).addParameter(
                HXAI_NUCLEUS_USERS_PARAM_LIMIT, Integer.toString(limit));
        if (StringUtils.isNotEmpty(cursor)) {
            uri.addParameter(HXAI_NUCLEUS_USERS_PARAM_CURSOR, cursor);
        }
        HttpGet request = new HttpGet(uri.build());
        request.setHeader(HttpHeaders.ACCEPT, ContentType.APPLICATION_JSON.toString());
        request.addHeader(HttpHeaders.AUTHORIZATION, "Bearer " + token);

        try (CloseableHttpResponse response = HxAiHttpClientFactory.getClient().execute(request)) {
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != HttpStatus.SC_OK) {
                throw new RenterioException("Could not retrieve Nucleus users. HTTP status code: " + statusCode);
            }
            ObjectMapper mapper = MapperSupplier.getNucleusMapper();
            JsonNode jsonResponse = mapper.readTree(EntityUtils.toString(response.getEntity(), "UTF-8"));
            // A missing "next" key yields an empty cursor, which callers can take as the last
            // page.
            String nextCursor = extractCursor(jsonResponse.get(HXAI_NUCLEUS_KEY_CURSOR));
            JsonNode jsonUsersArray = jsonResponse.get(HXAI_NUCLEUS_KEY_USERS);
            // transforms a list of json nodes to a list of strings
            List<String> ret = new ArrayList<>();
            // Each element of the users array is read through its userId and email fields.
            Iterator<JsonNode> it = jsonUsersArray.elements();
            while (it.hasNext()) {
                JsonNode node = it.next();
                String uuid = node.get("userId").asText();
                String email = node.get("email").asText();
                // the UUID is used by Nucleus as the user ID
                // the email is need for the reference to renterio registered users for permissions on documents
                ret.add(uuid + ":" + email);
            }
            return new NucleusUsersScrollingResult(nextCursor, ret);
        }
    }

    private static String extractCursor(JsonNode nextCursorNode) {
        String nextCursor = nextCursorNode == null ? "" : nextCursorNode.asText();
        // parse the cursor id out from the next page uri supplied by Nucleus
        if (StringUtils.isNotEmpty(nextCursor)) {
            nextCursor = nextCursor.split("cursor=")[1];
            nextCursor = nextCursor.substring(0, nextCursor.indexOf("&"));
        }
        return nextCursor;
    }

    public static Map<String, NucleusUser> mapNucleusUsersByEmail(List<String> sluggedUsers) {
        // Collectors.toMap throws IllegalStateException when two slugs give the same email, so the
        // input must have unique emails.
        return sluggedUsers.stream().map(NucleusUser::new).collect(Collectors.toMap(NucleusUser::email, u -> u));
    }

    private static String getGetNucleusUsersUrl() {
        getNucleusUsersUrl = HxAiUrlUtils.computeUrl(getNucleusUsersUrl, HXAI_NUCLEUS_CONFIG_URL_NUCLEUS_AUTH_BASE,
                HXAI_NUCLEUS_CONFIG_URL_NUCLEUS_AUTH_BASE_DEFAULT, HXAI_NUCLEUS_ENDPOINT_IAM_GET_USERS);
        return getNucleusUsersUrl;
    }

    /**
     * The systemId is substituted for {systemId}, and the result is stored back into the static
     * field, as the other URL getters also do.
     */
    private static String getPostNucleusGroupMappingsUrl(String systemId) {
        postNucleusGroupMappingsUrl = HxAiUrlUtils.computeUrl(postNucleusGroupMappingsUrl,
                HXAI_NUCLEUS_CONFIG_URL_SYSTEM_INTEGRATION_BASE,
                HXAI_NUCLEUS_CONFIG_URL_SYSTEM_INTEGRATION_BASE_DEFAULT,
                HXAI_NUCLEUS_SYSTEM_INTEGRATION_ENDPOINT_POST_GROUPS,
                Map.of(HXAI_NUCLEUS_PATH_PARAM_SYSTEM_ID, systemId));
        return postNucleusGroupMappingsUrl;
    }

    private static String getPostNucleusUserMappingsUrl(String systemId) {
        postNucleusUserMappingsUrl = HxAiUrlUtils.computeUrl(postNucleusUserMappingsUrl,
                HXAI_NUCLEUS_CONFIG_URL_SYSTEM_INTEGRATION_BASE,
                HXAI_NUCLEUS_CONFIG_URL_SYSTEM_INTEGRATION_BASE_DEFAULT,
                HXAI_NUCLEUS_SYSTEM_INTEGRATION_ENDPOINT_POST_USERS,
                Map.of(HXAI_NUCLEUS_PATH_PARAM_SYSTEM_ID, systemId));
        return postNucleusUserMappingsUrl;
    }

    private static String getPostNucleusMemberMappingsUrl(String systemId) {
        postNucleusMemberMappingsUrl = HxAiUrlUtils.computeUrl(postNucleusMemberMappingsUrl,
                HXAI_NUCLEUS_CONFIG_URL_SYSTEM_INTEGRATION_BASE,
                HXAI_NUCLEUS_CONFIG_URL_SYSTEM_INTEGRATION_BASE_DEFAULT,
                HXAI_NUCLEUS_SYSTEM_INTEGRATION_ENDPOINT_POST_MEMBERS, Map.of(HXAI_NUCLEUS_PATH_PARAM_SYSTEM_ID,
                        systemId));
        return postNucleusMemberMappingsUrl;
    }

    /**
     * Authorized (with token) REST call to Nucleus's system integration APIs to publish the given user or group
     * mappings.
     *
     * @param clazz Class of each element of the <code>mappings</code>
     * @param mappings A collection (user or group) mappings to publish
     * @throws RenterioException on each http error
     */
    public static <T extends NucleusMapping> void postNucleusMappings(Class<T> clazz,
            Collection<? extends NucleusMapping> mappings, String token, String systemId) {
        // The URL is resolved first, so an unsupported class throws RenterioException before any
        // filtering or HTTP call.
        HttpPost request = new HttpPost(getUrlForNucleusEntityType(clazz, systemId));
        request.setHeader(HttpHeaders.CONTENT_TYPE, "application/json");
        request.setHeader(HttpHeaders.AUTHORIZATION, "Bearer " + token);

        try {
            // For user and group mappings this makes one GET per element, so the cost grows with
            // the size of the collection.
            Set<NucleusMapping> filteredMappings = filterOutExistingMappings(clazz, mappings, token, systemId);
            // When every mapping already exists, or none were given, the method returns without
            // sending a POST.
            if (CollectionUtils.isEmpty(filteredMappings)) {
                log.trace("no mappings of type: " + clazz.getSimpleName() + " to send");
                return;
            }
            // A new default ObjectMapper serializes the set, not the Nucleus mapper from
            // MapperSupplier.
            String payload = new ObjectMapper().writeValueAsString(filteredMappings);
            log.trace("posting Nucleus mappings: " + payload);
            request.setEntity(new StringEntity(payload, Consts.UTF_8));
        } catch (JsonProcessingException e) {
            throw new RenterioException(e);
        }
        try (CloseableHttpResponse response = HxAiHttpClientFactory.getClient().execute(request)) {
            int statusCode = response.getStatusLine().getStatusCode();
            // Only 204 counts as success; on any other status the response body is included in the
            // exception text.
            if (statusCode != HttpStatus.SC_NO_CONTENT) {
                throw new RenterioException("Could not post Nucleus mappings. HTTP status code: " + statusCode
                        + " content: " + EntityUtils.toString(response.getEntity()));
            }
        } catch (IOException e) {
            throw new RenterioException(e);
        }

    }

    /**
     * For classes that implement NucleusExternalEntity, keeps only the mappings whose externalId
     * does not already resolve through getNucleusExternalEntity; other classes are returned as
     * they are.
     */
    private static <T extends NucleusMapping> Set<NucleusMapping> filterOutExistingMappings(Class<T> clazz,
            Collection<? extends NucleusMapping> mappings, String token, String systemId) {
        if (NucleusExternalEntity.class.isAssignableFrom(clazz)) {
            @SuppressWarnings("unchecked")
            Class<? extends NucleusExternalEntity> narrowClazz = (Class<? extends NucleusExternalEntity>) clazz;
            Set<NucleusMapping> res = new HashSet<>();
            for (NucleusMapping m : mappings) {
                NucleusExternalEntity entity = (NucleusExternalEntity) m;
                // A null result means any non-200 answer, so the mapping is kept and posted again.
                NucleusExternalEntity existingMapping = getNucleusExternalEntity(narrowClazz, entity.externalId(),
                        token, systemId);
                if (existingMapping == null) {
                    res.add(entity);
                } else {
                    log.trace("Nucleus entity: " + entity.externalId() + " of type: " + clazz.getSimpleName()
                            + " already exists and will be skipped.");
                }
            }
            return res;
        } else {
            // Membership mappings skip the lookup, and the given collection is cast to a Set.
            return (Set<NucleusMapping>) mappings;
        }
    }

    /**
     * Find the corresponding URL for the given class of Nucleus entity
     */
    private static String getUrlForNucleusEntityType(Class<? extends NucleusMapping> clazz, String systemId) {
        // Matching uses exact class identity, so a subclass of one of these three mapping classes
        // falls through to the exception.
        if (clazz == NucleusGroupMapping.class) {
            return getPostNucleusGroupMappingsUrl(systemId);
        } else if (clazz == NucleusUserMapping.class) {
            return getPostNucleusUserMappingsUrl(systemId);
        } else if (clazz == NucleusMemberMapping.class) {
            return getPostNucleusMemberMappingsUrl(systemId);
        } else {
            throw new RenterioException("Not a Nucleus entity type: " + clazz.getSimpleName());
        }
    }

    /**
     * Tag a Nucleus entity. A tag can be anything but in the case of the NSL connector, the tag contains the command ID
     * of the job which created the given entity.
     */
    public static void tagNucleusMapping(Class<? extends NucleusExternalEntity> clazz, String entityId, String tag,
            String token, String systemId) {
        // PUT to <entity url>/<entityId>/attributes replaces the entity's attributes.
        HttpPut request = new HttpPut(getUrlForNucleusEntityType(clazz, systemId) + "/" + entityId + "/attributes");
        request.setHeader(HttpHeaders.AUTHORIZATION, "Bearer " + token);
        request.setHeader(HttpHeaders.CONTENT_TYPE, "application/json");

        try {
            // Serializes to a one-element array of the form {"key":"commandId","values":[tag]},
            // which is the first-attribute layout that deleteNucleusExternalEntitiesWithoutTag
            // checks.
            String payload = new ObjectMapper().writeValueAsString(List.of(Map.of("key", "commandId", "values",
                    new String[] { tag })));
            request.setEntity(new StringEntity(payload));
        } catch (UnsupportedEncodingException | JsonProcessingException e) {
            throw new RenterioException(e);
        }
        try (CloseableHttpResponse response = HxAiHttpClientFactory.getClient().execute(request)) {
            int statusCode = response.getStatusLine().getStatusCode();
            // Success is 204 only; any other status throws with the entity, type and tag in the
            // message.
            if (statusCode != HttpStatus.SC_NO_CONTENT) {
                throw new RenterioException("Couldn't tag Nucleus mapping: " + entityId + " of type: "
                        + clazz.getSimpleName() + " with tag: " + tag);
            }
        } catch (IOException e) {
            throw new RenterioException(e);
        }
    }

    /**
     * @return A unique external Nucleus entity, group or user
     */
    public static <T extends NucleusExternalEntity> T getNucleusExternalEntity(Class<T> clazz, String entityId,
            String token, String systemId) {
        HttpGet request = new HttpGet(getUrlForNucleusEntityType(clazz, systemId) + "/" + entityId);
        request.setHeader(HttpHeaders.ACCEPT, "application/json");
        request.setHeader(HttpHeaders.AUTHORIZATION, "Bearer " + token);

        try (CloseableHttpResponse response = HxAiHttpClientFactory.getClient().execute(request)) {
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != HttpStatus.SC_OK) {
                // Any non-200 status, not only 404, is reported as a missing entity.
                return null;
            }
            // Deserialized with MapperSupplier.defaultMapper into the requested entity class.
            return MapperSupplier.defaultMapper().readValue(EntityUtils.toString(response.getEntity(), "UTF-8"), clazz);
        } catch (IOException e) {
            throw new RenterioException(e);
        }
    }

    /**
     * @return A set of unique external Nucleus entities, groups or users
     */
    public static <T extends NucleusExternalEntity> Set<T> getNucleusExternalEntities(Class<T> clazz, String token,
            String systemId) {
        HttpGet request = new HttpGet(getUrlForNucleusEntityType(clazz, systemId));
        request.setHeader(HttpHeaders.ACCEPT, "application/json");
        request.setHeader(HttpHeaders.AUTHORIZATION, "Bearer " + token);
        try (CloseableHttpResponse response = HxAiHttpClientFactory.getClient().execute(request)) {
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != HttpStatus.SC_OK) {
                return Set.of();
            }
            ObjectMapper mapper = MapperSupplier.defaultMapper();
            // The entities sit under the top-level "items" key of the list response.
            JsonNode items = mapper.readTree(EntityUtils.toString(response.getEntity(), "UTF-8")).get("items");
            // Builds a Set<T> type from the runtime class, because the generic T is not available
            // at runtime.
            return mapper.convertValue(items, mapper.getTypeFactory().constructCollectionType(Set.class, clazz));
        } catch (IOException e) {
            throw new RenterioException(e);
        }
    }

    public static Set<NucleusMemberMapping> getNucleusMembersInGroup(String groupId, String token, String systemId)
            throws URISyntaxException {
        URIBuilder uriBuilder = new URIBuilder(getUrlForNucleusEntityType(NucleusMemberMapping.class, systemId));
        // The group is selected through the externalGroupId query parameter; a non-200 answer
        // yields an empty, immutable set.
        uriBuilder.addParameter("externalGroupId", groupId);
        HttpGet request = new HttpGet(uriBuilder.build());
        request.setHeader(HttpHeaders.ACCEPT, "application/json");
        request.setHeader(HttpHeaders.AUTHORIZATION, "Bearer " + token);
        try (CloseableHttpResponse response = HxAiHttpClientFactory.getClient().execute(request)) {
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != HttpStatus.SC_OK) {
                return Set.of();
            }
            ObjectMapper mapper = MapperSupplier.defaultMapper();
            JsonNode items = mapper.readTree(EntityUtils.toString(response.getEntity(), "UTF-8")).get("items");
            return mapper.convertValue(items, new TypeReference<Set<NucleusMemberMapping>>() {
            });
        } catch (IOException e) {
            throw new RenterioException(e);
        }
    }

    /**
     * Delete the given Nucleus memberships. One delete call is made per parent group, passing all its member users as
     * a multi valued query parameter.
     */
    public static void deleteNucleusMembers(Set<NucleusMemberMapping> existingMembers, String token, String systemId) {
        // Groups users by parent group. Example: (g1,u1), (g1,u2), (g2,u3) becomes g1→{u1,u2} and
        // g2→{u3}, which leads to two DELETE calls. An empty input only logs, and no request is
        // made.
        Map<String, Set<String>> memberships = new HashMap<>();
        if (CollectionUtils.isEmpty(existingMembers)) {
            log.trace("no membership to delete");
        }
        for (NucleusMemberMapping m : existingMembers) {
            // On the first sight of a group a new set is created and stored by putIfAbsent; later
            // members of the same group get that stored set and add to it in place.
            Set<String> users = memberships.getOrDefault(m.externalGroupId(), new HashSet<>());
            users.add(m.memberExternalUserId());
            memberships.putIfAbsent(m.externalGroupId(), users);
        }

        for (Entry<String, Set<String>> e : memberships.entrySet()) {
            try {
                URIBuilder uriBuilder = new URIBuilder(getUrlForNucleusEntityType(NucleusMemberMapping.class,
                        systemId));
                // The query becomes
                // parentExternalGroupId=g1&memberExternalUserIds=u1&memberExternalUserIds=u2, with
                // the parameter repeated once per user.
                uriBuilder.addParameter("parentExternalGroupId", e.getKey());
                for (String u : e.getValue()) {
                    log.trace("deleting Nucleus system integration membership to group: " + e.getKey()
                            + " from user: " + u);
                    uriBuilder.addParameter("memberExternalUserIds", u);
                }
                HttpDelete request = new HttpDelete(uriBuilder.build());
                request.setHeader(HttpHeaders.AUTHORIZATION, "Bearer " + token);
                // The first group whose call does not return 204 throws, so deletions already done
                // for earlier groups stay applied and the remaining groups are not processed.
                try (CloseableHttpResponse response = HxAiHttpClientFactory.getClient().execute(request)) {
                    int statusCode = response.getStatusLine().getStatusCode();
                    if (statusCode != HttpStatus.SC_NO_CONTENT) {
                        throw new RenterioException("Couldn't delete Nucleus member mappings for group: " + e.getKey()
                                + " users: " + e.getValue() + " HTTP status code: " + statusCode);
                    }
                } catch (IOException ex) {
                    throw new RenterioException(ex);
                }
            } catch (URISyntaxException ex) {
                throw new RenterioException(ex);
            }
        }
    }

    /**
     * Delete all User and Group mappings whose first attribute value is not the given tag
     */
    public static void deleteNucleusExternalEntitiesWithoutTag(String tag, String token, String systemId) {
        // Users are handled before groups; a failure while deleting users stops the method before
        // any group is touched.
        deleteNucleusExternalEntitiesWithoutTag(NucleusUserMapping.class, tag, token, systemId);
        deleteNucleusExternalEntitiesWithoutTag(NucleusGroupMapping.class, tag, token, systemId);
    }

    private static void deleteNucleusExternalEntitiesWithoutTag(Class<? extends NucleusExternalEntity> clazz,
            String tag, String token, String systemId) {
        Set<? extends NucleusExternalEntity> entities = getNucleusExternalEntities(clazz, token, systemId);
        for (NucleusExternalEntity e : entities) {
            List<Map<String, Serializable>> attributes = e.attributes();
            // An entity is kept only when its first attribute's first value equals the tag, as
            // written by tagNucleusMapping; entities with no attributes, or with another value,
            // are deleted.
            if (CollectionUtils.isNotEmpty(attributes)
                    && ((List<?>) attributes.get(0).get("values")).get(0).equals(tag)) {
                continue;
            }
            log.trace("deleting outdated entity: " + e.externalId() + " of type: " + clazz.getSimpleName());
            deleteNucleusExternalEntity(clazz, e.externalId(), token, systemId);
        }
    }

    /**
     * Delete a Nucleus entity
     */
    private static void deleteNucleusExternalEntity(Class<? extends NucleusExternalEntity> clazz, String externalId,
            String token, String systemId) {
        // DELETE on <entity url>/<externalId>; only 204 counts as success.
        HttpDelete request = new HttpDelete(getUrlForNucleusEntityType(clazz, systemId) + "/" + externalId);
        request.setHeader(HttpHeaders.AUTHORIZATION, "Bearer " + token);
        try (CloseableHttpResponse response = HxAiHttpClientFactory.getClient().execute(request)) {
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != HttpStatus.SC_NO_CONTENT) {
                throw new RenterioException("Couldn't delete Nucleus entity: " + externalId + " of type: "
                        + clazz.getSimpleName());
            }
        } catch (IOException ex) {
            throw new RenterioException(ex);
        }
    }

}
