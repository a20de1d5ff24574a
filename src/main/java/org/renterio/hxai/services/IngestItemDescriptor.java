/*
 * Holds one ingest item as either an 'args' string or a list of 'arg' children, and turns it into
 * command lines through IngestParamParser.
 */
package org.renterio.hxai.services;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.renterio.common.xmap.annotation.XNode;
import org.renterio.common.xmap.annotation.XNodeList;
import org.renterio.common.xmap.annotation.XObject;
import org.renterio.hxai.utils.IngestParamParser;

@XObject("ingestItem")
public class IngestItemDescriptor {

    @XNode("@args")
    protected String args;

    @XNodeList(value = "arg", type = ArrayList.class, componentType = IngestArgumentDescriptor.class)
    protected List<IngestArgumentDescriptor> argList;

    public IngestItemDescriptor() {
    }

    public IngestItemDescriptor(String args) {
        this.args = args;
    }

    /**
     * With a non-empty arg list, a non-blank args string is rejected. The list entries are
     * rendered by toString, joined with single spaces and parsed as one string, so two args 'a'
     * and 'b' reach the parser as 'a b'. Otherwise the args string, possibly null, goes to the
     * parser unchanged.
     */
    public List<String> getCommandLines() {
        if (CollectionUtils.isNotEmpty(argList)) {
            if (StringUtils.isNotBlank(args)) {
                throw new IllegalArgumentException(
                        this.getClass().getSimpleName() + " takes either an 'args' string or an 'arg' list. Not both. Found string: " +
                        args + " and list: " + argList);
            }
            return IngestParamParser.parseStringOrListParam(
                    String.join(" ", argList.stream().map(IngestArgumentDescriptor::toString).toList())
            );
        } else {
            return IngestParamParser.parseStringOrListParam(args);
        }
    }
}
