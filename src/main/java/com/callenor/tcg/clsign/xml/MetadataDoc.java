package com.callenor.tcg.clsign.xml;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The metadata to sign as XML: a root element named rootName with one child element per map
 * entry. A value that is itself a map gives nested elements; any other value is the text.
 */
public class MetadataDoc {

    private String RootName;
    private Map<String, Object> Metadata;

    private MetadataDoc(String rootName, Map<String, Object> metadata) {
        RootName = rootName;
        Metadata = metadata;
    }

    public static MetadataDoc createMetadataDocFromBean(String rootName, Map<String, Object> metadata) {
        return new MetadataDoc(rootName, metadata);
    }

    /**
     * Appends the root element to the given document, so it suits a new empty document.
     */
    public void toXMLDocument(Document document) {
        Element root = document.createElement(RootName);
        appendEntries(document, root, Metadata);
        document.appendChild(root);
    }

    private void appendEntries(Document document, Element parent, Map<?, ?> entries) {
        if (entries == null) {
            return;
        }
        for (Map.Entry<?, ?> entry : entries.entrySet()) {
            Element element = document.createElement(String.valueOf(entry.getKey()));
            Object value = entry.getValue();
            if (value instanceof Map) {
                appendEntries(document, element, (Map<?, ?>) value);
            } else if (value != null) {
                element.appendChild(document.createTextNode(value.toString()));
            }
            parent.appendChild(element);
        }
    }
}
