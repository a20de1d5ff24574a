/*
 * Stand-in of the Renterio platform: a component that keeps its contributions per extension point, a later
 * contribution of an id replacing the earlier one.
 */
package org.renterio.runtime.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DefaultComponent {

    protected final Map<String, Map<String, Descriptor>> contributions = new LinkedHashMap<>();

    public void registerContribution(Descriptor contribution, String point) {
        Map<String, Descriptor> registry = contributions.computeIfAbsent(point, p -> new LinkedHashMap<>());
        registry.remove(contribution.getId());
        registry.put(contribution.getId(), contribution);
    }

    @SuppressWarnings("unchecked")
    public <T extends Descriptor> List<T> getDescriptors(String point) {
        return new ArrayList<>((java.util.Collection<T>) contributions.getOrDefault(point, Map.of()).values());
    }

    @SuppressWarnings("unchecked")
    public <T extends Descriptor> T getDescriptor(String point, String id) {
        return (T) contributions.getOrDefault(point, Map.of()).get(id);
    }

    public void start(ComponentContext context) {
    }

    public void stop(ComponentContext context) throws InterruptedException {
    }
}
