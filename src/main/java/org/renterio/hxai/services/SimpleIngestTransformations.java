package org.renterio.hxai.services;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.renterio.hxai.client.objects.json.IngestProperty;
import org.renterio.hxai.utils.IngestConsumerFinder;

/**
 * Applies its transformations in list order to one property, changing it in place; each
 * transformation sees the key as rewritten by the ones before it.
 */
public class SimpleIngestTransformations implements IngestTransformations {

    private static final Logger log = LogManager.getLogger(SimpleIngestTransformations.class);

    

    protected static final String INLINE_TRANSFORMATIONS_ID = "inline";

    

    protected final List<Transformation> transformationList = new ArrayList<>();

    protected final boolean inline;


    /**
     * A single command line is parsed in inline mode, so its functions are looked up in the
     * bounded inline consumer cache.
     */
    public SimpleIngestTransformations(final String commandLine) {
        this(INLINE_TRANSFORMATIONS_ID, List.of(new IngestItemDescriptor(commandLine)), true);
    }

    public SimpleIngestTransformations(final String id,
                                       List<IngestItemDescriptor> commandLines,
                                       boolean inline) {
        this.inline = inline;
        for (IngestItemDescriptor transformation : commandLines) {
            for (String cline : transformation.getCommandLines()) {
                // Drops blank lines and lines made only of '=', ':' and whitespace, such as "=:="
                // or "= :", instead of failing on them.
                if (StringUtils.isNotBlank(cline) && StringUtils.isNotBlank(cline.replaceAll("[=:]+", ""))) {
                    transformationList.add(new Transformation(cline, id, this.inline));
                } else {
                    log.debug("ignoring meaningless Transformation: '{}' in Transformations: '{}'", cline, id);
                }
            }
        }
    }

    @Override
    public IngestProperty chainTransformations(final IngestProperty p) {
        for (Transformation t : transformationList) {
            log.trace("Transformation: '{}' Transforming '{}'", t.transformationDescriptor, p);
            t.transform(p);
        }
        return p;
    }

    /**
     * One "left=right=function=function..." line. The parts after the second '=' each name a
     * consumer, optionally followed by space-separated arguments.
     */
    protected static class Transformation {

        protected final String transformationDescriptor;

        protected final String transformationsId;

        protected XPath left;

        protected XPath right;

        protected boolean inline;


        protected List<Consumer<IngestProperty>> consumers = new ArrayList<>();

        protected Transformation(final String transformationDescriptor,
                                 final String transformationsId) {
            this(transformationDescriptor, transformationsId, false);
        }

        protected Transformation(final String transformationDescriptor,
                                 final String transformationsId,
                                 boolean inline) {

            this.transformationDescriptor = transformationDescriptor;
            this.transformationsId = transformationsId;
            this.inline = inline;
            log.debug("Instanciating Transformation: '{}#{}'.", transformationsId, transformationDescriptor);
            parse();
        }

        protected void parse() {
            if (StringUtils.isNotBlank(transformationDescriptor)) {
                // String.split drops trailing empty parts, so "a=" gives only a left side. "=b"
                // gives an empty left part, which becomes STAR.
                final String[] split = transformationDescriptor.split("=");
                left = split.length > 0 && StringUtils.isNotBlank(split[0])
                       ? new XPath(split[0].trim())
                       : new XPath(null);
                right = split.length > 1 && StringUtils.isNotBlank(split[1])
                        ? new XPath(split[1].trim())
                        : new XPath(null);
                log.trace("Transformation: '{}#{}' left side: '{}' is of type: '{}' right side: '{}' is of type: '{}'.",
                        transformationsId, transformationDescriptor, left, left.type, right, right.type);
                String[] functionNames = split.length > 2 ? Arrays.copyOfRange(split, 2, split.length)
                        : new String[0];
                for (String f : functionNames) {
                    addConsumer(f.trim());
                }
            }

            // Runs after the functions are added, because the checks depend on whether there are
            // any.
            assertTransformation();

            left.assertCanBeAtLeftOf(right);
        }

        protected void addConsumer(String f) {
            final Consumer<IngestProperty> func = IngestConsumerFinder.<IngestProperty> find(
                    IngestConsumerFinder.HXAI_INGEST_CONSUMERS_PACKAGE, f, inline);
            if (func != null) {
                consumers.add(func);
            } else {
                log.trace("Transformation: '{}#{}' has no function", transformationsId, transformationDescriptor);
            }
        }

        /**
         * The real key is parsed with the same rules as a pattern, so a key with more than one ':'
         * throws here. The functions run after the key is rewritten and see the new key.
         */
        public void transform(final IngestProperty p) {
            final XPath xKey = new XPath(p.getKey());
            if (xKey.matches(left)) {
                p.setKey(xKey.computeRemap(right));
                if (!consumers.isEmpty()) {
                    applyFunctions(p);
                }
            }
        }

        protected void applyFunctions(final IngestProperty p) {
            for (Consumer<IngestProperty> f : consumers) {
                f.accept(p);
            }
        }

        /**
         * Since consumers is never null, a right side without a left side is always rejected. It
         * is reported as "right side only" with no functions and as "missing left side" otherwise.
         */
        protected void assertTransformation() {
            if (left.type == XPath.TypeEnum.STAR && right.type != XPath.TypeEnum.STAR && consumers.isEmpty()) {
                throw new IllegalArgumentException("Malformed Transformation: '" + transformationsId + "#"
                        + transformationDescriptor + "' with a right side only.");
            }
            if (left.type == XPath.TypeEnum.STAR && right.type != XPath.TypeEnum.STAR && consumers != null) {
                throw new IllegalArgumentException("Malformed Transformation: '" + transformationsId + "#"
                        + transformationDescriptor + "' with a missing left side.");
            }
            // Still kept in the list. It matches every key and rewrites it to itself.
            if (left.type == XPath.TypeEnum.STAR && right.type == XPath.TypeEnum.STAR && consumers.isEmpty()) {
                log.trace("Empty Transformation in Transformations: '{}' will be ignored.", transformationsId);

            } else if (left.type != XPath.TypeEnum.STAR && right.type == XPath.TypeEnum.STAR && consumers.isEmpty()) {
                throw new IllegalArgumentException("Malformed Transformation: '" + transformationsId + "#"
                        + transformationDescriptor + "' with a left side only.");
            } else if (left.type == XPath.TypeEnum.STAR && right.type == XPath.TypeEnum.STAR && consumers != null) {
                log.trace("Transformation: '{}#{}' will transform all properties without remapping.",
                        transformationsId, transformationDescriptor);
            } else if (left.type != XPath.TypeEnum.STAR && right.type == XPath.TypeEnum.STAR && consumers != null) {
                log.trace("Transformation: '{}#{}' will transform selected properties without remapping.",
                        transformationsId, transformationDescriptor);
            } else if (left.type != XPath.TypeEnum.STAR && right.type != XPath.TypeEnum.STAR
                    && left.getPropertySubPath().isBlank() && !right.getPropertySubPath().isBlank()) {
                throw new IllegalArgumentException("Malformed Transformation: '" + transformationsId + "#"
                        + transformationDescriptor + "' with a non-item left side mapped to an indexed right side.");
            } else if (left.type != XPath.TypeEnum.STAR && right.type != XPath.TypeEnum.STAR && consumers.isEmpty()) {
                log.trace("Transformation: '{}#{}' will only do remapping.", transformationsId,
                        transformationDescriptor);
            } else {
                log.trace("Transformation: '{}#{}' will remap and transform selected properties.", transformationsId,
                        transformationDescriptor);
            }
        }

        /**
         * Path of the form "pre:suf" with at most one ':'. Blank is STAR, "pre:suf" is FULL,
         * ":suf" is SUFFIX, "pre:" is PREFIX, and no ':' is SIMPLE. It is an inner class so that
         * errors name the owning transformation.
         */
        protected class XPath {

            protected String path;

            protected String pre;

            protected String suf;

            protected enum TypeEnum {
                STAR, SIMPLE, PREFIX, SUFFIX, FULL
            }

            protected TypeEnum type;

            protected XPath(final String path) {
                // A path made only of ':' splits to an empty array and therefore counts as STAR.
                final String[] split = StringUtils.isNotBlank(path) ? path.split(":") : null;
                if (ArrayUtils.isEmpty(split)) {
                    type = TypeEnum.STAR;
                } else if (split.length > 2 || path.replaceAll(":", "").length() < (path.length() - 1)) {
                    throw new IllegalArgumentException(
                            "'" + path + "' path in Transformation: '" + transformationDescriptor
                                    + "' in Transformations: '" + transformationsId
                                    + "' can contain at most 1 prefix separator ':'.");
                } else {
                    this.path = path;
                    // pre and suf are trimmed, but path and the type checks below use the
                    // untrimmed text.
                    this.pre = StringUtils.isNotBlank(split[0]) ? split[0].trim() : null;
                    this.suf = split.length > 1 && StringUtils.isNotBlank(split[1]) ? split[1].trim() : null;
                    if (this.pre != null && this.suf != null) {
                        this.type = TypeEnum.FULL;
                    } else if (path.startsWith(":")) {
                        this.type = TypeEnum.SUFFIX;
                    } else if (path.endsWith(":")) {
                        this.type = TypeEnum.PREFIX;
                    } else {
                        this.type = TypeEnum.SIMPLE;
                    }
                }
            }

            /**
             * Only PREFIX and SUFFIX left sides are constrained, each to its own type. SIMPLE and
             * FULL may map to any type, and a STAR on either side skips the check.
             */
            protected void assertCanBeAtLeftOf(final XPath target) {
                if (type != TypeEnum.STAR && target.type != TypeEnum.STAR && type != TypeEnum.SIMPLE
                        && type != TypeEnum.FULL) {

                    if (type == TypeEnum.PREFIX && !target.type.equals(TypeEnum.PREFIX)) {
                        throw new IllegalArgumentException(
                                getExceptionMessage(target).append("is a prefix and can only be mapped to another prefix.").toString());
                    }
                    if (type == TypeEnum.SUFFIX && !target.type.equals(TypeEnum.SUFFIX)) {
                        throw new IllegalArgumentException(
                                getExceptionMessage(target).append("is a suffix and can only be mapped to another suffix.").toString());
                    }

                }
            }

            /**
             * This is the real key and the argument is the pattern. Pattern "list/" matches key
             * "list/0", but pattern "list" matches only "list". Pattern ":items/" matches key
             * "ns:items/3".
             */
            protected boolean matches(final XPath xpath) {
                // used to check for real properties with a transformation key
                switch (xpath.type) {
                case STAR:
                    return true;
                case SIMPLE:
                    return type == TypeEnum.SIMPLE && (xpath.path.equals(path) || isItemOf(xpath));
                case PREFIX:
                    // A key that is itself only "ns:" is PREFIX, not FULL, and is never matched by
                    // a prefix pattern.
                    return type.equals(TypeEnum.FULL) && xpath.pre.equals(pre);
                case SUFFIX:
                    return type.equals(TypeEnum.FULL) && (xpath.suf.equals(suf) || new XPath(":" + suf).isItemOf(xpath));
                case FULL:
                    return type == TypeEnum.FULL && (xpath.path.equals(path) || isItemOf(xpath));
                default:
                    throw new IllegalArgumentException(
                            "Couldn't resolve matching for XPath: '" + xpath + "' on key: '" + this + "'");
                }
            }

            /**
             * True when the text up to and including the last '/' equals the other path: "a/b/3"
             * is an item of "a/b/". A key without '/' is never an item.
             */
            protected boolean isItemOf(final XPath xpath) {
                final int i = path.lastIndexOf("/");
                return !(xpath.type == TypeEnum.STAR || i <= -1) && path.substring(0, i + 1).equals(xpath.path);
            }

            /**
             * "a/b/c" gives "a". The sub path below gives "/b/c", keeping its leading '/', or ""
             * when there is no '/'.
             */
            protected String getPropertyBasePath() {
                final int endIndex = path.indexOf("/");
                return endIndex < 0 ? path : path.substring(0, endIndex);
            }

            protected String getPropertySubPath() {
                final int beginIndex = path.indexOf("/");
                return beginIndex < 0 ? "" : path.substring(beginIndex);
            }

            /**
             * Key "items/2" becomes "list/2" with "list", "ns:items/2" with "ns:", and "items:x/2"
             * with ":x". FULL key "old:items/2" becomes "new:items/2" with "new:", "old:list/2"
             * with ":list", and "x/2" with "x". PREFIX, SUFFIX and STAR keys throw unless the
             * override is STAR.
             */
            protected String computeRemap(final XPath override) {
                if (override.type == TypeEnum.STAR) {
                    return path;
                }
                if (type.equals(TypeEnum.SIMPLE)) {
                    switch (override.type) {
                    case SIMPLE:
                    case FULL:
                        return override.getPropertyBasePath() + getPropertySubPath();
                    case PREFIX:
                        return override.getPropertyBasePath() + path;
                    case SUFFIX:
                        return getPropertyBasePath() + override.getPropertyBasePath() + getPropertySubPath();
                    default:
                        throw new UnsupportedOperationException(
                                "Unsupported remap for XPath: '" + override + "' overriding XPath: '" + this + "'.");
                    }
                } else if (type.equals(TypeEnum.FULL)) {
                    switch (override.type) {
                    case SIMPLE:
                    case FULL:
                        return override.getPropertyBasePath() + getPropertySubPath();
                    case PREFIX:
                        return override.getPropertyBasePath() + suf;
                    case SUFFIX:
                        return pre + override.getPropertyBasePath() + getPropertySubPath();
                    default:
                        throw new UnsupportedOperationException(
                                "Unsupported remap for XPath: '" + override + "' overriding XPath: '" + this + "'.");
                    }
                } else {
                    throw new UnsupportedOperationException(
                            "Unsupported remap for XPath: '" + override + "' overriding XPath: '" + this + "'.");
                }
            }

            /**
             * Null for STAR paths.
             */
            @Override
            public String toString() {
                return path;
            }

            /**
             * Ends with the path and a space so callers can append the reason.
             */
            protected StringBuilder getExceptionMessage(XPath other) {
                return new StringBuilder().append("XPath: '").append(path).append("' cannot be the left side of: '")
                                          .append(other.path)
                                          .append("' in Transformation: '")
                                          .append(transformationsId)
                                          .append("#")
                                          .append(transformationDescriptor)
                                          .append("'.")
                                          .append(" '")
                                          .append(path)
                                          .append("' ");
            }

        }

    }

}
