/*
 * Page categories assigned by pageTypeOf, which select the back press action.
 */
package com.garrobex.blend;

enum PageType {
  DEFAULT, ABOUTBLANK, DASHBOARD, LOGIN, APP
}
