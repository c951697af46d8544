package com.telnenix.mirror.model;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

/**
 * The header of a resource pack: a properties file with the package, the resource version, the
 * dex state and the name of the dex manager that wrote it.
 */
public class ResourceHeader {

    private final Properties mProps;

    private ResourceHeader(Properties props) {
        mProps = props;
    }

    public static ResourceHeader fromHeaderFile(File headerFile) throws IOException {
        Properties props = new Properties();
        try (Reader reader = new FileReader(headerFile)) {
            props.load(reader);
        }
        return new ResourceHeader(props);
    }

    public String getDexManagerName() {
        return mProps.getProperty("dexManagerName");
    }
}
