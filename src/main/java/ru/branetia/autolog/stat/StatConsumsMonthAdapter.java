/*
 * Shows per-period cost statistics in a RecyclerView list for StatConsumsMonthActivity and opens a
 * per-group breakdown dialog when a row is tapped. Each StatConsumsMonth row is formatted
 * according to the activity's periodFilter and groupFilter fields. Those fields are read again at
 * bind time and at click time, so changing them affects rows bound or tapped afterwards. In year
 * mode, distances and amounts are shown in thousands. A tap calls dialogConsumMonth, which sums
 * the fuels and consums tables for the row's date prefix and lists one total per group plus a
 * grand total.
 */
package ru.branetia.autolog.stat;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import ru.branetia.autolog.BaseActivity;
import ru.branetia.autolog.DatabaseHelper;
import ru.branetia.autolog.R;

public class StatConsumsMonthAdapter extends RecyclerView.Adapter<StatConsumsMonthAdapter.StatConsumsMonthViewHolder> {
    StatConsumsMonthActivity statConsumsMonthActivity;
    ArrayList<StatConsumsMonth> statConsumsMonthArrayList;

    public StatConsumsMonthAdapter(ArrayList<StatConsumsMonth> statConsumsMonthArrayList, Context context) {
        this.statConsumsMonthArrayList = statConsumsMonthArrayList;
        // The context must be a StatConsumsMonthActivity, or this cast throws ClassCastException.
        // The caller's list is kept by reference, not copied.
        this.statConsumsMonthActivity = (StatConsumsMonthActivity) context;
    }

    @Override
    public StatConsumsMonthViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView attaches item views itself.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.activity_stat_consums_month_item, viewGroup, false);
        StatConsumsMonthViewHolder statConsumsMonthViewHolder = new StatConsumsMonthViewHolder(v);
        return statConsumsMonthViewHolder;
    }

    @Override
    public void onBindViewHolder(StatConsumsMonthViewHolder statConsumsMonthViewHolder, int i) {

        StatConsumsMonth statConsumsMonth = statConsumsMonthArrayList.get(i);

        String[] month = statConsumsMonthActivity.getResources().getStringArray(R.array.ra_month_short);
        // Month numbers are 1-based and the short-name array is 0-based, so month "3" maps to
        // index 2.
        Integer num_month = BaseActivity.getIntFromString(statConsumsMonth.getM_fuel()) - 1;

        // период
        if (statConsumsMonthActivity.periodFilter.equals(StatConsumsMonthActivity.PERIOD_Year)) 
            statConsumsMonthViewHolder.tvMonth.setText(Html.fromHtml("<b>" + statConsumsMonth.getY_fuel() + "</b>"));
        else
            statConsumsMonthViewHolder.tvMonth.setText(Html.fromHtml(statConsumsMonth.getY_fuel()+ " <b>" + month[num_month] + "</b>"));

        // пробег
        Float su = (float) (statConsumsMonth.getMax_probeg()-statConsumsMonth.getMin_probeg());
        // Default text is the whole distance; year mode below overwrites it with a value in
        // thousands.
        String ss = String.format(Locale.ENGLISH, "%.0f", su);
        String s_ei_distance;

        // A zero or negative range leaves the distance text empty.
        if (su!=null && su>0) {
            if (statConsumsMonthActivity.periodFilter.equals(StatConsumsMonthActivity.PERIOD_Year)) {
                s_ei_distance = statConsumsMonthActivity.getResources().getString(R.string.rs_ei_distance_thousend_short);
                // Below 1000, one decimal keeps the value from rounding to zero: 850 gives "0.9",
                // while 12400 gives "12".
                if (su < 1000)
                    ss = String.format(Locale.ENGLISH, "%.1f", su / 1000);
                else
                    ss = String.format(Locale.ENGLISH, "%.0f", su / 1000);
            }
            else
                s_ei_distance = statConsumsMonthActivity.getResources().getString(R.string.rs_ei_distance);

            // Html.fromHtml renders the unit in a smaller font after the number.
            statConsumsMonthViewHolder.tvProbegDelta.setText(Html.fromHtml(ss+ "<small> " +s_ei_distance+ "</small>"));
        }
        else statConsumsMonthViewHolder.tvProbegDelta.setText("");

        // пробег - только для фильтров "1" и "f"
        if (statConsumsMonthActivity.groupFilter.equals("1") || statConsumsMonthActivity.groupFilter.equals("f"))
        {}
        else
        {
            // The distance view is hidden for every group filter except "1" and "f".
            statConsumsMonthViewHolder.tvProbegDelta.setVisibility(View.GONE);
        }

        // итого затрат
        ss = String.format(Locale.ENGLISH, "%.0f", statConsumsMonth.getS_cost());

        // s_ei_distance is reused here to hold the currency unit. The same thousands scaling
        // applies: a cost of 420 becomes "0.4" and 35600 becomes "36".
        if (statConsumsMonthActivity.periodFilter.equals(StatConsumsMonthActivity.PERIOD_Year)) {
            s_ei_distance = statConsumsMonthActivity.getResources().getString(R.string.rs_ei_currency_thousend_short);
            if (statConsumsMonth.getS_cost()<1000)
                ss = String.format(Locale.ENGLISH, "%.1f", statConsumsMonth.getS_cost()/1000);
            else
                ss = String.format(Locale.ENGLISH, "%.0f", statConsumsMonth.getS_cost()/1000);
        }
        else
            s_ei_distance = statConsumsMonthActivity.getResources().getString(R.string.rs_ei_currency);

        statConsumsMonthViewHolder.tvCost.setText(Html.fromHtml("<b>" +ss+ "</b><small> " +s_ei_distance+ "</small>"));

        // стоимость владения
        if (statConsumsMonthActivity.groupFilter.equals("1") && (su != null) && (su>0))
        {
            statConsumsMonthViewHolder.tvCostOfOwnership.setVisibility(View.VISIBLE);
            // Cost per distance unit: a cost of 5000 over a range of 1000 gives "5.00".
            ss = String.format(Locale.ENGLISH, "%.2f", statConsumsMonth.getS_cost()/su);
            statConsumsMonthViewHolder.tvCostOfOwnership.setText(statConsumsMonthActivity.getResources().getString(R.string.rs_distance1) +ss+ " " + statConsumsMonthActivity.getResources().getString(R.string.rs_ei_currency));
        }
        else statConsumsMonthViewHolder.tvCostOfOwnership.setVisibility(View.GONE);

        // заправки
        Float s_cost = statConsumsMonth.getS_cost();
        Float s_cost_fuel = statConsumsMonth.getS_cost_fuel();
        // The fuel line appears only for group filter "1", and only when both the total cost and
        // the fuel cost are positive.
        if (statConsumsMonthActivity.groupFilter.equals("1") && (s_cost != null) && (s_cost>0) && (s_cost_fuel != null) && (s_cost_fuel>0)) {
            statConsumsMonthViewHolder.tvFuel.setVisibility(View.VISIBLE);
            // The fuel share of the total as a whole percent: 3000 of 5000 gives "60".
            ss = String.format(Locale.ENGLISH, "%.0f", (s_cost_fuel/s_cost)*100);

            String s_cost_fuel_ei;
            if (statConsumsMonthActivity.periodFilter.equals(StatConsumsMonthActivity.PERIOD_Year)) {
                s_cost_fuel_ei = "т.руб.";
                // In year mode the fuel cost is scaled to thousands, with one decimal below 1
                // (that is, under 1000 before scaling).
                s_cost_fuel = s_cost_fuel / 1000;
                if (s_cost_fuel < 1)
                    s_ei_distance = String.format(Locale.ENGLISH, "%.1f", s_cost_fuel);
                else
                    s_ei_distance = String.format(Locale.ENGLISH, "%.0f", s_cost_fuel);
            }
            else {
                s_cost_fuel_ei = "руб.";
                s_ei_distance = String.format(Locale.ENGLISH, "%.0f", s_cost_fuel);
            }
            statConsumsMonthViewHolder.tvFuel.setText(statConsumsMonthActivity.getResources().getString(R.string.rs_stat_group_fuel) +  " (" +ss+ "%) " + s_ei_distance + " " +s_cost_fuel_ei);
        }else statConsumsMonthViewHolder.tvFuel.setVisibility(View.GONE);

        // A new listener replaces the old one on each bind, so a recycled view opens the dialog
        // for its current row. The listener captures month and num_month from this bind.
        statConsumsMonthViewHolder.view.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Year rows pass the year as both title and SQL filter. Month rows title the
                // dialog "month year" and filter by getMy_fuel.
                if (statConsumsMonthActivity.periodFilter.equals(StatConsumsMonthActivity.PERIOD_Year))
                    dialogConsumMonth(statConsumsMonth.getY_fuel(), statConsumsMonth.getY_fuel(), statConsumsMonthActivity.periodFilter);
                else
                    dialogConsumMonth(month[num_month] + " " + statConsumsMonth.getY_fuel(), statConsumsMonth.getMy_fuel(), statConsumsMonthActivity.periodFilter);
            }
        });

    }

    @Override
    public int getItemCount() {
        // The item count follows the list size, so the list must not be changed without notifying
        // the adapter.
        return statConsumsMonthArrayList.size();
    }

    /**
     * Looks up each row's TextViews once, so binding avoids repeated findViewById calls. It keeps
     * the root view for the click listener.
     */
    public class StatConsumsMonthViewHolder extends RecyclerView.ViewHolder {
        TextView tvMonth;
        TextView tvProbegDelta;
        TextView tvCost;
        TextView tvCostOfOwnership;
        TextView tvFuel;
        View view;

        public StatConsumsMonthViewHolder(View view) {

            super(view);
            this.view = view;

            tvMonth = (TextView) view.findViewById(R.id.tvMonth);
            tvProbegDelta = (TextView) view.findViewById(R.id.tvProbegDelta);
            tvCost = (TextView) view.findViewById(R.id.tvCost);
            tvCostOfOwnership = (TextView) view.findViewById(R.id.tvCostOfOwnership);
            tvFuel = (TextView) view.findViewById(R.id.tvFuel);

        }
    }

    /**
     * Opens a dialog of cost sums for one car and one date prefix. filterForSql is bound to both
     * placeholders, and title follows a fixed prefix string.
     */
    public void dialogConsumMonth(String title, String filterForSql, String periodFilter) {
        Float m_all, m_gr;

        m_all = m_gr = 0F;

        Integer sc = 8;
        // SQLite's substr with a start of 0 returns sc-1 characters. So 5 compares the first four
        // characters and 8 the first seven, and filterForSql must be a prefix of exactly that
        // length.
        if (periodFilter.equals(StatConsumsMonthActivity.PERIOD_Year))
            sc = 5;    // по годам
        else
            sc = 8;    // по месяцам

        // car_filter is concatenated into the SQL text; only the date prefix is a bound parameter.
        String q1 = " WHERE id_car=" + statConsumsMonthActivity.car_filter + " ";
        String q2 = " AND substr(d_fuel,0, " + sc + ")=?";
        String q3 = " AND substr(d_consum,0, " + sc + ")=?";

        ArrayList<HashMap<String, String>> listArr = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();

        DatabaseHelper databaseHelper = new DatabaseHelper(statConsumsMonthActivity);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();

        // The first SELECT returns one fuel row with a fixed group name. The second returns one
        // row per consumption group, named through the LEFT JOIN. ORDER BY 3 sorts the union by
        // s_cost, largest first. Rows with a cost of zero or less are excluded in both parts.
        String querySql =
                "SELECT\n" +
                "fuels._id as _id,\n" +
                "\"Топливо\" as group_name,\n" +
                "SUM(fuels.cost) AS s_cost\n" +
                "FROM fuels\n" +
                q1 +
                " AND cast(fuels.cost as numeric) > 0 \n" +
                q2 + "\n" +
                "GROUP BY fuels.id_car\n" +
                "\n" +
                "UNION\n" +
                "\n" +
                "SELECT\n" +
                "consums._id as _id,\n" +
                "sconsum_groups.name as group_name,\n" +
                "SUM(consums.cost) AS s_cost\n" +
                "FROM consums\n" +
                "LEFT JOIN sconsum_groups ON consums.id_group=sconsum_groups._id\n" +
                q1 +
                " AND cast(cost as numeric) > 0\n" +
                q3 +
                "\n" +
                "GROUP BY consums.id_group\n" +
                "\n" +
                "ORDER BY 3 DESC\n";

        // The first ? belongs to the fuels part and the second to the consums part, so the same
        // value fills both.
        Cursor c = db.rawQuery(querySql, new String[]{filterForSql, filterForSql});
        if ((c != null) && (c.getCount() > 0)) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                // Each group sum is shown rounded to a whole number and is also added to the
                // running total.
                m_gr = c.getFloat(c.getColumnIndexOrThrow("s_cost"));
                m_all = m_all + m_gr;
                map = new HashMap<String, String>();
                map.put(ListViewAdapterConstants.FIRST_COLUMN, c.getString(c.getColumnIndex("group_name")));
                map.put(ListViewAdapterConstants.SECOND_COLUMN, String.format(Locale.ENGLISH, "%.0f", m_gr));
                listArr.add(map);
                c.moveToNext();
            }
        }

        // The cursor and database are closed before the dialog is built, because the list holds
        // copied strings only.
        c.close();
        db.close();

        // The total row is added last, after the cost-sorted group rows. With no matching rows, it
        // is the only entry and shows 0.
        map = new HashMap<String, String>();
        map.put(ListViewAdapterConstants.FIRST_COLUMN, statConsumsMonthActivity.getResources().getString(R.string.rs_total));
        map.put(ListViewAdapterConstants.SECOND_COLUMN, String.format(Locale.ENGLISH, "%.0f", m_all));
        listArr.add(map);

        ListViewAdapter adapter = new ListViewAdapter(statConsumsMonthActivity, listArr);
        AlertDialog.Builder alert = new AlertDialog.Builder(statConsumsMonthActivity);
        alert.setTitle(" " + statConsumsMonthActivity.getResources().getString(R.string.rs_consums_for) + title);

        alert.setAdapter(adapter, null);

        final AlertDialog dialog = alert.create();
        // getListView is available only after create(), which is why divider styling happens
        // between create() and show().
        ListView lv = dialog.getListView();
        lv.setDivider(new ColorDrawable(statConsumsMonthActivity.getResources().getColor(R.color.tableBorder)));
        lv.setDividerHeight(2);
        dialog.show();
    }

}
