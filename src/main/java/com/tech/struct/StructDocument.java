/*
 * Bundles a parsed Document with the path of element names that XmlDevice's reading methods take
 * next to it, so the two travel together; both are fixed at construction.
 */
package com.tech.struct;

import org.w3c.dom.Document;

/**
 * A parsed reply and its labels (Root down to the command)
 */
public class StructDocument {
    private final Document m_document;
    private final String[] m_arrayLabels;

    public StructDocument(Document document, String[] arrayLabels) {
        m_document = document;
        m_arrayLabels = arrayLabels;
    }

    public Document getDocument() {
        return m_document;
    }

    public String[] getArrayLabels() {
        return m_arrayLabels;
    }
}
