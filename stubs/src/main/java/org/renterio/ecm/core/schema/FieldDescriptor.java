/*
 * Stand-in of the Renterio platform: a field of a contributed schema, <field name="..." type="..."/>.
 */
package org.renterio.ecm.core.schema;

import org.renterio.common.xmap.annotation.XNode;
import org.renterio.common.xmap.annotation.XObject;

@XObject("field")
public class FieldDescriptor {

    @XNode("@name")
    protected String name;

    @XNode("@type")
    protected String type;

    public FieldDescriptor() {
    }
}
