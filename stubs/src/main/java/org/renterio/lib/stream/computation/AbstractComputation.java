/*
 * Stand-in of the Renterio platform: a stream computation; its inputs and outputs are named i1, o1, o2...
 */
package org.renterio.lib.stream.computation;

public abstract class AbstractComputation {

    public static final String INPUT_1 = "i1";

    public static final String OUTPUT_1 = "o1";

    public static final String OUTPUT_2 = "o2";

    protected final String name;

    /**
     * The streams are routed by the names of the computation's mapping (i1, o1, o2...), not by their count.
     */
    public AbstractComputation(String name, int nbInputStreams, int nbOutputStreams) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    public abstract void processRecord(ComputationContext context, String inputStreamName, Record record);
}
