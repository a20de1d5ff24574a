/*
 * Stand-in of the Renterio platform: binds a contribution element to a class annotated with XObject, XNode and
 * XNodeList.
 */
package org.renterio.common.xmap;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.renterio.common.xmap.annotation.XNode;
import org.renterio.common.xmap.annotation.XNodeList;
import org.renterio.common.xmap.annotation.XObject;
import org.renterio.ecm.core.api.RenterioException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class XMap {

    private XMap() {
    }

    public static <T> T load(Class<T> type, Element element) {
        try {
            var constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T object = constructor.newInstance();
            for (Class<?> c = type; c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    XNode node = field.getAnnotation(XNode.class);
                    XNodeList list = field.getAnnotation(XNodeList.class);
                    Object value = node != null ? readNode(field.getType(), element, node.value())
                            : list != null ? readList(list, element) : null;
                    if (value != null) {
                        field.setAccessible(true);
                        field.set(object, value);
                    }
                }
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new RenterioException("Cannot bind <" + element.getTagName() + "> to " + type.getName(), e);
        }
    }

    protected static Object readNode(Class<?> type, Element element, String path) throws ReflectiveOperationException {
        if (path.isEmpty() || ".".equals(path)) {
            return convert(type, element);
        }
        int at = path.indexOf('@');
        Element target = at == 0 ? element : child(element, at < 0 ? path : path.substring(0, at));
        if (target == null) {
            return null;
        }
        if (at < 0) {
            return convert(type, target);
        }
        String attribute = path.substring(at + 1);
        return target.hasAttribute(attribute) ? convert(type, target.getAttribute(attribute)) : null;
    }

    @SuppressWarnings("unchecked")
    protected static Object readList(XNodeList list, Element element) throws ReflectiveOperationException {
        Collection<Object> values = (Collection<Object>) list.type().getDeclaredConstructor().newInstance();
        for (Element child : children(element, list.value())) {
            values.add(convert(list.componentType(), child));
        }
        return values;
    }

    protected static Object convert(Class<?> type, Element element) throws ReflectiveOperationException {
        return type.isAnnotationPresent(XObject.class) ? load(type, element)
                : convert(type, element.getTextContent().trim());
    }

    protected static Object convert(Class<?> type, String text) throws ReflectiveOperationException {
        if (type == String.class) {
            return text;
        } else if (type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf(text);
        } else if (type == int.class || type == Integer.class) {
            return Integer.valueOf(text);
        }
        // a value class built from one String
        var constructor = type.getDeclaredConstructor(String.class);
        constructor.setAccessible(true);
        return constructor.newInstance(text);
    }

    protected static Element child(Element element, String name) {
        List<Element> children = children(element, name);
        return children.isEmpty() ? null : children.get(0);
    }

    public static List<Element> children(Element element, String name) {
        List<Element> children = new ArrayList<>();
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e && (name == null || name.equals(e.getTagName()))) {
                children.add(e);
            }
        }
        return children;
    }
}
