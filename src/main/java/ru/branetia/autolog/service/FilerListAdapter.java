/*
 * Shows a tree of FilerItemInterface nodes as a flat, indented list and handles restore requests.
 * openItems holds the expanded nodes. generateHierarchy rebuilds hierarchyArray depth-first from
 * the roots and descends only into open nodes, so hierarchyArray must be rebuilt after every
 * change to openItems. A click toggles the node, rebuilds the list and refreshes the view. If the
 * clicked node's title looks like a backup, a confirmation dialog runs MyBackupRestore with the
 * node's path. A childless node that does not look like a backup gets a refusal dialog.
 */
package ru.branetia.autolog.service;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedList;

import ru.branetia.autolog.R;

public class FilerListAdapter extends BaseAdapter {

    private LayoutInflater mLayoutInflater;
    private ArrayList<FilerItemInterface> originalItems;
    public ArrayList<Pair> hierarchyArray;
    private LinkedList<FilerItemInterface> openItems;
    private Object item;

    FilerActivity filerActivity;
    public String filenameBackUp;

    public FilerListAdapter (Context context, ArrayList<FilerItemInterface> items) {
        // The context must be a FilerActivity, or this cast throws ClassCastException. The dialogs
        // and the restore use it.
        filerActivity = (FilerActivity) context;
        mLayoutInflater = LayoutInflater.from(context);
        originalItems = items;
        hierarchyArray = new ArrayList<Pair>();
        openItems = new LinkedList<FilerItemInterface>();
        generateHierarchy();
    }

    /**
     * One visible row: a node plus its depth, where roots are at depth 0.
     */
    public class Pair {
        FilerItemInterface item;
        int level;
        Pair (FilerItemInterface i, int l) {
            item = i;
            level = l;
        }
    }

    @Override
    public int getCount() {
        return hierarchyArray.size();
    }

    @Override
    public Object getItem(int position) {
        return hierarchyArray.get(position).item;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so no stable ids are offered.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.activity_filer_row, null);
        }
        TextView textView = (TextView) convertView.findViewById(R.id.title);
        Pair pair = hierarchyArray.get(position);
        textView.setText(pair.item.getTitle());
        textView.setCompoundDrawablesWithIntrinsicBounds(pair.item.getIconResource(), 0, 0, 0);
        // Indents 45 pixels per level, so a depth-2 row starts 90 pixels in. The other padding is
        // reset to 0.
        textView.setPadding(pair.level*45, 0, 0, 0);
        return convertView;
    }

    public void clickOnItem(int position) {
        FilerItemInterface item = hierarchyArray.get(position).item;
        // Toggles the node: closeItem removes it if it was open, and otherwise the node is marked
        // open.
        if (!closeItem(item))
            openItems.add(item);
        generateHierarchy();
        notifyDataSetChanged();

        // A node counts as a backup if its title contains "AutoLog BackUp", or if the whole title
        // fits the timestamp-and-.db pattern.
        if (!item.getTitle().contains("AutoLog BackUp")
                && !item.getTitle().matches("\\d{4}-\\d{2}-\\d{2}_\\d{2}-\\d{2}-\\d{2}.db")) {
            // Only childless nodes, which show the file icon, get the refusal. Folders just expand
            // or collapse.
            if (item.getIconResource() == R.drawable.file) {
                new AlertDialog.Builder(filerActivity).setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(filerActivity.getResources().getString(R.string.rs_denied_restore))
                        .setMessage(filerActivity.getResources().getString(R.string.rs_not_backup_file))
                        .setPositiveButton(filerActivity.getResources().getString(R.string.rs_ok), null)
                        .show();
            }
        } else {
            // The path is kept in a field so that the dialog's listener can read it later. A newer
            // click replaces it.
            filenameBackUp = hierarchyArray.get(position).item.getFilePath();
            new AlertDialog.Builder(filerActivity).setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(filerActivity.getResources().getString(R.string.rs_restoring_data))
                    .setMessage(filerActivity.getResources().getString(R.string.rs_confirm_restore)  + filenameBackUp)
                    .setPositiveButton(filerActivity.getResources().getString(R.string.rs_yes),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    MyBackupRestore restore = new MyBackupRestore(
                                        filerActivity, filenameBackUp);
                                    restore.restore();
                                }
                            }
                    )
                    .setNegativeButton(filerActivity.getResources().getString(R.string.rs_no), null)
                    .show();
        }
    }

    private boolean closeItem(FilerItemInterface item) {
        // Closing also closes every open descendant, so reopening a folder shows its subfolders
        // collapsed.
        if (openItems.remove(item)) {
            for (FilerItemInterface i : item.getChilds())
                closeItem(i);
            return true;
        }
        return false;
    }

    private void generateHierarchy() {
        hierarchyArray.clear();
        generateList(originalItems, 0);
    }

    private void generateList(ArrayList<FilerItemInterface> items, int level) {
        for (FilerItemInterface i : items) {
            hierarchyArray.add(new Pair(i, level));
            // contains uses the node's equals method to decide whether the node is expanded.
            if (openItems.contains(i))
                generateList(i.getChilds(), level+1);
        }
    }

}
