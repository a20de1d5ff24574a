/*
 * Stand-in of the Renterio platform: a field name with its schema prefix.
 */
package org.renterio.ecm.core.schema.types;

import java.io.Serializable;
import java.util.Objects;

public class QName implements Serializable {

    private static final long serialVersionUID = 1L;

    protected final String prefix;

    protected final String localName;

    public QName(String prefix, String localName) {
        this.prefix = prefix == null ? "" : prefix;
        this.localName = localName;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getLocalName() {
        return localName;
    }

    public String getPrefixedName() {
        return prefix.isEmpty() ? localName : prefix + ":" + localName;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof QName other && prefix.equals(other.prefix) && Objects.equals(localName, other.localName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(prefix, localName);
    }

    @Override
    public String toString() {
        return getPrefixedName();
    }
}
