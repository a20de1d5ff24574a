/*
 * Stand-in of the Renterio platform: a named set of fields sharing a prefix.
 */
package org.renterio.ecm.core.schema.types;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class Schema implements Serializable {

    private static final long serialVersionUID = 1L;

    protected final String name;

    protected final String prefix;

    protected final List<Field> fields;

    public Schema(String name, String prefix, List<Field> fields) {
        this.name = name;
        this.prefix = prefix == null ? "" : prefix;
        this.fields = List.copyOf(fields);
    }

    public String getName() {
        return name;
    }

    public String getPrefix() {
        return prefix;
    }

    public Collection<Field> getFields() {
        return Collections.unmodifiableList(fields);
    }

    @Override
    public String toString() {
        return "Schema(" + name + ", " + prefix + ")";
    }
}
