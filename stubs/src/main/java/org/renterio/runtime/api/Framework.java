/*
 * Stand-in of the Renterio platform: the runtime. It holds the platform properties and the services by type, wires
 * the platform's own services, and deploys the plug-ins listed by the "Renterio-Component:" header of every
 * META-INF/MANIFEST.MF on the class path: it instantiates each component's implementation, registers the services it
 * provides and its extension points, hands each extension to its target point, then starts the components in order.
 */
package org.renterio.runtime.api;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.Manifest;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.renterio.common.xmap.XMap;
import org.renterio.ecm.automation.AutomationService;
import org.renterio.ecm.automation.OperationDescriptor;
import org.renterio.ecm.core.api.CoreSession;
import org.renterio.ecm.core.api.RenterioException;
import org.renterio.ecm.core.bulk.BulkActionDescriptor;
import org.renterio.ecm.core.bulk.BulkAdminService;
import org.renterio.ecm.core.bulk.BulkService;
import org.renterio.ecm.core.bulk.BulkServiceImpl;
import org.renterio.ecm.core.bulk.ScrollDescriptor;
import org.renterio.ecm.core.bulk.StreamProcessorDescriptor;
import org.renterio.ecm.core.schema.FacetDescriptor;
import org.renterio.ecm.core.schema.SchemaDescriptor;
import org.renterio.ecm.core.schema.SchemaManager;
import org.renterio.ecm.platform.usermanager.UserManager;
import org.renterio.runtime.model.ComponentContext;
import org.renterio.runtime.model.DefaultComponent;
import org.renterio.runtime.model.Descriptor;
import org.renterio.runtime.services.config.ConfigurationService;
import org.w3c.dom.Element;

public final class Framework {

    private static final Logger log = LogManager.getLogger(Framework.class);

    public static final String COMPONENT_HEADER = "Renterio-Component";

    protected static final Properties properties = new Properties();

    protected static final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

    protected static final Map<String, DefaultComponent> components = new LinkedHashMap<>();

    // "component#point" -> the descriptor class of that extension point
    protected static final Map<String, Class<?>> extensionPoints = new LinkedHashMap<>();

    protected static boolean started;

    private Framework() {
    }

    public static <T> T getService(Class<T> type) {
        return type.cast(services.get(type));
    }

    public static Properties getProperties() {
        return properties;
    }

    public static String getProperty(String key) {
        return properties.getProperty(key);
    }

    public static String getProperty(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    public static synchronized void start() {
        if (started) {
            return;
        }
        services.put(ConfigurationService.class, new ConfigurationService());
        SchemaManager schemaManager = new SchemaManager();
        services.put(SchemaManager.class, schemaManager);
        addComponent("org.renterio.ecm.core.schema.TypeService", schemaManager,
                Map.of("schema", SchemaDescriptor.class, "facet", FacetDescriptor.class));
        services.put(CoreSession.class, new CoreSession());
        services.put(UserManager.class, new UserManager());
        BulkServiceImpl bulkService = new BulkServiceImpl();
        services.put(BulkService.class, bulkService);
        services.put(BulkAdminService.class, bulkService);
        addComponent("org.renterio.ecm.core.bulk", bulkService, Map.of("actions", BulkActionDescriptor.class,
                "streamProcessor", StreamProcessorDescriptor.class, "scroll", ScrollDescriptor.class));
        AutomationService automation = new AutomationService();
        services.put(AutomationService.class, automation);
        addComponent("org.renterio.ecm.core.operation.OperationServiceComponent", automation,
                Map.of("operations", OperationDescriptor.class));
        deployManifests();
        components.forEach((name, component) -> component.start(new ComponentContext(name)));
        started = true;
    }

    public static synchronized void shutdown() throws InterruptedException {
        List<String> names = new ArrayList<>(components.keySet());
        Collections.reverse(names);
        for (String name : names) {
            components.get(name).stop(new ComponentContext(name));
        }
        components.clear();
        extensionPoints.clear();
        services.clear();
        started = false;
    }

    protected static void addComponent(String name, DefaultComponent component, Map<String, Class<?>> points) {
        components.put(name, component);
        points.forEach((point, descriptor) -> extensionPoints.put(name + "#" + point, descriptor));
    }

    protected static void deployManifests() {
        List<Element> extensions = new ArrayList<>();
        try {
            ClassLoader loader = Framework.class.getClassLoader();
            for (URL url : Collections.list(loader.getResources("META-INF/MANIFEST.MF"))) {
                String header;
                try (InputStream in = url.openStream()) {
                    header = new Manifest(in).getMainAttributes().getValue(COMPONENT_HEADER);
                }
                if (header == null) {
                    continue;
                }
                for (String file : header.split(",")) {
                    URL resource = loader.getResource(file.trim());
                    if (resource == null) {
                        throw new RenterioException("Component file not found: " + file.trim());
                    }
                    log.debug("Deploying component file: {}", resource);
                    try (InputStream in = resource.openStream()) {
                        extensions.addAll(deployComponent(
                                DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement()));
                    }
                }
            }
        } catch (RenterioException e) {
            throw e;
        } catch (Exception e) {
            throw new RenterioException("Cannot deploy the plug-ins", e);
        }
        // extensions are handed on once every component and point is known
        for (Element extension : extensions) {
            String target = extension.getAttribute("target");
            String point = extension.getAttribute("point");
            Class<?> descriptorClass = extensionPoints.get(target + "#" + point);
            if (descriptorClass == null) {
                throw new RenterioException("Unknown extension point: " + point + " of component: " + target);
            }
            for (Element contribution : XMap.children(extension, null)) {
                components.get(target).registerContribution((Descriptor) XMap.load(descriptorClass, contribution),
                        point);
            }
        }
    }

    protected static List<Element> deployComponent(Element component) throws ReflectiveOperationException {
        String name = component.getAttribute("name");
        for (Element implementation : XMap.children(component, "implementation")) {
            DefaultComponent instance = (DefaultComponent) Class.forName(implementation.getAttribute("class"))
                                                                .getDeclaredConstructor()
                                                                .newInstance();
            components.put(name, instance);
            for (Element service : XMap.children(component, "service")) {
                for (Element provide : XMap.children(service, "provide")) {
                    services.put(Class.forName(provide.getAttribute("interface")), instance);
                }
            }
        }
        for (Element point : XMap.children(component, "extension-point")) {
            for (Element object : XMap.children(point, "object")) {
                extensionPoints.put(name + "#" + point.getAttribute("name"),
                        Class.forName(object.getAttribute("class")));
            }
        }
        return XMap.children(component, "extension");
    }
}
