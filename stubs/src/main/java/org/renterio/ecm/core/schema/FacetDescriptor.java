/*
 * Stand-in of the Renterio platform: a contributed facet, <facet name="..."> with its <schema name="..."/>s.
 */
package org.renterio.ecm.core.schema;

import java.util.ArrayList;
import java.util.List;

import org.renterio.common.xmap.annotation.XNode;
import org.renterio.common.xmap.annotation.XNodeList;
import org.renterio.common.xmap.annotation.XObject;
import org.renterio.runtime.model.Descriptor;

@XObject("facet")
public class FacetDescriptor implements Descriptor {

    @XNode("@name")
    protected String name;

    @XNodeList(value = "schema", type = ArrayList.class, componentType = SchemaRefDescriptor.class)
    protected List<SchemaRefDescriptor> schemas = new ArrayList<>();

    public FacetDescriptor() {
    }

    @Override
    public String getId() {
        return name;
    }
}
