package com.syrovia.common;

import android.content.Context;

import java.io.File;

/**
 * Finds a font file by name: a path as given, then the app's files/fonts folder, then the system
 * fonts, each with the name as given or with .ttf, .ttc or .otf added.
 */
public final class FileLocator {
    private FileLocator() {
    }

    /** The file's path, or null. The kind (5601 for fonts) is kept for callers; fonts are the one kind. */
    public static String find(String name, int kind) {
        if (StringUtils.isEmpty(name)) {
            return null;
        }
        if (new File(name).isFile()) {
            return name;
        }
        Context context = AppHelper.context();
        File[] folders = {context == null ? null : new File(context.getFilesDir(), "fonts"), new File("/system/fonts")};
        for (File folder : folders) {
            for (String suffix : new String[] {"", ".ttf", ".ttc", ".otf"}) {
                File file = folder == null ? null : new File(folder, name + suffix);
                if (file != null && file.isFile()) {
                    return file.getPath();
                }
            }
        }
        return null;
    }
}
