/*
 * Binds an XMap 'ingest' element to an id, a list of 'item' children and an 'args' attribute, then
 * turns these into the item list the mapping service reads. The attribute form and the child form
 * cannot be used together.
 */
package org.renterio.hxai.services;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.renterio.common.xmap.annotation.XNode;
import org.renterio.common.xmap.annotation.XNodeList;
import org.renterio.common.xmap.annotation.XObject;
import org.renterio.runtime.model.Descriptor;

@XObject("ingest")
public class IngestDescriptor implements Descriptor {

    @XNode("@id")
    protected String id;

    @XNodeList(value = "item", type = ArrayList.class, componentType = IngestItemDescriptor.class)
    protected List<IngestItemDescriptor> itemDescriptors;

    @XNode("@args")
    protected IngestItemDescriptor item;

    public String getId() {
        return id;
    }

    /**
     * Returns the child items when there are any, and rejects a non-blank 'args' attribute given
     * alongside them. Otherwise it wraps the attribute item as a one-element list, or returns an
     * empty immutable list when there is no attribute.
     */
    public List<IngestItemDescriptor> getItemDescriptors() {
        if (CollectionUtils.isNotEmpty(itemDescriptors)) {
            if (item != null && StringUtils.isNotBlank(item.args)) {
                throw new IllegalArgumentException(
                        this.getClass().getSimpleName() + " takes either an 'args' string or an 'arg' list. Not both. Found string: " +
                                item + " and list: " + itemDescriptors);
            }
            return itemDescriptors;
        } else {
            return item == null ? List.of() : List.of(item);
        }
    }
}
