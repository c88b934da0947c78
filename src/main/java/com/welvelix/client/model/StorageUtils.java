/*
 * Manages the local folders for profile pictures and early bird files, and builds the matching
 * remote paths. A boolean flag chooses between a SocialAfire folder on external storage and the
 * app's internal files directory. pruneCache deletes cached files that no item of a profile still
 * refers to.
 */
package com.welvelix.client.model;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import com.obderia.S3TransferManager;
import com.welvelix.client.listener.ContactPrivacyManager.CachedProfile;

public class StorageUtils {
   /**
    * Deletes depth first, children before their directory, because File.delete fails on a
    * non-empty directory. listFiles returns null for a plain file or a read error, and then only
    * the path itself is deleted; individual delete failures are ignored.
    */
   public static void deleteRecursively(Context context, File dir) {
      File file[] = dir.listFiles();
      if (file != null) {
         for (File item: file) {
            if (item.isDirectory()) {
               deleteRecursively(context, item);
            } else {
               item.delete();
            }
         }
      }
      dir.delete();
   }

   /**
    * The folder is chosen with !isSnowNote, so true prunes the internal profile_pics folder and
    * false prunes the external one. A file survives if its name equals an item's label (true) or
    * the last segment of an item's remote URL (false), and in the second case the item's label is
    * set to the file's absolute path. Every other file is deleted, including all files when the
    * item list is null.
    */
   public static void pruneCache(Context context,boolean isSnowNote, CachedProfile profile) {
      File dir = getOrCreateDirectory(context, profile.getUserId() , !isSnowNote);
      dir.mkdirs();
      Vector<TransferItem> items = profile.getImItems();
      File files[] = dir.listFiles();
      if (files != null) {
         for(File file : files) {
            boolean found = false;
            if (items != null) {
               for (TransferItem item : items) {
                  if (isSnowNote) {
                     if (file.getName().equals(item.getLabel())) {
                        found = true;
                     }
                  } else {
                     // Each item needs a non-null remote URL here, because getFileName calls
                     // substring on it.
                     String fileName = getFileName(item.getRemoteUrl());
                     if (file.getName().equals(fileName)) {
                        item.setLabel(file.getAbsolutePath());
                        found = true;
                     }
                  }
                  if (found) {
                     break;
                  }
               }
            }
            if (!found) {
               file.delete();
            }

         }
      }
   }

   /**
    * Takes the text after the last separator: "a/b/c.jpg" gives "c.jpg", and a string without a
    * separator comes back whole, since lastIndexOf returns -1.
    */
   public static String getFileName(String url) {
      return url.substring(url.lastIndexOf(File.separator)+1);
   }

   public static File getOrCreateDirectory(Context context, String folder, boolean isSnowNote) {
      File baseDir = getProfilePicsDir(context, isSnowNote);
      File dir = new File(baseDir + File.separator + folder);
      dir.mkdirs();
      // On external storage, .nomedia markers in the folder and in the base directory's parent
      // keep the Android media scanner from indexing the pictures; failures to create them are
      // ignored, and existing markers are left as they are.
      if (isSnowNote) {
         File parentNomedia = new File(baseDir.getParentFile(), File.separator + ".nomedia");
         File nomedia = new File(dir, File.separator + ".nomedia");
         try {
            parentNomedia.createNewFile();
            nomedia.createNewFile();
         }  catch (IOException ex) {

         }
      }
      return dir;
   }


   /**
    * Only builds the path; getOrCreateDirectory creates it.
    */
   public static File getProfilePicsDir(Context context, boolean isSnowNote) {
      File dir = null;
      if (isSnowNote) {
         dir = new File(Environment.getExternalStorageDirectory() + File.separator + "SocialAfire" + File.separator + "profile_pics");
      } else {
         dir = new File(context.getFilesDir() + File.separator + "profile_pics");
      }
      return dir;
   }

    public static File getEarlyBirdDir(Context context, boolean isBirdsToImages) {
        File dir = null;
        if (isBirdsToImages) {
            dir = new File(Environment.getExternalStorageDirectory() + File.separator + "SocialAfire" + File.separator + "early_bird");
        } else {
            dir = new File(context.getFilesDir() + File.separator + "early_bird");
        }
        return dir;
    }

   /**
    * Remote counterpart of the local layout: folder "u1" and "a.jpg" give BASE_URL followed by
    * profile_pics/u1/a.jpg, with File.separator being '/' on Android.
    */
   public static String getProfilePicPath(String folder, String fileNameWithExt) {
      return S3TransferManager.BASE_URL + "profile_pics" + File.separator + folder + File.separator + fileNameWithExt;
   }

    public static String getEarlyBirdPath( String fileNameWithExt) {
        return S3TransferManager.BASE_URL + "early_bird" + File.separator + fileNameWithExt;
    }

}
