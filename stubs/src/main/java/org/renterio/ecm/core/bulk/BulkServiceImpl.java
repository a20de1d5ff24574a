/*
 * Stand-in of the Renterio platform: the bulk service. A submitted command is validated by its action's validation
 * class, its ids are scrolled (the documents its query selects, or the generic scroll registered under the action's
 * name), cut into buckets written to the stream "bulk/<action>", and the computations of the contributed stream
 * processors consume the streams they are mapped to, synchronously, until no record is left; the deltas sent to
 * STATUS_STREAM are merged into the command's status.
 */
package org.renterio.ecm.core.bulk;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.renterio.ecm.core.api.CoreSession;
import org.renterio.ecm.core.api.DocumentModel;
import org.renterio.ecm.core.api.scroll.Scroll;
import org.renterio.ecm.core.api.scroll.ScrollRequest;
import org.renterio.ecm.core.bulk.message.BulkBucket;
import org.renterio.ecm.core.bulk.message.BulkCommand;
import org.renterio.ecm.core.bulk.message.BulkStatus;
import org.renterio.lib.stream.computation.AbstractComputation;
import org.renterio.lib.stream.computation.ComputationContext;
import org.renterio.lib.stream.computation.Record;
import org.renterio.lib.stream.computation.Topology;
import org.renterio.runtime.api.Framework;
import org.renterio.runtime.model.ComponentContext;
import org.renterio.runtime.model.DefaultComponent;
import org.renterio.runtime.stream.StreamProcessorTopology;

public class BulkServiceImpl extends DefaultComponent implements BulkService, BulkAdminService {

    private static final Logger log = LogManager.getLogger(BulkServiceImpl.class);

    public static final String STATUS_STREAM = "bulk/status";

    protected record Consumer(AbstractComputation computation, ComputationContext context) {
    }

    protected final Map<String, List<Consumer>> consumers = new HashMap<>();

    protected final Map<String, BulkCommand> commands = new HashMap<>();

    protected final Map<String, BulkStatus> statuses = new HashMap<>();

    protected final Deque<Map.Entry<String, Record>> pending = new ArrayDeque<>();

    @Override
    public void start(ComponentContext context) {
        for (StreamProcessorDescriptor processor : this.<StreamProcessorDescriptor> getDescriptors("streamProcessor")) {
            Topology topology = ((StreamProcessorTopology) newInstance(processor.className)).getTopology(Map.of());
            for (Topology.Entry entry : topology.getEntries()) {
                Map<String, String> streams = new HashMap<>();
                entry.mapping().forEach(m -> streams.put(m.substring(0, m.indexOf(':')), m.substring(m.indexOf(':') + 1)));
                consumers.computeIfAbsent(streams.get(AbstractComputation.INPUT_1), s -> new ArrayList<>())
                         .add(new Consumer(entry.supplier().get(),
                                 new ComputationContext(streams, (s, r) -> pending.add(Map.entry(s, r)))));
            }
        }
    }

    @Override
    public synchronized String submit(BulkCommand command) {
        BulkActionDescriptor action = getDescriptor("actions", command.getAction());
        if (action == null) {
            throw new IllegalArgumentException("Unknown bulk action: " + command.getAction());
        }
        if (action.validationClass != null) {
            ((AbstractBulkActionValidation) newInstance(action.validationClass)).validate(command);
        }
        if (command.getBucketSize() <= 0) {
            command.setBucketSize(action.bucketSize);
        }
        if (command.getBatchSize() <= 0) {
            command.setBatchSize(action.batchSize);
        }
        commands.put(command.getId(), command);
        BulkStatus status = new BulkStatus(command.getId());
        statuses.put(command.getId(), status);
        List<String> ids = scroll(command);
        status.setTotal(ids.size());
        status.setState(ids.isEmpty() ? BulkStatus.State.COMPLETED : BulkStatus.State.RUNNING);
        for (int i = 0; i < ids.size(); i += command.getBucketSize()) {
            BulkBucket bucket = new BulkBucket(command.getId(),
                    ids.subList(i, Math.min(ids.size(), i + command.getBucketSize())));
            pending.add(Map.entry("bulk/" + command.getAction(),
                    Record.of(command.getId(), BulkCodecs.getBucketCodec().encode(bucket))));
        }
        while (!pending.isEmpty()) {
            Map.Entry<String, Record> next = pending.poll();
            if (STATUS_STREAM.equals(next.getKey())) {
                BulkStatus delta = BulkCodecs.getStatusCodec().decode(next.getValue().getData());
                statuses.get(delta.getId()).merge(delta);
                continue;
            }
            for (Consumer consumer : consumers.getOrDefault(next.getKey(), List.of())) {
                try {
                    consumer.computation().processRecord(consumer.context(), AbstractComputation.INPUT_1,
                            next.getValue());
                } catch (RuntimeException e) {
                    log.error("Computation: {} failed on stream: {}", consumer.computation().name(), next.getKey(), e);
                    BulkBucket bucket = BulkCodecs.getBucketCodec().decode(next.getValue().getData());
                    BulkStatus delta = BulkStatus.deltaOf(bucket.getCommandId());
                    delta.setProcessed(bucket.getIds().size());
                    delta.inError(bucket.getIds().size(), e.getMessage(), 0);
                    statuses.get(delta.getId()).merge(delta);
                }
            }
        }
        return command.getId();
    }

    protected List<String> scroll(BulkCommand command) {
        if (!command.useGenericScroller()) {
            return Framework.getService(CoreSession.class)
                            .query(command.getQuery())
                            .stream()
                            .map(DocumentModel::getId)
                            .toList();
        }
        ScrollDescriptor descriptor = getDescriptor("scroll", command.getAction());
        if (descriptor == null) {
            throw new IllegalArgumentException("No generic scroll for action: " + command.getAction());
        }
        List<String> ids = new ArrayList<>();
        try (Scroll scroll = (Scroll) newInstance(descriptor.className)) {
            scroll.init(new ScrollRequest(command.getQuery(), command.getBucketSize()), Map.of());
            while (scroll.hasNext()) {
                ids.addAll(scroll.next());
            }
        }
        return ids;
    }

    public BulkCommand getCommand(String commandId) {
        return commands.get(commandId);
    }

    @Override
    public BulkStatus getStatus(String commandId) {
        return statuses.get(commandId);
    }

    @Override
    public int getBucketSize(String action) {
        return this.<BulkActionDescriptor> getDescriptor("actions", action).bucketSize;
    }

    protected static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot instantiate: " + className, e);
        }
    }
}
