/*
 * In-memory tree node with a title and a list of children that callers add through addChild. Its
 * icon is a folder when it has at least one child and a file otherwise, so an empty folder node
 * shows as a file.
 */
package ru.branetia.autolog.service;

import java.util.ArrayList;

import ru.branetia.autolog.R;

public class FilerListItem implements FilerItemInterface {

    private String title;
    private String filePath;
    private ArrayList<FilerItemInterface> childs;

    public FilerListItem(String s) {
        title = s;
        childs = new ArrayList<FilerItemInterface>();
    }

    public String getTitle() { return title; }

    public String getFilePath() { return filePath; }

    public ArrayList<FilerItemInterface> getChilds() { return childs; }

    /**
     * The icon depends on the current child count, so adding the first child turns a file icon
     * into a folder icon.
     */
    public int getIconResource() {
        if (childs.size() > 0)
            return R.drawable.folder;
        else
            return R.drawable.file;
    }

    public void addChild(FilerItemInterface item) { childs.add(item); }
}
