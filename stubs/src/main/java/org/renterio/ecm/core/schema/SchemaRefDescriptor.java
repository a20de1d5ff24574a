/*
 * Stand-in of the Renterio platform: a reference to a schema by name, <schema name="..."/>, inside a facet.
 */
package org.renterio.ecm.core.schema;

import org.renterio.common.xmap.annotation.XNode;
import org.renterio.common.xmap.annotation.XObject;

@XObject("schema")
public class SchemaRefDescriptor {

    @XNode("@name")
    protected String name;

    public SchemaRefDescriptor() {
    }
}
