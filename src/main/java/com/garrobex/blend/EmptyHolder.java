/*
 * Class with no fields or behaviour, only a no-argument constructor.
 */
package com.garrobex.blend;

class EmptyHolder {
    EmptyHolder() {
    }
}
