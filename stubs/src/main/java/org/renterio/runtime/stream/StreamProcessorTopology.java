/*
 * Stand-in of the Renterio platform: a contributed stream processor gives its topology.
 */
package org.renterio.runtime.stream;

import java.util.Map;

import org.renterio.lib.stream.computation.Topology;

public interface StreamProcessorTopology {
    Topology getTopology(Map<String, String> options);
}
