package org.renterio.hxai.utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.renterio.ecm.core.api.RenterioException;
import org.renterio.hxai.services.IngestDescriptor;

public class IngestParamParser {

    public static final String INGEST_ARG_DELIMITER = " ";

    public static final String INGEST_COMMANDLINE_DELIMITER = ",";

    private IngestParamParser() {
    }

    /**
     * Parses the given descriptor and returns a list of command lines.
     *
     * @param descriptor The ingest descriptor containing item descriptors with command lines.
     * @return A list of command lines as strings.
     */
    public static List<String> parseDescriptor(IngestDescriptor descriptor) {
        List<String> paramArray = descriptor.getItemDescriptors()
                                            .stream()
                                            .flatMap(i -> i.getCommandLines().stream())
                                            .toList();
        return parseStringOrListParam(paramArray);
    }

    /**
     * This method parses the given parameter and aggregates it into string,
     * the param can be a single string possibly containing comma separated or a list of string or
     * list of list of string.
     *
     * @param o param to be parsed
     * @return a list of commands
     */
    public static List<String> parseStringOrListParam(Object o) {
        if (o == null) {
            return List.of();
        }
        List<String> param = new ArrayList<>();
        if (o instanceof String s) {
            processString(s, param);
        } else if (o instanceof List<?> list) {
            for (Object p : list) {
                if (p instanceof String s) {
                    processString(s, param);
                } else {
                    try {
                        List<String> l = (List<String>) p;
                        String slug = String.join(" ", l);
                        processString(slug, param);
                    } catch (ClassCastException e) {
                        throw new RenterioException("param can only be either String or List<String | List<String>> got: "
                                + p + " in: " + o);
                    }
                }
            }
        } else {
            throw new RenterioException("param can only be either String or List<String | List<String>> got: " + o);
        }
        return param;
    }

    /**
     * Splits the given command line string into an array of arguments.
     *
     * @param commandLine The command line string to parse.
     * @return An array of arguments.
     */
    public static String[] parseArguments(String commandLine) {
        return commandLine.split(INGEST_ARG_DELIMITER);
    }

    private static void processString(String s, List<String> param) {
        for (String cline : s.split(INGEST_COMMANDLINE_DELIMITER)) {
            if (StringUtils.isNotBlank(cline)) {
                param.add(cline.trim());
            }
        }
    }

}
