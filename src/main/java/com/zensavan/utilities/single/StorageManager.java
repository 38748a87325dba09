/*
 * Describes storage volumes addressed by position, each with a label and a path, and lets the
 * internal and external labels be set by role. StorageFiles gives per-volume file operations,
 * Scanner readers and remount calls.
 */
package com.zensavan.utilities.single;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.InvocationTargetException;
import java.util.Scanner;

public interface StorageManager {
  public static interface StorageFiles{
      int getStorageType();
      File getRootDirectory();
      boolean createDirectory(String path);
      boolean deleteFile(String path);
      Scanner openReader() throws FileNotFoundException;
      Scanner openLineReader() throws FileNotFoundException;
      File[] listFiles();
      
      /**
       * Both remount calls declare the reflection exceptions, so callers must handle
       * IllegalAccessException, NoSuchMethodException and InvocationTargetException.
       */
      boolean remountReadOnly() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException; 
      boolean remountWritable() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException;
  }

  int getStorageCount();
  public String getLabel(int position);
  
  enum StorageLabel
  {
      INTERNAL_STORAGE_LABEL,
      EXTERNAL_STORAGE_LABEL 
  }
  public void setLabel(StorageLabel role,String label);
  
  String getStoragePath(int position);
  
  
}
