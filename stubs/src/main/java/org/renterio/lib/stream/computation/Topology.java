/*
 * Stand-in of the Renterio platform: computations with their stream mappings ("i1:stream", "o1:stream").
 */
package org.renterio.lib.stream.computation;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public class Topology {

    public record Entry(Supplier<? extends AbstractComputation> supplier, List<String> mapping) {
    }

    protected final List<Entry> entries;

    protected Topology(List<Entry> entries) {
        this.entries = entries;
    }

    public static Builder builder() {
        return new Builder();
    }

    public List<Entry> getEntries() {
        return entries;
    }

    public static class Builder {

        protected final List<Entry> entries = new ArrayList<>();

        public Builder addComputation(Supplier<? extends AbstractComputation> supplier, List<String> mapping) {
            entries.add(new Entry(supplier, mapping));
            return this;
        }

        public Topology build() {
            return new Topology(List.copyOf(entries));
        }
    }
}
