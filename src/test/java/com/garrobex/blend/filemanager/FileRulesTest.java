/*
 * Checks three rules of DownloadFileUtils on Robolectric's file system: picking a free file name
 * in a folder, taking the file name out of a Content-Disposition header, and choosing the download
 * folder from a boolean.
 */
package com.garrobex.blend.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aTakenNameGetsTheNextFreeNumberBeforeItsExtension() throws Exception {
        File dir = DownloadFileUtils.getDownloadDirectory(context, true);
        // The folder may not exist yet, and createNewFile below would throw an IOException without
        // it.
        dir.mkdirs();
        assertEquals("notes.txt", DownloadFileUtils.findUniqueFileName("notes.txt", dir));
        new File(dir, "notes.txt").createNewFile();
        new File(dir, "notes(1).txt").createNewFile();
        // With notes.txt and notes(1).txt both taken, the count goes on to 2 and stays in front of
        // the .txt extension.
        assertEquals("notes(2).txt", DownloadFileUtils.findUniqueFileName("notes.txt", dir));
        new File(dir, "notes").createNewFile();
        // A name with no dot gets the number at its very end.
        assertEquals("notes(1)", DownloadFileUtils.findUniqueFileName("notes", dir));
    }

    @Test
    public void theFileNameComesDecodedFromAContentDispositionQuotedOrNot() {
        // The unquoted value is percent-decoded, so %20 becomes a space; the quoted one below only
        // loses its quotes.
        assertEquals("my file.txt", DownloadFileUtils.getDecodedContentDispositionFilename("attachment; filename=my%20file.txt"));
        assertEquals("report.pdf", DownloadFileUtils.getDecodedContentDispositionFilename("attachment; filename=\"report.pdf\""));
        assertNull(DownloadFileUtils.getDecodedContentDispositionFilename("inline"));
    }

    @Test
    public void personalFilesGoToPublicDownloadsAndEnterpriseFilesToThePrivateTempFolder() {
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                DownloadFileUtils.getDownloadDirectory(context, true));
        assertEquals(new File(context.getExternalFilesDir(null), "temp"), DownloadFileUtils.getDownloadDirectory(context, false));
    }
}
