/*
 * Binds oil log entries to cards in the RecyclerView of OilsActivity and handles taps on them.
 * Each bind reads the owning activity's selected car and its parallel lists of oil changes. For
 * rows that have an earlier change, it adds the months and distance since that change. A tap saves
 * the row position to preferences and opens the record card, and a long press opens a dialog with
 * view and edit actions. Rows with id 0 are the synthetic current-mileage entry: they are drawn
 * grey and ignore both gestures.
 */
package ru.branetia.autolog.oils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.branetia.autolog.BaseActivity;
import ru.branetia.autolog.R;

public class OilsAdapter  extends RecyclerView.Adapter<OilsAdapter.OilsViewHolder> {

    ArrayList<Oils> oilsArrayList;
    OilsActivity oilsActivity;

    public OilsAdapter(ArrayList<Oils> oilsArrayList, Context context) {
        this.oilsArrayList = oilsArrayList;
        // The context must be an OilsActivity, or the cast throws ClassCastException. The activity
        // supplies id_car, the change lists and date formatting.
        oilsActivity = (OilsActivity) context;
    }

    @Override
    public OilsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_oils_item, parent, false);
        OilsViewHolder expVH = new OilsViewHolder(v);
        return expVH;
    }

    /**
     * Holds the views of one card so binding does no lookups; view is the whole item and receives
     * the click listeners.
     */
    public class OilsViewHolder extends RecyclerView.ViewHolder{
        CardView card_view;
        TextView tvOperation;
        TextView tvDOperation;
        LinearLayout block_oil;
        TextView tvVAdd;
        TextView tvCar;
        TextView tvProbeg;
        LinearLayout block_level_end;
        TextView tvLevelEnd;
        Button btnPhoto;
        View view;
        public OilsViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            card_view = (CardView) itemView.findViewById(R.id.card_view);
            tvOperation = (TextView) itemView.findViewById(R.id.tvOperation);
            tvDOperation = (TextView) itemView.findViewById(R.id.tvDOperation);
            block_oil = (LinearLayout) itemView.findViewById(R.id.block_oil);
            tvVAdd = (TextView) itemView.findViewById(R.id.tvVAdd);
            tvCar = (TextView) itemView.findViewById(R.id.tvCar);
            tvProbeg = (TextView) itemView.findViewById(R.id.tvProbeg);
            block_level_end = (LinearLayout) itemView.findViewById(R.id.block_level_end);
            tvLevelEnd = (TextView) itemView.findViewById(R.id.tvLevelEnd);
            btnPhoto = (Button) itemView.findViewById(R.id.btnPhoto);
        }
    }

    @Override
    public void onBindViewHolder(OilsViewHolder holder, int position) {
        final Oils oils = oilsArrayList.get(position);
        final SharedPreferences sharedPref = oilsActivity.getSharedPreferences(oilsActivity.getString(R.string.preference_file_key),
                Context.MODE_PRIVATE);
        final int position_ = position;
        // Must match the stored d_operation strings. A mismatch raises ParseException, which
        // leaves the month count at 0.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");

        // Colours are set in both branches because a recycled holder keeps the previous row's
        // colour.
        if(oils.getId() == 0) {
            holder.card_view.setCardBackgroundColor(oilsActivity.getResources().getColor(R.color.lightGrey));
            holder.btnPhoto.setBackgroundColor(oilsActivity.getResources().getColor(R.color.lightGrey));
        }else{
            holder.card_view.setCardBackgroundColor(oilsActivity.getResources().getColor(R.color.colorWhite));
            holder.btnPhoto.setBackgroundColor(oilsActivity.getResources().getColor(R.color.colorWhite));
        }
        holder.tvOperation.setText(oils.getOperation());
        // A row tagged n has an earlier change when change n+1 exists, tested as indexOf(n)+1 <
        // size. For n=0, indexOf gives -1, so any recorded change qualifies. For the oldest change
        // n equals size, so the test fails.
        if(oilsActivity.aOilsReplaceId.indexOf(oils.getNum_operation()) + 1 < oilsActivity.aOilsReplaceId.size()) {
            Integer countMonths = 0;
            try {
                Date d1 = sdf.parse(oilsActivity.aOilsReplaceData.get(oilsActivity.aOilsReplaceId.indexOf(Integer.valueOf(oils.getNum_operation() + 1))).toString());
                Date d2 = sdf.parse(oils.getD_operation());
                Calendar gc = Calendar.getInstance();
                Integer m1, m2;
                gc.setTime(d2);
                // Months are counted as year*12+month, ignoring days. A row in March and a change
                // in November of the year before give (Y*12+2)-((Y-1)*12+10) = 4.
                m1 = gc.get(Calendar.YEAR) * 12 + gc.get(Calendar.MONTH);
                gc.setTime(d1);
                m2 = gc.get(Calendar.YEAR) * 12 + gc.get(Calendar.MONTH);
                countMonths = m1 - m2;
            } catch (ParseException e) {
                e.printStackTrace();
            }
            holder.tvDOperation.setText(oilsActivity.dateNumberToABC(oils.getD_operation()) + " (" + countMonths.toString() +" " + oilsActivity.getResources().getString(R.string.rs_ei_month) + ")");
        }else{
            holder.tvDOperation.setText(oilsActivity.dateNumberToABC(oils.getD_operation()));
        }
        // Added volume is hidden when empty or not positive, which covers the synthetic row's "0".
        if (oils.getV_add().isEmpty() || BaseActivity.getFloatFromString(oils.getV_add()) <= 0)
            holder.tvVAdd.setVisibility(View.GONE);
        else {
            holder.tvVAdd.setVisibility(View.VISIBLE);
            holder.tvVAdd.setText(" + " + oils.getV_add() + oilsActivity.getResources().getString(R.string.rs_ei_volume));
        }

        // The car name appears only in the all-cars view, and only when the row has one.
        if(oilsActivity.id_car.intValue() == 1 && !oils.getCar().isEmpty()){
            holder.tvCar.setVisibility(View.VISIBLE);
            holder.tvCar.setText(oils.getCar());
        }else{
            // Views are recycled, so visibility is set on every bind.
            holder.tvCar.setVisibility(View.GONE);
        }
        // Mileage is shown with locale grouping via %,d. changeAfter subtracts the mileage of
        // change n+1: 125000 at this row and 118000 at the earlier change shows 7000, formatted
        // the same way.
        if (!oils.getProbeg().isEmpty() && BaseActivity.getIntFromString(oils.getProbeg()) > 0) {
            String changeAfter = "";
            if(oilsActivity.aOilsReplaceId.indexOf(Integer.valueOf(oils.getNum_operation())) + 1 < oilsActivity.aOilsReplaceId.size()){
                changeAfter = " (" + oilsActivity.getResources().getString(R.string.rs_change_after) + " " + String.format("%,d",BaseActivity.getIntFromString(oils.getProbeg()) - Integer.valueOf(oilsActivity.aOilsReplaceProbeg.get(oilsActivity.aOilsReplaceId.indexOf(Integer.valueOf(oils.getNum_operation() + 1))).toString())) + " " + oilsActivity.getResources().getString(R.string.rs_ei_distance) + ")";
            }
            holder.tvProbeg.setText(String.format("%,d", BaseActivity.getIntFromString(oils.getProbeg())) + " " + oilsActivity.getResources().getString(R.string.rs_ei_distance) + changeAfter);
        } else {
            holder.tvProbeg.setText("");
        }

        // The end-level block is shown only when a value exists, so the synthetic row's empty
        // value always hides it.
        if (oils.getLevel_end().isEmpty())
            holder.block_level_end.setVisibility(View.GONE);
        else {
            holder.block_level_end.setVisibility(View.VISIBLE);
            holder.tvLevelEnd.setText(oilsActivity.getResources().getString(R.string.rs_level_equal) + oils.getLevel_end());
        }

        if(oils.getPhoto_count() > 0)
            holder.btnPhoto.setVisibility(View.VISIBLE);
        else
            holder.btnPhoto.setVisibility(View.GONE);

        //нажатие на запись
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only stored records open a card; id 0 rows do nothing. The position is committed
                // before the start so OilsActivity can scroll back to it in its next onCreate.
                if(oils.getId() > 0) {
                    Long _id = new Long(oils.getId());
                    //сохраним позицию, чтобы можно было вернутсья в неё
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putInt("oils_position", position_);
                    editor.commit();
                    Intent intent = new Intent(oilsActivity, OilsCardActivity.class);
                    intent.putExtra("id", _id);
                    oilsActivity.startActivity(intent);
                }
            }
        });

        //долгое нажатие на запись - вызываем диалог
        holder.view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (oils.getId() > 0) {
                    chooserContextMenuDialog(oilsActivity, oils, position_);
                }
                // Returns true even for id 0 rows, which consumes the long press so no normal
                // click follows it.
                return true;
            }
        });

    }

    @Override
    public int getItemCount() {
        return oilsArrayList.size();
    }

    /**
     * Offers view and edit for a stored record. The title is the operation plus the formatted
     * date, or the generic oils label when both are empty, kept to one line with an ellipsis.
     * Choice 0 opens OilsCardActivity and choice 1 opens OilsEditActivity, each with the record id
     * as a Long extra.
     */
    public void chooserContextMenuDialog(final Activity activity, final Oils oils, final Integer position) {
        TextView titleAlert = new TextView (activity);
        titleAlert.setPadding(50,10,20,10);
        titleAlert.setTextSize(15);
        titleAlert.setSingleLine(true);
        titleAlert.setEllipsize(TextUtils.TruncateAt.END);
        titleAlert.setBackgroundColor(activity.getResources().getColor(R.color.color_dialog_title_background));
        titleAlert.setTextColor(activity.getResources().getColor(R.color.color_dialog_title_text));

        List<String> aCont = new ArrayList<String>();
        aCont.add(activity.getResources().getString(R.string.rs_view));
        aCont.add(activity.getResources().getString(R.string.rs_update_delete));
        String text = activity.getResources().getString(R.string.rs_oils);
        if(!oils.getOperation().isEmpty() || !oils.getD_operation().isEmpty())
            text = oils.getOperation() + " " + oilsActivity.dateNumberToABC(oils.getD_operation());
        titleAlert.setText(text);
        AlertDialog.Builder adb = new AlertDialog.Builder(activity);
        adb.setCustomTitle(titleAlert);
        adb.setItems(aCont.toArray(new String[aCont.size()]),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        Long _id = new Long(oils.getId());
                        if (item == 0) {
                            //просмотр
                            Intent intent = new Intent(activity, OilsCardActivity.class);
                            intent.putExtra("id", _id);
                            activity.startActivity(intent);
                        }
                        if (item == 1) {
                            //редактирование
                            Intent intent = new Intent(activity, OilsEditActivity.class);
                            intent.putExtra("id", _id);
                            activity.startActivity(intent);
                        }
                    }
                }
        );
        final AlertDialog alert = adb.create();
        // The divider can only be styled through the created dialog's list view, so this runs
        // after create and before show.
        ListView listView = alert.getListView();
        listView.setDivider(new ColorDrawable(activity.getResources().getColor(R.color.tableBorder)));
        listView.setDividerHeight(2);
        alert.show();

    }
}
