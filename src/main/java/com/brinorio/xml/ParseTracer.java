/*
 * Keeps a per-thread text for the current source position, built from the file name and line that
 * XmlHelper stores as user data on documents and elements. Parsers call setSourcePosition as they
 * reach each element and clear when done. Code that builds errors reads the text through
 * getSourcePosition.
 */
package com.brinorio.xml;

import org.w3c.dom.Element;

/**
 * Holds the source position (file and line) of the element being worked on, so that a CodeError
 * made meanwhile can say where the problem is. The position is kept per thread; parsers set it as
 * they reach each element and clear it when they are done.
 */
public class ParseTracer {
    // User data keys that XmlHelper.parse puts on the document (file) and on each element (line).
    static final String FILE_KEY = "com.brinorio.xml.file";
    /**
     * The line is stored as an Integer; any other kind of value is treated as an unknown line.
     */
    static final String LINE_KEY = "com.brinorio.xml.line";

    /**
     * Each thread sees only its own position, so a position that is not cleared stays with that
     * thread for later errors.
     */
    private static final ThreadLocal<String> position = new ThreadLocal<String>();

    /**
     * Takes the position from an element read by XmlHelper.parse. An element without one, such as
     * one built in code, clears the position rather than leaving an older one in place.
     */
    public static void setSourcePosition(Element element) {
        Object line = element.getUserData(LINE_KEY);
        // A detached element with no owner document gives no file name.
        Object fileName = element.getOwnerDocument() == null ? null : element.getOwnerDocument().getUserData(FILE_KEY);
        setSourcePosition((String) fileName, line instanceof Integer ? (Integer) line : 0);
    }

    /**
     * A line of 0 or less means the line is unknown.
     */
    static void setSourcePosition(String fileName, int line) {
        String text;
        if (line > 0) {
            text = (fileName == null ? "" : fileName + " ") + "line " + line;
        } else {
            // With an unknown line only the file name is kept; with neither, text is null and the
            // position is removed.
            text = fileName;
        }
        if (text == null) {
            position.remove();
        } else {
            position.set(text);
        }
    }

    /**
     * The current position, for example "main.view.xml line 12", or null when none is set.
     */
    public static String getSourcePosition() {
        return position.get();
    }

    public static void clear() {
        position.remove();
    }
}
