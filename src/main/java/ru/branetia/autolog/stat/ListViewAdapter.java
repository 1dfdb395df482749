/*
 * Adapts a list of string maps to list rows, one row per map, reading the two values by the keys
 * in ListViewAdapterConstants. getView fills the name and value text views, appends the currency
 * label in small type to the value, and sets bold type only on the final row, which it treats as
 * the totals line.
 */
package ru.branetia.autolog.stat;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import ru.branetia.autolog.R;

public class ListViewAdapter extends BaseAdapter {

    /**
     * Held by reference, not copied; getCount and getView read it on every call, so position
     * always indexes this list.
     */
    public ArrayList<HashMap<String, String>> list;
    Activity activity;
    TextView txtFirst;
    TextView txtSecond;

    public ListViewAdapter(Activity activity, ArrayList<HashMap<String, String>> list) {
        super();
        this.activity = activity;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = activity.getLayoutInflater();

        // A row is inflated only when the list offers no view to reuse; a recycled row keeps its
        // old text and typeface, which is why both are set again below.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listview_item, null);
        }

        txtFirst = (TextView) convertView.findViewById(R.id.name);
        txtSecond = (TextView) convertView.findViewById(R.id.gender);

        HashMap<String, String> map = list.get(position);
        txtFirst.setText(map.get(ListViewAdapterConstants.FIRST_COLUMN));// This will be column 1
        txtSecond.setText(Html.fromHtml(map.get(ListViewAdapterConstants.SECOND_COLUMN) + "</b>" + "<small> " + activity.getResources().getString(R.string.rs_ei_currency) + "</small>")); // this will be column2

        //В строке с суммой жирные шрифты имён полей:
        if(position == this.list.size()-1) {
            txtFirst.setTypeface(null,Typeface.BOLD);
            txtSecond.setTypeface(null,Typeface.BOLD);
        } else {
            // The reset to NORMAL is needed because a recycled view may come from the bold totals
            // row.
            txtFirst.setTypeface(null,Typeface.NORMAL);
            txtSecond.setTypeface(null,Typeface.NORMAL);
        }

        return convertView;
    }

}
