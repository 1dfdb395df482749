package ru.branetia.autolog.service;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import ru.branetia.autolog.R;

/**
 * Tree node backed by a file or folder. A folder's children are read from disk on the first
 * getChilds call and kept, so later calls return the same items.
 */
public class FilerItem implements FilerItemInterface {

    private File file;
    private ArrayList<FilerItemInterface> childs;

    public FilerItem(File f) {
        file = f;
    }

    public String getTitle() { return file.getName(); }

    public String getFilePath() { return file.getAbsolutePath(); }

    /**
     * Children sorted by name, ignoring case; empty for a file or an unreadable folder.
     */
    public ArrayList<FilerItemInterface> getChilds() {
        // Children are read from disk only on the first call. Files added to or removed from the
        // folder later are not picked up by this item.
        if (childs == null) {
            childs = new ArrayList<FilerItemInterface>();
            File[] files = file.listFiles();
            // listFiles returns null for a plain file or an unreadable folder. childs then stays
            // empty and is never re-read.
            if (files != null) {
                Arrays.sort(files, new Comparator<File>() {
                    public int compare(File f1, File f2) {
                        return f1.getName().compareToIgnoreCase(f2.getName());
                    }
                });
                for (File f : files)
                    childs.add(new FilerItem(f));
            }
        }
        return childs;
    }

    public int getIconResource() {
        // isDirectory is also false for a path that no longer exists, so that path gets the file
        // icon.
        if (file.isDirectory())
            return R.drawable.folder;
        else
            return R.drawable.file;
    }
}
