/*
 * One name and value field that MultipartBuilder writes as a form-data part.
 */
package com.garrobex.blend;

class FormPart {
  public FormPart(MultipartBuilder owner, String name, String value) {
    this.owner = owner;
    this.name = name;
    this.value = value;
  }

  final MultipartBuilder owner;

  String name;
  String value;
}
