package com.telnenix.mirror.server;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.StringBuilderWriter;

/**
 * A simple class that reads everything from an {@link InputStream} and spits a String containing
 * everything thrown from that stream.
 */
class AsyncStreamReader implements Callable<String> {

    private final InputStream mStream;

    public AsyncStreamReader(InputStream stream) {
        mStream = stream;
    }

    /**
     * Blocks until the stream ends, then closes it. Bytes are decoded with the platform default
     * charset.
     */
    @Override
    public String call() throws IOException {
        StringBuilderWriter writer = new StringBuilderWriter();
        IOUtils.copy(mStream, writer);
        mStream.close();
        writer.close();
        return writer.toString();
    }
}
