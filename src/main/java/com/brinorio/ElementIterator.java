package com.brinorio;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Iterates over the direct child elements of an element, in document order, optionally only those
 * with a given tag name. Text, comments and deeper descendants are skipped.
 */
public class ElementIterator implements Iterable<Element> {
    private final Element parent;
    private final String tag;

    public ElementIterator(Element parent) {
        this(parent, null);
    }

    /**
     * A null tag matches every child element.
     */
    public ElementIterator(Element parent, String tag) {
        this.parent = parent;
        this.tag = tag;
    }

    /**
     * The first direct child element named tag, or null when there is none.
     */
    public static Element getFirstChild(Element parent, String tag) {
        Iterator<Element> it = new ElementIterator(parent, tag).iterator();
        return it.hasNext() ? it.next() : null;
    }

    @Override
    public Iterator<Element> iterator() {
        final NodeList children = parent.getChildNodes();
        return new Iterator<Element>() {
            private int index = advance(0);

            private int advance(int from) {
                int i = from;
                while (i < children.getLength() && !matches(children.item(i))) {
                    i++;
                }
                return i;
            }

            @Override
            public boolean hasNext() {
                return index < children.getLength();
            }

            @Override
            public Element next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                Element element = (Element) children.item(index);
                index = advance(index + 1);
                return element;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    private boolean matches(Node node) {
        return node.getNodeType() == Node.ELEMENT_NODE && (tag == null || tag.equals(((Element) node).getTagName()));
    }
}
