package com.telnenix.mirror.model;

/**
 * Importer for XML.
 *
 */
public class XmlImporter implements Importer {
}
