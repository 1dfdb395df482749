/*
 * Node contract for the backup file tree: title, path, children and icon.
 */
package ru.branetia.autolog.service;

import java.util.ArrayList;

public interface FilerItemInterface {

    public String getTitle();
    public String getFilePath();
    public ArrayList<FilerItemInterface> getChilds();
    public int getIconResource();

}
