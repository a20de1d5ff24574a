/*
 * Stand-in of the Renterio platform: the in-memory directory of users and groups.
 */
package org.renterio.ecm.platform.usermanager;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.renterio.ecm.core.api.RenterioException;

public class UserManager {

    public record User(String name, String email, Set<String> groups) {
    }

    public record Group(String name, Set<String> memberUsers) {
    }

    /** The groups of each user, by user name. */
    protected final Map<String, Set<String>> userGroups = new LinkedHashMap<>();

    protected final Map<String, String> emails = new LinkedHashMap<>();

    /** The member users of each group, by group name. */
    protected final Map<String, Set<String>> groupMembers = new LinkedHashMap<>();

    public synchronized void createGroup(String name) {
        if (name == null || groupMembers.containsKey(name)) {
            throw new RenterioException("Invalid or existing group: " + name);
        }
        groupMembers.put(name, new LinkedHashSet<>());
    }

    public synchronized void createUser(String name, String email, String... groups) {
        if (name == null || userGroups.containsKey(name)) {
            throw new RenterioException("Invalid or existing user: " + name);
        }
        for (String group : groups) {
            if (!groupMembers.containsKey(group)) {
                throw new RenterioException("No such group: " + group);
            }
        }
        userGroups.put(name, new LinkedHashSet<>(Arrays.asList(groups)));
        emails.put(name, email);
        for (String group : groups) {
            groupMembers.get(group).add(name);
        }
    }

    public synchronized Group getGroup(String name) {
        Set<String> members = groupMembers.get(name);
        return members == null ? null : new Group(name, Collections.unmodifiableSet(new LinkedHashSet<>(members)));
    }

    protected User getUser(String name) {
        Set<String> groups = userGroups.get(name);
        return groups == null ? null
                : new User(name, emails.get(name), Collections.unmodifiableSet(new LinkedHashSet<>(groups)));
    }

    public synchronized User getUserByEmail(String email) {
        for (Map.Entry<String, String> entry : emails.entrySet()) {
            if (email != null && email.equalsIgnoreCase(entry.getValue())) {
                return getUser(entry.getKey());
            }
        }
        return null;
    }

    public synchronized void removeUserFromGroup(String user, String group) {
        if (!userGroups.containsKey(user) || !groupMembers.containsKey(group)) {
            throw new RenterioException("No such user or group: " + user + ", " + group);
        }
        userGroups.get(user).remove(group);
        groupMembers.get(group).remove(user);
    }
}
