/*
 * Stand-in of the Renterio platform: a bulk command, the action to run on the ids its query or scroll selects.
 */
package org.renterio.ecm.core.bulk.message;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class BulkCommand implements Serializable {

    protected final String id = UUID.randomUUID().toString();

    protected String action;

    protected String query;

    protected String username;

    protected boolean genericScroller;

    protected int bucketSize;

    protected int batchSize;

    protected final HashMap<String, Serializable> params = new HashMap<>();

    public String getId() {
        return id;
    }

    public String getAction() {
        return action;
    }

    public String getQuery() {
        return query;
    }

    public String getUsername() {
        return username;
    }

    public boolean useGenericScroller() {
        return genericScroller;
    }

    public int getBucketSize() {
        return bucketSize;
    }

    public void setBucketSize(int bucketSize) {
        this.bucketSize = bucketSize;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public Map<String, Serializable> getParams() {
        return params;
    }

    @SuppressWarnings("unchecked")
    public <T> T getParam(String name) {
        return (T) params.get(name);
    }

    public static class Builder {

        protected final BulkCommand command = new BulkCommand();

        public Builder(String action, String query, String username) {
            command.action = action;
            command.query = query;
            command.username = username;
        }

        public Builder param(String name, Serializable value) {
            command.params.put(name, value);
            return this;
        }

        public Builder useGenericScroller() {
            command.genericScroller = true;
            return this;
        }

        public Builder batch(int batchSize) {
            command.batchSize = batchSize;
            return this;
        }

        public Builder bucket(int bucketSize) {
            command.bucketSize = bucketSize;
            return this;
        }

        public BulkCommand build() {
            return command;
        }
    }
}
