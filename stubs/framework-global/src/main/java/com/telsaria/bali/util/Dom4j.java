/* Stand-in for the framework (bali), written from the project's callers; not the maker's code. */
package com.telsaria.bali.util;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/** Reading and writing XML with dom4j. */
public final class Dom4j {

    private Dom4j() {
    }

    public static Document readDocument(String xmlString) {
        return readDocument(new StringReader(xmlString));
    }

    public static Document readDocument(Reader reader) {
        try {
            return newReader().read(reader);
        } catch (DocumentException e) {
            throw new RuntimeException("Unable to read XML", e);
        }
    }

    public static Document readDocument(InputStream stream) {
        try {
            return newReader().read(stream);
        } catch (DocumentException e) {
            throw new RuntimeException("Unable to read XML", e);
        }
    }

    public static Document readDocument(File file) {
        try {
            return newReader().read(file);
        } catch (DocumentException e) {
            throw new RuntimeException("Unable to read XML from " + file, e);
        }
    }

    private static SAXReader newReader() {
        SAXReader reader = new SAXReader();
        try {
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (org.xml.sax.SAXException ignored) {
            // the parser does not know the feature
        }
        return reader;
    }

    public static String writeDocument(Document doc, boolean prettyPrint) {
        StringWriter writer = new StringWriter();
        writeDocument(doc, prettyPrint, writer);
        return writer.toString();
    }

    public static void writeDocument(Document doc, boolean prettyPrint, Writer writer) {
        OutputFormat format = prettyPrint ? OutputFormat.createPrettyPrint() : OutputFormat.createCompactFormat();
        try {
            XMLWriter xmlWriter = new XMLWriter(writer, format);
            xmlWriter.write(doc);
            xmlWriter.flush();
        } catch (IOException e) {
            throw new RuntimeException("Unable to write XML", e);
        }
    }

    public static void writeDocument(Document doc, boolean prettyPrint, OutputStream stream) {
        writeDocument(doc, prettyPrint, new OutputStreamWriter(stream, StandardCharsets.UTF_8));
    }

    public static List<Element> elements(Element element) {
        return new ArrayList<>(element.elements());
    }

    public static List<Element> elements(Element element, String name) {
        return new ArrayList<>(element.elements(name));
    }

    public static List<org.dom4j.Attribute> attributes(Element element) {
        return new ArrayList<>(element.attributes());
    }

    /** Calls the visitor for every attribute of the element and of all elements below it. */
    public static void walkAttributesRecursive(Element element, java.util.function.BiConsumer<Element, org.dom4j.Attribute> visitor) {
        for (org.dom4j.Attribute attribute : element.attributes()) {
            visitor.accept(element, attribute);
        }
        for (Element child : element.elements()) {
            walkAttributesRecursive(child, visitor);
        }
    }
}
