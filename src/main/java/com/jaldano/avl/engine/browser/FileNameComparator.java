/*
 * Orders FileItems for the browser with directories before files, and each group by name ignoring
 * case. Directory status is read from disk at each comparison, so a path that does not exist sorts
 * as a file.
 */
package com.jaldano.avl.engine.browser;

import java.io.File;
import java.util.Comparator;

public class FileNameComparator implements Comparator{

    public int compareFiles(FileItem first,FileItem second) {
        File file = new File(first.getPath());
        File file2 = new File(second.getPath());
        if (file.isDirectory()&&file2.isDirectory()){
            String fileName = file.getName();
            String fileName2 = file2.getName();
            return fileName.compareToIgnoreCase(fileName2);
        }else if(file.isDirectory()){
            return -1;
        }else if(file2.isDirectory()){
            return 1;
        } else {
            String fileName = file.getName();
            String fileName2 = file2.getName();
            return fileName.compareToIgnoreCase(fileName2);
        }
    }

    @Override
    public int compare(Object o1, Object o2) {
        // Any element that is not a FileItem throws ClassCastException here.
        return compareFiles((FileItem) o1, (FileItem) o2);
    }
}
