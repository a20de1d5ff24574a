/*
 * Stand-in of the Renterio platform: the status of a bulk command, or a delta of it sent by a computation. Merging a
 * delta adds up the counts and the numeric results and replaces the other results.
 */
package org.renterio.ecm.core.bulk.message;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class BulkStatus implements Serializable {

    public enum State {
        SCHEDULED, RUNNING, COMPLETED
    }

    protected final String commandId;

    protected State state = State.SCHEDULED;

    protected long total;

    protected long processed;

    protected long errorCount;

    protected String errorMessage;

    protected final HashMap<String, Serializable> result = new HashMap<>();

    public BulkStatus(String commandId) {
        this.commandId = commandId;
    }

    public static BulkStatus deltaOf(String commandId) {
        return new BulkStatus(commandId);
    }

    public String getId() {
        return commandId;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public long getProcessed() {
        return processed;
    }

    public void setProcessed(long processed) {
        this.processed = processed;
    }

    public long getErrorCount() {
        return errorCount;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void inError(long count, String message, int code) {
        errorCount += count;
        if (errorMessage == null) {
            errorMessage = message;
        }
    }

    public Map<String, Serializable> getResult() {
        return result;
    }

    public void mergeResult(Map<String, Serializable> values) {
        values.forEach((key, value) -> result.merge(key, value,
                (a, b) -> a instanceof Long || a instanceof Integer ? ((Number) a).longValue() + ((Number) b).longValue()
                        : b));
    }

    public void merge(BulkStatus delta) {
        processed += delta.processed;
        inError(delta.errorCount, delta.errorMessage, 0);
        mergeResult(delta.result);
        if (processed >= total) {
            state = State.COMPLETED;
        }
    }

    @Override
    public String toString() {
        return String.format("{command: %s, state: %s, total: %d, processed: %d, errors: %d%s, result: %s}", commandId,
                state, total, processed, errorCount, errorMessage == null ? "" : " (" + errorMessage + ")", result);
    }
}
