/*
 * Gives every thread it creates the same name, so threads from one factory can be told apart only
 * by their ids.
 */
package com.garrobex.ids;

import java.util.concurrent.ThreadFactory;

class NamedThreadFactory implements ThreadFactory {
    private final String name;

    NamedThreadFactory(String name) {
        this.name = name;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(runnable, this.name);
    }
}
