/*
 * Binds the per-interval oil statistics built by StatOilsActivity to cards in a RecyclerView, one
 * card per StatOils. For each card, onBindViewHolder works out the distance driven, the oil used
 * per 1000 distance units and the months between the two changes, then formats them with the
 * activity's string resources. The context passed in must be a StatOilsActivity, since the adapter
 * uses it for resources and date text. The view holder caches each card's views, so binding does
 * not look them up again.
 */
package ru.branetia.autolog.stat;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import ru.branetia.autolog.R;

public class StatOilsAdapter extends RecyclerView.Adapter<StatOilsAdapter.StatOilsViewHolder>{

    ArrayList<StatOils> statOilsArrayList;
    StatOilsActivity statOilsActivity;

    /**
     * The context is cast to StatOilsActivity, so any other context throws ClassCastException.
     */
    public StatOilsAdapter(ArrayList<StatOils> statOilsArrayList, Context context)
    {
        this.statOilsArrayList = statOilsArrayList;
        this.statOilsActivity =(StatOilsActivity) context;
    }

    @Override
    public StatOilsAdapter.StatOilsViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_stat_oils_item, parent, false);
        return new StatOilsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(StatOilsAdapter.StatOilsViewHolder holder, int position)
    {
        final StatOils statOils = statOilsArrayList.get(position);

        statOilsActivity.getSharedPreferences(
                statOilsActivity.getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        // Dates in StatOils must follow this year/month/day pattern to be parsed for the month
        // count.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");

        Date dPrev = null;
        Date dOperation = null;

        Calendar calendar = Calendar.getInstance();

        Integer months = 0;

        Float v_consum = 0f;
        Integer deltaProbeg = 0;

        // Without a start distance the rate would be taken over the whole odometer reading.
        if (statOils.getProbeg()>0 && statOils.getProbeg_begin()>0)
        {
            deltaProbeg = statOils.getProbeg() - statOils.getProbeg_begin();
        }

        // Oil used is the start level minus the end level plus the oil added in between, as in 4.0
        // - 3.0 + 0.5 = 1.5; it stays 0 when nothing was added.
        if (statOils.getV_add()>0 )
        {
            v_consum = statOils.getLevel_begin() - statOils.getLevel_end() + statOils.getV_add();
        }

        // Only operations other than a change are shown, in parentheses; otherwise the view is
        // hidden, so a reused card does not keep an old label.
        if (!statOils.getOperation().equals(statOilsActivity.getResources().getString(R.string.rs_change))) {
            holder.tvOperation.setText("(" + statOils.getOperation() + ")");
            holder.tvOperation.setVisibility(View.VISIBLE);
        } else {
            holder.tvOperation.setVisibility(View.GONE);
        }

        // Rate per 1000 distance units: 1.5 used over 7500 gives 1.5 / 7500 * 1000 = 0.20. Without
        // a positive distance the field is blanked, so no division by zero takes place.
        if (deltaProbeg > 0){
            holder.tvConsum.setText(Html.fromHtml(String.format("%.2f", v_consum / deltaProbeg * 1000) + " <small>" + statOilsActivity.getResources().getString(R.string.rs_ei_volume_per_distance_1000_short) + "</small>"));
        } else {
            holder.tvConsum.setText("");
        }

        // The month count compares year*12+month of both dates and ignores days, so month index 10
        // to month index 1 of the next year gives 12 + 1 - 10 = 3. The first change has no
        // previous date, so months stays 0; a parse error leaves months at whatever had been
        // computed.
        if (!statOils.getD_prev().isEmpty()) {
            try {
                dPrev = simpleDateFormat.parse(statOils.getD_prev());
                dOperation = simpleDateFormat.parse(statOils.getD_operation());

                calendar.setTime(dOperation);
                months = calendar.get(Calendar.YEAR) * 12 + calendar.get(Calendar.MONTH);

                calendar.setTime(dPrev);

                months = months - (calendar.get(Calendar.YEAR) * 12 + calendar.get(Calendar.MONTH));

            } catch (ParseException e) {
                e.printStackTrace();
            }

            holder.tvDOperation.setText(statOilsActivity.dateNumberToABC(statOils.getD_operation()));

        }else {
            holder.tvDOperation.setText(statOilsActivity.dateNumberToABC(statOils.getD_operation()));
        }

        // %,d adds the locale's grouping separators to the distance.
        holder.tvProbeg.setText(String.format("%,d", statOils.getProbeg())+" "+statOilsActivity.getResources().getString(R.string.rs_ei_distance));

        if (statOils.getV_add() > 0) {
            holder.tvVAdd.setText(Html.fromHtml(String.format("%.2f", statOils.getV_add()) + " " + statOilsActivity.getResources().getString(R.string.rs_ei_volume) + " <small>" + statOilsActivity.getResources().getString(R.string.rs_oil_added) + "</small>"));
        } else {
            holder.tvVAdd.setText("--");
        }

        // Distance driven is shown only when both readings are positive, the same condition used
        // for deltaProbeg.
        if (statOils.getProbeg()>0) {
            String sDeltaProbeg = "";
            if (statOils.getProbeg_begin()>0) {
                sDeltaProbeg = String.format("%,d", deltaProbeg)+ " "+statOilsActivity.getResources().getString(R.string.rs_ei_distance);
            }
            holder.tvDeltaDistance.setText(sDeltaProbeg);
        } else {
            holder.tvDeltaDistance.setText("");
        }

        holder.tvDeltaMonth.setText(Html.fromHtml(months.toString() + " " +statOilsActivity.getResources().getString(R.string.rs_ei_month) + " <small>(" + statOilsActivity.getResources().getString(R.string.rs_change_after) + ")</small>"));

        // The row with _id 1 is the first change, which has no earlier change to measure from, so
        // its consumption, added-oil and interval fields are hidden. Both branches set every
        // view's visibility because holders are reused for other rows.
        if(statOils.getId() == 1)
        {
            holder.tvLabelConsum.setVisibility(View.GONE);
            holder.tvVAdd.setVisibility(View.GONE);
            holder.tvConsum.setVisibility(View.GONE);

            holder.tvLabelDistance.setVisibility(View.GONE);
            holder.tvDeltaDistance.setVisibility(View.GONE);
            holder.tvDeltaMonth.setVisibility(View.GONE);
        }
        else {
            holder.tvLabelConsum.setVisibility(View.GONE);
            holder.tvVAdd.setVisibility(View.VISIBLE);
            holder.tvConsum.setVisibility(View.VISIBLE);

            holder.tvLabelDistance.setVisibility(View.GONE);
            holder.tvDeltaDistance.setVisibility(View.VISIBLE);
            holder.tvDeltaMonth.setVisibility(View.VISIBLE);
        }

        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               statOils.getId();
            }
        });
    }

    @Override
    public int getItemCount() {
        // The list comes from SelectAllStatOils, which always returns a list, possibly an empty
        // one.
        return statOilsArrayList.size();
    }


    /**
     * Finds the card's views once when the holder is created; the label views are kept so that
     * binding can hide them.
     */
    public class StatOilsViewHolder extends RecyclerView.ViewHolder
    {

        TextView tvLevelEnd;
        TextView tvOperation;
        TextView tvDOperation;
        TextView tvVAdd;
        TextView tvProbeg;
        TextView tvConsum;
        TextView tvDeltaMonth;
        TextView tvDeltaDistance;
        TextView tvLabelConsum;
        TextView tvLabelDistance;
        CardView card_view;
        View view;

        public  StatOilsViewHolder(View v)
        {
            super(v);

            view =v;
            card_view =(CardView) v.findViewById(R.id.card_view);

            tvOperation = (TextView)v.findViewById(R.id.tvOperation);
            tvDOperation = (TextView)v.findViewById(R.id.tvDOperation);
            tvLabelConsum = (TextView)v.findViewById(R.id.label_consum);
            tvVAdd = (TextView)v.findViewById(R.id.tvVAdd);
            tvProbeg = (TextView)v.findViewById(R.id.tvProbeg);
            tvConsum = (TextView)v.findViewById(R.id.tvConsum);
            tvLabelDistance = (TextView)v.findViewById(R.id.label_distance);
            tvDeltaMonth = (TextView)v.findViewById(R.id.tvDeltaMonth);
            tvDeltaDistance = (TextView)v.findViewById(R.id.tvDeltaDistance);
        }
    }
}
