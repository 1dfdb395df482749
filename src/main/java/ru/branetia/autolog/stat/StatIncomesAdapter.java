/*
 * Binds each StatIncome to a row of activity_stat_incomes_item: a short month name, the year, a
 * bold cost with currency, and one line combining driving time, trip count and distance. The
 * styled parts are built as small HTML strings and passed through Html.fromHtml. Tapping any row
 * opens IncomesActivity.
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

import ru.branetia.autolog.BaseActivity;
import ru.branetia.autolog.R;
import ru.branetia.autolog.incomes.IncomesActivity;

public class StatIncomesAdapter extends RecyclerView.Adapter<StatIncomesAdapter.StatIncomesViewHolder> {

    ArrayList<StatIncome> statincomesArrayList;
    StatIncomesActivity statincomesActivity;

    /**
     * context must be a StatIncomesActivity, or the cast throws ClassCastException; its resources
     * supply the month names and unit strings.
     */
    public StatIncomesAdapter(ArrayList<StatIncome> StatIncomes, Context context){
        statincomesArrayList = StatIncomes;
        statincomesActivity = (StatIncomesActivity)context;
    }

    @Override
    public StatIncomesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_stat_incomes_item, parent, false);
        return new StatIncomesViewHolder(view);
    }

    @Override
    public void onBindViewHolder(StatIncomesViewHolder holder, int position) {
        final StatIncome statincomes = statincomesArrayList.get(position);

        String months[] =  statincomesActivity.getResources().getStringArray(R.array.ra_month_short);
        // The month text goes through getIntFromString and is shifted to a zero-based index, so
        // "05" picks entry 4 of ra_month_short.
        Integer  m_num = BaseActivity.getIntFromString(statincomes.getM_income())-1;
        holder.tvMonth.setText(months[m_num]);

        // %,d adds the locale's grouping separators; for example, 12345 becomes "12,345" in an
        // English locale.
        String m_cost = String.format("%,d", statincomes.getS_cost());
        String costHtml = "<b>"+m_cost+"</b><small> "+ statincomesActivity.getResources().getString(R.string.rs_ei_currency)+"</small>";
        holder.tvCost.setText(Html.fromHtml(costHtml));

        String probegHtml, timeHtml;

        Long time_elapsed = statincomes.getTime_elapsed();
        // Splits seconds into whole hours and remaining minutes, dropping leftover seconds. 5430
        // gives 1 hour with 1830 seconds left, which is 30 minutes, shown as "1" and "30"; %02d
        // pads minutes, so 5 becomes "05". Zero or negative totals show no time.
        if(time_elapsed > 0){
            Long iTime = time_elapsed/3600;
            Long time2 = time_elapsed - (iTime*3600);
            Long iTimeMin = time2/60;

            String t_h = String.format("%,d", iTime);
            String t_m = String.format("%02d", iTimeMin);
            timeHtml = "<b>"+t_h+"</b><small>"+ statincomesActivity.getResources().getString(R.string.rs_ei_hour_short)+"</small>"+
                    "<b>"+t_m+"</b><small>"+ statincomesActivity.getResources().getString(R.string.rs_ei_minute_short)+"</small>";
        }else{
            timeHtml = "";
        }

        // Distance appears only when positive, so months without valid readings show none.
        if(statincomes.getProbeg() > 0){
            String s_probeg = String.format("%,d", statincomes.getProbeg());
            probegHtml = " <b>" + s_probeg + "</b><small> " + statincomesActivity.getResources().getString(R.string.rs_ei_distance) + "  </small>";
        }else{
            probegHtml = "";
        }

        // The trip count is always shown, placed between the time part and the distance part.
        String s_trips = timeHtml+" ( "+ statincomesActivity.getResources().getString(R.string.rs_trips_)+
                statincomes.getCnt_income() + ")" + probegHtml;

        holder.tvProbeg.setText(Html.fromHtml(s_trips));
        holder.tvYear.setText(statincomes.getY_income());

        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens IncomesActivity with no extras, whichever row was tapped.
                Intent incomesActivity = new Intent(statincomesActivity, IncomesActivity.class);
                statincomesActivity.startActivity(incomesActivity);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Sized by the list given at construction; the adapter does not reload it.
        return statincomesArrayList.size();
    }

    public class StatIncomesViewHolder extends RecyclerView.ViewHolder {

        TextView tvMonth;
        TextView tvYear;
        TextView tvCost;
        TextView tvProbeg;
        View view;

        public StatIncomesViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            tvMonth = (TextView)itemView.findViewById(R.id.tvMonth);
            tvYear = (TextView)itemView.findViewById(R.id.tvYear);
            tvCost = (TextView)itemView.findViewById(R.id.tvCost);
            tvProbeg = (TextView)itemView.findViewById(R.id.tvProbeg);
         }
    }
}
