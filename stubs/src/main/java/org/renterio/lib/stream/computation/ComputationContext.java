/*
 * Stand-in of the Renterio platform: what a computation produces its records through; the output names of the
 * computation (o1, o2...) are routed to the streams of its mapping.
 */
package org.renterio.lib.stream.computation;

import java.util.Map;
import java.util.function.BiConsumer;

public class ComputationContext {

    protected final Map<String, String> streams;

    protected final BiConsumer<String, Record> sink;

    protected long offset;

    public ComputationContext(Map<String, String> streams, BiConsumer<String, Record> sink) {
        this.streams = streams;
        this.sink = sink;
    }

    public void produceRecord(String outputName, Record record) {
        String stream = streams.get(outputName);
        if (stream == null) {
            throw new IllegalArgumentException("Unknown output: " + outputName + " in: " + streams);
        }
        sink.accept(stream, record);
    }

    /**
     * Records are processed synchronously, in order: a checkpoint only moves the offset on.
     */
    public void askForCheckpoint() {
        offset++;
    }

    public long getLastOffset() {
        return offset;
    }
}
