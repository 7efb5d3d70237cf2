package com.qualefen.base.writer;

import java.io.FileOutputStream;

/**
 * Writes one report record to the given stream.
 */
public interface IEventWriter {
    void write(FileOutputStream fos) throws Exception;
}
