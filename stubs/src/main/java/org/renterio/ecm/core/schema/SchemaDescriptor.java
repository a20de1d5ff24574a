/*
 * Stand-in of the Renterio platform: a contributed schema, <schema name="..." prefix="..."> with its <field/>s.
 */
package org.renterio.ecm.core.schema;

import java.util.ArrayList;
import java.util.List;

import org.renterio.common.xmap.annotation.XNode;
import org.renterio.common.xmap.annotation.XNodeList;
import org.renterio.common.xmap.annotation.XObject;
import org.renterio.runtime.model.Descriptor;

@XObject("schema")
public class SchemaDescriptor implements Descriptor {

    @XNode("@name")
    protected String name;

    @XNode("@prefix")
    protected String prefix;

    @XNodeList(value = "field", type = ArrayList.class, componentType = FieldDescriptor.class)
    protected List<FieldDescriptor> fields = new ArrayList<>();

    public SchemaDescriptor() {
    }

    @Override
    public String getId() {
        return name;
    }
}
