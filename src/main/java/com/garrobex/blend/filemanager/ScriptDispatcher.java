/*
 * Runnable posted by ProgressReporter that wraps one JSON message in a call to
 * androidFileManager.fileTransferProgress and runs it through the reporter's WebCaller. The
 * generated script first checks that androidFileManager and its fileTransferProgress member are
 * defined, so a page without them skips the call.
 */
package com.garrobex.blend.filemanager;

import com.garrobex.blend.util.StringEscape;

class ScriptDispatcher implements Runnable {
    final ProgressReporter reporter;

    final String script;

    ScriptDispatcher(ProgressReporter reporter, String script) {
        this.reporter = reporter;
        this.script = script;
    }

    @Override
    public void run() {
        StringBuilder builder = new StringBuilder();
        builder.append("if (typeof androidFileManager !== \"undefined\" && ")
                .append("androidFileManager.fileTransferProgress !== undefined) { \n")
                .append("androidFileManager.fileTransferProgress(");
        StringEscape.appendQuoted(builder, script);
        builder.append(");")
                .append("\n } \n");
        reporter.webCaller.executeScript(builder.toString());
    }
}
