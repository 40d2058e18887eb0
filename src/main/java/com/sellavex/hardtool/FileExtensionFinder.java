package com.sellavex.hardtool;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the files in the given folders whose names end with one extension.
 */
public class FileExtensionFinder {

    private final String mExtension;

    public FileExtensionFinder(String extension) {
        mExtension = extension;
    }

    public List<File> findFiles(File[] folders) {
        List<File> found = new ArrayList<File>();
        for (File folder : folders) {
            // null for a folder that does not exist
            File[] files = folder.listFiles();
            if (files == null) {
                continue;
            }
            for (File file : files) {
                if (file.isFile() && file.getName().endsWith(mExtension)) {
                    found.add(file);
                }
            }
        }
        return found;
    }
}
