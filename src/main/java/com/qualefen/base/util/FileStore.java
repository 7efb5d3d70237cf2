package com.qualefen.base.util;

import java.io.File;

/**
 * Where a component keeps its files.
 */
public interface FileStore {

    File getFilesDir();
}
