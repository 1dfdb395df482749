/*
 * Binds the monthly fuel statistics rows from StatFuelsActivity to list items. Each item shows
 * month and year, distance driven, total cost with fuel type, average price, total volume with
 * refuel count, and average consumption. Tapping any row opens FuelsActivity.
 */
package ru.branetia.autolog.stat;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import ru.branetia.autolog.BaseActivity;
import ru.branetia.autolog.R;
import ru.branetia.autolog.fuels.FuelsActivity;

public class StatFuelsAdapter extends RecyclerView.Adapter<StatFuelsAdapter.StatFuelsViewHolder> {
    ArrayList<StatFuels> statfuelsArrayList;
    StatFuelsActivity statfuelsActivity;
    /**
     * The context must be a StatFuelsActivity, because the cast is used later to reach resources
     * and to start activities.
     */
    public StatFuelsAdapter(ArrayList<StatFuels> statfuelsArrayList, Context context) {
        this.statfuelsArrayList = statfuelsArrayList;
        statfuelsActivity = (StatFuelsActivity) context;
    }
    @Override
    public StatFuelsViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_stat_fuels_item,parent,false);
        StatFuelsViewHolder vh = new StatFuelsViewHolder(view);
        return vh;
    }
    @Override
    public void onBindViewHolder(StatFuelsViewHolder viewHolder, int i) {
        final StatFuels statfuelsModel = statfuelsArrayList.get(i);
        // month name from the two-digit month number
        String[] setMonthArray = statfuelsActivity.getResources().getStringArray(R.array.ra_month_short);
        // Turns the two-digit month into a 0-based index; for example "04" becomes 3, the fourth
        // short month name.
        Integer m_fuel = BaseActivity.getIntFromString(statfuelsModel.getM_fuel())-1;
        viewHolder.tvMonth.setText(setMonthArray[m_fuel]);
        // distance driven in the month
        Integer setProbeg = statfuelsModel.getMax_probeg() - statfuelsModel.getMin_probeg();
        if(setProbeg != null && setProbeg >0) {
            viewHolder.tvProbeg.setText(Html.fromHtml("<b>"+setProbeg.toString()+"</b>" +
                    "<small> "+statfuelsActivity.getResources().getString(R.string.rs_ei_distance)+"</small>"));
        } else {
            viewHolder.tvProbeg.setText("");
        }
        // Locale.ENGLISH keeps a dot as the decimal separator whatever the device language is.
        String sCost = String.format(Locale.ENGLISH, "%.0f", statfuelsModel.getS_cost());
        viewHolder.tvCost.setText(Html.fromHtml("<b>"+sCost+"</b><small> "+statfuelsActivity.getResources().getString(R.string.rs_ei_currency_short)+"</small> "+statfuelsModel.getT_fuel()));
        String sPrice = String.format(Locale.ENGLISH, "%.2f", statfuelsModel.getAvg_price());
        viewHolder.tvPrice.setText(Html.fromHtml(sPrice + "<small> "+statfuelsActivity.getResources().getString(R.string.rs_ei_currency_per_volume_short)+"</small>"));
        viewHolder.tvYear.setText(statfuelsModel.getY_fuel());
        String sSum_fuel = String.format(Locale.ENGLISH, "%.0f", statfuelsModel.getS_fuel());
        viewHolder.tvConsum.setText(Html.fromHtml(sSum_fuel +
                "<small> "+statfuelsActivity.getResources().getString(R.string.rs_ei_volume)+" ("+statfuelsModel.getCnt_fuel()+")</small>"));
        // average consumption over the full-tank refuels
        Float consum100;
        // Sums consum_fact over all rows of the group but divides only by the rows above 1.0. For
        // example, values 8.0, 0 and 9.0 give 17 / 2 = 8.50. With no such rows the result is shown
        // as 0.00.
        if(statfuelsModel.getCnt_fulltank() > 0) {
            consum100 = statfuelsModel.getSum_consum_fact() / statfuelsModel.getCnt_fulltank();
        } else {
            consum100 = 0f;
        }

        String sConsum100 = String.format(Locale.ENGLISH, "%.2f", consum100);
        viewHolder.tvConsum100.setText(Html.fromHtml(sConsum100));
        viewHolder.tvConsum100ei.setText(Html.fromHtml("<small> "+statfuelsActivity.getResources().getString(R.string.rs_ei_volume_per_distance_short)+"</small>"));

        // Opens the fuel list without passing a month or car filter.
        viewHolder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent filterBy = new Intent(statfuelsActivity, FuelsActivity.class);
                statfuelsActivity.startActivity(filterBy);
            }
        });
    }

    @Override
    public int getItemCount() {
        return statfuelsArrayList.size();
    }

    /**
     * Looks up each item's TextViews once, so rebinding a recycled view does not repeat
     * findViewById.
     */
    public class StatFuelsViewHolder extends RecyclerView.ViewHolder {
        TextView tvMonth,tvProbeg,tvCost,tvPrice,tvYear,tvConsum,tvConsum100,tvConsum100ei;
        View view;

        public StatFuelsViewHolder(View convertView) {
            super(convertView);
            view = convertView;
            tvMonth = (TextView) convertView.findViewById(R.id.tvMonth);
            tvProbeg = (TextView) convertView.findViewById(R.id.tvProbeg);
            tvCost = (TextView) convertView.findViewById(R.id.tvCost);
            tvPrice = (TextView) convertView.findViewById(R.id.tvPrice);
            tvYear = (TextView) convertView.findViewById(R.id.tvYear);
            tvConsum = (TextView) convertView.findViewById(R.id.tvConsum);
            tvConsum100 = (TextView) convertView.findViewById(R.id.tvConsum100);
            tvConsum100ei = (TextView) convertView.findViewById(R.id.tvConsum100ei);
        }
    }
}
