/*
 * Builds DOM documents through SAX rather than a DOM parser, so each element can carry the line of
 * its start tag and errors are collected instead of ending the parse. parse creates an empty
 * document, tags it with the file name and a live error list, and lets DomBuilder fill it from SAX
 * events. addError turns each SAX problem into a CodeError while ParseTracer holds that file and
 * line. getErrors later reads the same list back from the document.
 */
package com.brinorio.xml;

import com.brinorio.CodeError;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the XML files of a business app package into DOM documents that remember where each
 * element came from (see ParseTracer), and that keep their XML errors instead of failing outright.
 */
public class XmlHelper {
    /**
     * Key of the error list stored as user data on the document and read back by getErrors.
     */
    private static final String ERRORS_KEY = "com.brinorio.xml.errors";

    /**
     * Parses the stream and closes it. Malformed XML does not throw: the elements read before the
     * problem are kept and the problem is recorded as a CodeError naming the file and line, for
     * getErrors. Only when not even the root element could be read is an IOException thrown, as it
     * is for a failure to read the stream. Leaves ParseTracer cleared.
     *
     * @param fileName the name used in source positions, e.g. "schema.xml"
     */
    public static Document parse(InputStream in, String fileName) throws IOException {
        // The same list object goes to the document, to DomBuilder and to addError, so errors
        // found during the parse show up through getErrors.
        List<CodeError> errors = new ArrayList<CodeError>();
        Document document;
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            document.setUserData(ParseTracer.FILE_KEY, fileName, null);
            document.setUserData(ERRORS_KEY, errors, null);

            SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
            try {
                parser.parse(new InputSource(in), new DomBuilder(document, fileName, errors));
            } catch (SAXParseException e) {
                addError(errors, fileName, e.getLineNumber(), e);
            } catch (SAXException e) {
                // Other SAX failures carry no line, so the position is the file name alone.
                addError(errors, fileName, 0, e);
            }
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException("No XML parser available", e);
        } finally {
            // Runs on every path, so the stream is closed and no position is left on the thread,
            // even when an exception propagates.
            ParseTracer.clear();
            in.close();
        }
        // A fatal error before the first start tag leaves no root, and the first recorded error
        // then becomes the exception message.
        if (document.getDocumentElement() == null) {
            throw new IOException(errors.isEmpty() ? fileName + ": no root element" : errors.get(0).getMessage());
        }
        return document;
    }

    /**
     * The XML errors parse recorded on the document, in the order found; empty for a document
     * that parsed cleanly or did not come from parse.
     */
    @SuppressWarnings("unchecked")
    public static List<CodeError> getErrors(Document document) {
        Object errors = document.getUserData(ERRORS_KEY);
        // Only parse stores a value under this key, and it is always this list type, so the
        // unchecked cast holds.
        return errors == null ? Collections.<CodeError>emptyList() : (List<CodeError>) errors;
    }

    private static void addError(List<CodeError> errors, String fileName, int line, SAXException e) {
        // The position has to be set before the CodeError is built, as ParseTracer describes. It
        // is cleared afterwards so it does not attach to unrelated later errors.
        ParseTracer.setSourcePosition(fileName, line);
        // An exception without a message is wrapped as is rather than given a null message.
        errors.add(e.getMessage() == null ? new CodeError(e) : new CodeError(e.getMessage(), e));
        ParseTracer.clear();
    }

    /**
     * Builds the DOM from SAX events, putting the line of each start tag on its element.
     */
    private static class DomBuilder extends DefaultHandler {
        private final Document document;
        private final String fileName;
        private final List<CodeError> errors;
        /**
         * Stays null when the parser supplies no locator, and elements then get no line.
         */
        private Locator locator;
        /**
         * The node that new elements and text are appended to; it starts at the document and moves
         * down and up with start and end tags.
         */
        private Node current;

        DomBuilder(Document document, String fileName, List<CodeError> errors) {
            this.document = document;
            this.fileName = fileName;
            this.errors = errors;
            this.current = document;
        }

        @Override
        public void setDocumentLocator(Locator locator) {
            this.locator = locator;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            // Uses the qualified name as written, or the local name when the parser left it empty;
            // attribute names are chosen the same way.
            Element element = document.createElement(qName.length() > 0 ? qName : localName);
            for (int i = 0; i < attributes.getLength(); i++) {
                String name = attributes.getQName(i);
                element.setAttribute(name.length() > 0 ? name : attributes.getLocalName(i), attributes.getValue(i));
            }
            if (locator != null) {
                element.setUserData(ParseTracer.LINE_KEY, Integer.valueOf(locator.getLineNumber()), null);
            }
            // The first element appended to the document becomes its document element, which parse
            // checks for.
            current.appendChild(element);
            current = element;
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            // After the root element closes, current is back at the document.
            current = current.getParentNode();
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            // Text outside the root, such as whitespace around it, is dropped, because a DOM
            // document cannot hold text nodes directly.
            if (current == document) {
                return;
            }
            // The parser may hand one run of text over in pieces; they are joined into one node.
            Node last = current.getLastChild();
            // Text after a child element starts a new node, because the last child is then that
            // element.
            if (last instanceof Text) {
                ((Text) last).appendData(new String(ch, start, length));
            } else {
                current.appendChild(document.createTextNode(new String(ch, start, length)));
            }
        }

        @Override
        public void error(SAXParseException e) {
            // Recoverable errors are recorded and parsing goes on. Fatal errors keep
            // DefaultHandler's behaviour of throwing, which parse catches, and warnings are
            // ignored.
            addError(errors, fileName, e.getLineNumber(), e);
        }
    }
}
