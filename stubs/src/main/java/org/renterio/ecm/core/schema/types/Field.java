/*
 * Stand-in of the Renterio platform: a schema field, typed one of string, string[], boolean, date, blob or files.
 */
package org.renterio.ecm.core.schema.types;

import java.io.Serializable;

public class Field implements Serializable {

    private static final long serialVersionUID = 1L;

    protected final QName name;

    protected final String type;

    public Field(QName name, String type) {
        this.name = name;
        this.type = type;
    }

    public QName getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return name + " (" + type + ")";
    }
}
