/*
 * Accepts file names ending in any of the given extensions, ignoring case. Each extension is
 * lowercased, trimmed and prefixed with a dot, so "JPG" matches "photo.jpg" but not "photojpg".
 * The directory argument is ignored.
 */
package com.garrobex.blend.util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class ExtensionFilter implements FilenameFilter {
  private Set<String> extensions = new HashSet<>();

  public ExtensionFilter(String... exts) {
    for (String ext : exts) {
      extensions.add("." + ext.toLowerCase(Locale.US).trim());
    }
  }

  @Override
  public boolean accept(File dir, String name) {
    for (String ext : extensions) {
      if (name.toLowerCase(Locale.US).endsWith(ext)) {
        return true;
      }
    }
    return false;
  }
}
