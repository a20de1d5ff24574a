/*
 * Turns text such as a class name optionally followed by space-separated arguments into a Consumer
 * instance and caches it. find splits the text with parseArguments, builds a cache key from the
 * name and arguments, and calls getOrComputeConsumer. On a miss, computeConsumer resolves the
 * class name against a prefix, and getConstructorMethodHandle invokes a no-arg or List constructor
 * through method handles. Two static caches are shared by every caller: one for non-inline lookups
 * that this class never evicts, and one for inline lookups that is emptied whenever it reaches a
 * configured size. A separate helper splits property-mapper text into a target and consumer text.
 */
package org.renterio.hxai.utils;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.renterio.hxai.consumers.IngestConsumable;
import org.renterio.runtime.api.Framework;
import org.renterio.runtime.services.config.ConfigurationService;

public class IngestConsumerFinder {
    
        private static final Logger log = LogManager.getLogger(IngestConsumerFinder.class);

    /**
     * Holds consumers requested with inline false; this class only adds entries and never removes
     * them.
     */
    protected static final Map<String, Consumer<? extends IngestConsumable>> contributedConsumersCache = new ConcurrentHashMap<>();

    /**
     * Holds consumers requested with inline true; its only bound is the complete clear in find.
     */
    protected static final Map<String, Consumer<? extends IngestConsumable>> inlineConsumersCache = new ConcurrentHashMap<>();

    public static final String HXAI_INGEST_CONSUMERS_PACKAGE = "org.renterio.hxai.consumers";

    public static final String HXAI_INGEST_MAPPERS_PACKAGE = "org.renterio.hxai.client.objects.json.mappers";

    /**
     * Configuration key for the inline cache limit; find uses 1000 when the key is unset.
     */
    public static final String HXAI_INGEST_INLINE_CONSUMER_CACHE_SIZE_MAX = "hxai.ingest.inline.consumer.cache.size.max";

    public static final int HXAI_INGEST_INLINE_CONSUMER_CACHE_SIZE_MAX_DEFAULT = 1000;

    private IngestConsumerFinder() {

    }

    /**
     * The inline flag only selects the cache. The returned instance is shared by every caller that
     * produces the same cache key.
     */
    public static <T extends IngestConsumable> Consumer<T> find(String prefix,
                                                                String consumerNameAndArgs,
                                                                boolean inline) {
        List<String> args = parseArguments(consumerNameAndArgs);

        // parseArguments returns a mutable list that always starts with the name, so removing
        // index 0 leaves just the arguments, possibly none.
        String consumerName = args.remove(0);

        // The key is the name as written plus the list's text, e.g. "Foo" with [a, b] gives
        // "Foo[a, b]". The same class with different arguments therefore gets separate instances.
        String cacheKey = consumerName + args;

        if (inline) {
            // The limit is read again on every inline call. With the default, a call made while
            // 1000 entries are cached clears them all before the lookup, even when its own key was
            // among them.
            if (inlineConsumersCache.size()
                    >= Framework.getService(ConfigurationService.class)
                                .getInteger(HXAI_INGEST_INLINE_CONSUMER_CACHE_SIZE_MAX,
                                            HXAI_INGEST_INLINE_CONSUMER_CACHE_SIZE_MAX_DEFAULT)) {
                inlineConsumersCache.clear();
            }
            return getOrComputeConsumer(inlineConsumersCache, cacheKey, prefix, consumerName, args);
        }
        return getOrComputeConsumer(contributedConsumersCache, cacheKey, prefix, consumerName, args);
    }

    protected static <T extends IngestConsumable> Consumer<T> getOrComputeConsumer(Map<String, Consumer<? extends IngestConsumable>> consumersCache,
                                                                                   String cacheKey,
                                                                                   String prefix,
                                                                                   String consumerName,
                                                                                   List<String> args) {
        // On a miss the consumer is built and then stored. If construction fails, the
        // IllegalArgumentException propagates and nothing is cached.
        Consumer<? extends IngestConsumable> res = consumersCache.get(cacheKey);
        if (res == null) {
            res = computeConsumer(prefix, consumerName, args);
            consumersCache.put(cacheKey, res);
        }
        // Unchecked cast: T is not checked against the stored consumer, so a mismatch shows only
        // when the consumer is used.
        return (Consumer<T>) res;
    }

    /**
     * With prefix "p.q", ".Foo" and "Foo" both become "p.q.Foo", while "x.Foo" is kept as written.
     * A dotless name with a blank prefix is also kept as written.
     */
    protected static Consumer<IngestConsumable> computeConsumer(String prefix,
                                                                String consumerName,
                                                                List<String> args) {
        log.trace("looking up for consumer {}", consumerName);
        String packagedConsumerName;

        if (consumerName.startsWith(".")) {
            packagedConsumerName = prefix + consumerName;
        } else if (!consumerName.contains(".") && StringUtils.isNotBlank(prefix)) {
            packagedConsumerName = prefix + "." + consumerName;
        } else {
            packagedConsumerName = consumerName;
        }
        try {

            if (!consumerName.equals(packagedConsumerName)) {
                log.trace("Consumer name: {} leads to Class: {}", consumerName, packagedConsumerName);
            }
            return getConstructorMethodHandle(args, packagedConsumerName);
        } catch (Throwable e) {
            String extra = args.isEmpty() ? "taking no arg" : "taking a List<String>";
            throw new IllegalArgumentException("Couldn't Construct: " + packagedConsumerName + " Ingest Consumer "
                    + extra + ". Either missing a Constructor or class doesn't exist: " + e.getMessage(), e);
        }
    }

    /**
     * Splits at single spaces after the class name: "a.b.Foo x.y z" gives ["a.b.Foo", "x.y", "z"],
     * and text without a space gives a one-element list.
     */
    protected static List<String> parseArguments(String consumerNameAndArgs) {
        // the package ends at the last '.' of the consumer name, the args may hold dots too
        int packageEnd = StringUtils.substringBefore(consumerNameAndArgs, " ").lastIndexOf(".");
        // packaging holds the package including its final dot, or is empty when the name has no
        // dot.
        String packaging = consumerNameAndArgs.substring(0, packageEnd + 1);
        String unpackaged = consumerNameAndArgs.substring(packageEnd + 1);
        int i = unpackaged.indexOf(' ');
        if (i < 0) {
            return new ArrayList<>(List.of(consumerNameAndArgs));
        } else if (i == 0) {
            throw new IllegalArgumentException(
                    "Transformation: " + consumerNameAndArgs + " starts with a space");
        }
        String consumerName = packaging + unpackaged.substring(0, unpackaged.indexOf(' '));
        String argsSegment = unpackaged.substring(unpackaged.indexOf(' ') + 1);
        ArrayList<String> res = new ArrayList<>();
        res.add(consumerName);
        // Consecutive spaces yield empty arguments ("Foo a  b" gives "a", "", "b"), while trailing
        // spaces are dropped by split.
        res.addAll(Arrays.asList(argsSegment.split(" ")));
        return res;
    }

    /**
     * The class is resolved through this class's lookup, so it must be visible from here. It needs
     * an accessible no-arg constructor when args is empty, otherwise one taking a List, and the
     * args list is passed to that constructor as given.
     */
    protected static <T extends IngestConsumable> Consumer<T> getConstructorMethodHandle(List<String> args,
                                                                                      String packagedConsumerName)
            throws Throwable {
        Class<?> clazz = MethodHandles.lookup().findClass(packagedConsumerName);
        MethodType ctor;
        MethodType type;

        if (args.isEmpty()) {
            ctor = MethodType.methodType(void.class);
            // asType to a Consumer return type makes the handle exactly match the erased
            // ()Consumer call-site type that invokeExact demands. A class that is not a Consumer
            // fails with ClassCastException at invocation.
            type = MethodType.methodType(Consumer.class);
            return (Consumer<T>) MethodHandles.lookup()
                                              .findConstructor(clazz, ctor)
                                              .asType(type)
                                              .invokeExact();
        } else {
            // Same shape with one List parameter, matching the (List)Consumer call site below.
            ctor = MethodType.methodType(void.class, List.class);
            type = MethodType.methodType(Consumer.class, List.class);
            return (Consumer<T>) MethodHandles.lookup()
                                              .findConstructor(clazz, ctor)
                                              .asType(type)
                                              .invokeExact(args);
        }

    }

    /**
     * Splits the trimmed text at its first space: "dc:title .Mapper x" gives target "dc:title" and
     * command line ".Mapper x". Blank text, or text with no inner space, is rejected.
     */
    public static IngestPropertyMapperTargetAndConsumer getPropertyMapperParsedTargetFromCommandLine(String propertyMapper) {
        if (StringUtils.isBlank(propertyMapper)) {
            throw new IllegalArgumentException("Couldn't parse target for blank ProperyMapper");
        }
        if (!propertyMapper.trim().contains(" ")) {
            throw new IllegalArgumentException(
                    "malformed ProperyMapper: " + propertyMapper + " needs at least a target property and mapper class");
        }
        var trimmed = propertyMapper.trim();
        var propertyEnd = trimmed.indexOf(" ");
        return new IngestPropertyMapperTargetAndConsumer(trimmed.substring(0, propertyEnd), trimmed.substring(propertyEnd+1));
    }

    /**
     * Immutable pair of the target property name and the rest of the mapper text.
     */
    public record IngestPropertyMapperTargetAndConsumer(String target, String commandLine) {}

}
