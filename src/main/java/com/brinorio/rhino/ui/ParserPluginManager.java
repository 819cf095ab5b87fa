package com.brinorio.rhino.ui;

import com.brinorio.CodeError;

import org.w3c.dom.Element;

/**
 * Asked by XmlViewParser for elements it has no item for.
 */
public interface ParserPluginManager {
    /**
     * Null when no plugin makes an item of the element.
     */
    ViewItem loadItem(XmlViewParser parser, Element element) throws CodeError;
}
