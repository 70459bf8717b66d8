package com.garrobex.blend.filemanager;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Common utilities to help out with resolving mime types and file names and
 * managing files.
 *
 */
public class DownloadFileUtils
{
   /**
    * Pattern to find the file name in a content disposition header.
    */
   private static final Pattern CONTENT_DISPOSITION_PATTERN = Pattern.compile(
         "attachment;\\s*filename\\s*=\\s*\"?([^\"]*)");
   
   /**
    * Locates the preferred directory to save downloads to.
    * @param context - Context to resolve the private data directory with
    * @param usePublic true to access the public download directory, false
    *       to use our private directory
    * @return Directory to save downloads to
    */
   public static File getDownloadDirectory(final Context context, boolean usePublic)
   {
      // Stays null when the chosen directory is unavailable, and callers treat null as a disk
      // error.
      File result = null;

      if (usePublic)
      {
         // The public Downloads directory is returned as is and is not created if missing.
         result = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
      }
      else
      {
         // Try and save the file to the same path as the application
         final File baseDirectory = context.getExternalFilesDir(null);
         // getExternalFilesDir returns null when external storage is not available.
         if (baseDirectory != null)
         {
            // Specially carve out that we're downloading our stuff to Temp
            result = new File(baseDirectory + File.separator + "temp");
            // mkdir creates only the final "temp" level. The base directory already exists at this
            // point.
            if (result != null && !result.exists())
            {
               if (!result.mkdir())
               {
                  result = null;
               }

            }
         }
      }
      
      return result;
   }
   
   /**
    * @param uri - Uri to figure out the mime type for
    * @return Best guess at the uri's mime type based on the file extension in
    * 		the uri
    */
   public static String getMimeType(Uri uri)
   {
      String result = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
            MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
      if (result == null)
      {
         result = "*/*";
      }

      return result;
   }
   
   /**
    * Attempts to parse a file name from a url. Extracts everything after the
    * last '/'. If there is no file name present, fileName will be
    * "blend_default.bin"
    * @param url URL to get file name from
    * @return String with clean file name
    */
   static String getFileNameFromUrl(String url)
   {
      // A trailing slash means there is no file name to take.
      if (url == null || url.endsWith("/"))
      {
         return "blend_default.bin";
      }

      String fileName = null;

      // With no '/' at all, lastIndexOf gives -1, so startIndex is 0 and the default name is used.
      // "a/b%20c.txt" yields "b c.txt".
      int startIndex = url.lastIndexOf('/') + 1;
      if (startIndex > 0)
      {
         fileName = url.substring(startIndex);
         // URLDecoder also turns '+' into a space. If decoding fails, the still-encoded name is
         // kept.
         try
         {
            // Turns %20 into spaces and other
            // url-encoded characters into something more readable
            fileName = URLDecoder.decode(fileName, "UTF-8");
         }
         catch (UnsupportedEncodingException e)
         {
            // Ignore UnsupportedEncodingException
         }
      }
      if (fileName == null)
      {
         // if there is no '/' in the url, there is no file
         // name present
         fileName = "blend_default.bin";
      }

      return fileName;
   }
   
   /**
    * Searches the path for file names matching <code>baseFileName</code> and
    * returns a unique name based on a pattern similar to Android's download
    * manager.
    * @param baseFileName File name to find a unique match for
    * @param downloadDirectory Directory to look for existing files in
    * @return A new unique filename or <code>null</code> if we weren't able to find 
    * 		a unique file name.
    */
   public static String findUniqueFileName(String baseFileName, File downloadDirectory)
   {
      // A name that is not taken yet is returned unchanged.
      String targetFileName = baseFileName;

      // See if the file name we have exists already
      File existing = new File(downloadDirectory, targetFileName);
      if (existing.exists())
      {
         // Break up the file name into a prefix and an extension so we can
         // insert (n) before the extension

         // Search for last '.' in file name
         final int lastDotIndex = baseFileName.lastIndexOf('.');
         String baseName;
         String extension;
         if (lastDotIndex >= 0)
         {
            baseName = baseFileName.substring(0, lastDotIndex);
            extension = baseFileName.substring(lastDotIndex);
         }
         else
         {
            baseName = baseFileName;
            extension = "";
         }

         // Check for a unique filename using increasing (n) values up to (999)
         int index = 1;
         boolean foundUniqueFileName = false;
         // Tries (1) through (999) in order and stops at the first free name.
         while (!foundUniqueFileName && (index < 1000))
         {
            // Generate a path and check for existing file
            StringBuilder sb = new StringBuilder(baseName);
            sb.append('(');
            sb.append(index++);
            sb.append(')');
            sb.append(extension);
            targetFileName = sb.toString();

            existing = new File(downloadDirectory, targetFileName);
            if (!existing.exists())
            {
            	foundUniqueFileName = true;
            }
         }

         // All 999 candidates exist, so null tells the caller to give up.
         if (!foundUniqueFileName)
         {
            // Could not find a unique name, give up
        	targetFileName = null;
         }
      }

      return targetFileName;
   }
   
   
   /**
    * Attempts to extract a decoded file name from a content disposition header
    * @param header Content Disposition string to extract file name from
    * @return Decoded file name or <code>null</code> if we couldn't find one.
    */
   static String getDecodedContentDispositionFilename(String header)
   {
      String result = null;
      String pathSegment = extractContentDispositionFilename(header);
      if (pathSegment != null)
      {
         try
         {
            // Decoding also turns '+' into a space.
            result = URLDecoder.decode(pathSegment, "UTF-8");
         }
         catch (UnsupportedEncodingException ex)
         {
            // Should never run into this, but just in case we can't decode the
            // string
            return null;
         }
      }

      return result;
   }

   /**
    * Attempts to extract the raw value of the filename tag from a content
    * disposition header
    * @param header Content disposition header to extract raw file name attribute from
    * @return Raw filename tag or <code>null</code>
    */
   static String extractContentDispositionFilename(String header)
   {
      try
      {
         if (header != null)
         {
            // Matching is case-sensitive and needs "attachment;" followed by "filename=". An
            // opening double quote is skipped and the capture stops at the next one, so both
            // "attachment; filename=a.txt" and "attachment; filename=\"a.txt\"" give "a.txt", but
            // any trailing parameters of an unquoted name are included.
            final Matcher match = CONTENT_DISPOSITION_PATTERN.matcher(header);
            if (match.find())
            {
               return match.group(1);
            }
         }
      }
      catch (IllegalStateException ex)
      {
         // We are not too worried if the content disposition is not parsed out
      }

      return null;
   }

}
