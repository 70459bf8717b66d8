/*
 * Collects form fields and renders them as a multipart/form-data body. Example with the default
 * boundary: addField("a", "1") then build gives --*****, the disposition line for a, a blank line,
 * 1, and the closing --*****--, each line ending in CRLF. With no fields, only the closing line is
 * produced.
 */
package com.garrobex.blend;

import java.util.ArrayList;
import java.util.List;

public class MultipartBuilder {
  private List parts = new ArrayList();
  private String boundary;

  public MultipartBuilder() {
    this("*****");
  }

  public MultipartBuilder(String boundary) {
    this.boundary = boundary;
  }

  public String build() {

    String beginBoundary = "--" + boundary + "\r\n";

    StringBuilder sb = new StringBuilder();

    for (Object p : parts) {

      FormPart part = (FormPart) p;

      sb.append(beginBoundary);
      sb.append(
        "Content-Disposition: form-data; name=\"").append(part.name).append(
        "\""); //$NON-NLS-1$
      sb.append("\r\n").append("\r\n"); //$NON-NLS-1$
      sb.append(part.value);
      sb.append("\r\n"); //$NON-NLS-1$
    }
    sb.append("--").append(boundary).append("--").append("\r\n"); //$NON-NLS-1$
    return sb.toString();
  }

  public void addField(String name, String value) {
    parts.add(new FormPart(this, name, value));
  }

}
