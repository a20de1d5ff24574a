package org.renterio.hxai.services;

import org.renterio.common.xmap.annotation.XNode;
import org.renterio.common.xmap.annotation.XObject;

/**
 * An {@code <arg>} of an {@code <item>}: its text is the argument.
 */
@XObject("arg")
public class IngestArgumentDescriptor {

    @XNode(".")
    protected String value;

    @Override
    public String toString() {
        return value;
    }
}
