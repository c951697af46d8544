/*
 * Empty marker interface; implementations such as XmlImporter add no members.
 */
package com.telnenix.mirror.model;

public interface Importer {
}
