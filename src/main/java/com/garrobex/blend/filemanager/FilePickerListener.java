/*
 * Callback that WebFileManager invokes to ask for a file picker, after storing the target path.
 */
package com.garrobex.blend.filemanager;

public interface FilePickerListener {

    void showFilePicker();

}
