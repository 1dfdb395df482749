/*
 * Shows spending grouped by fuel brand and by contractor for the saved car and period. It reuses
 * the parent's whole setup and replaces only the title and fillContent. The parent calls
 * fillContent after the car and date filters are built and before it computes cost per distance.
 */
package ru.branetia.autolog.stat;

import android.os.Bundle;

import java.util.ArrayList;

import ru.branetia.autolog.R;

public class StatConsumsContractorsActivity extends StatConsumsActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after the parent's whole load, so this title is set last.
        setTitle(getResources().getString(R.string.rs_consums_by_contractors));
    }

    /**
     * Заполняет контент
     */
    @Override
    public void fillContent() {
        // Header row first; its third entry marks the hidden _id column that PopulateMainTable
        // skips.
        content = new ArrayList<String[]>();
        content.add(new String[]{getResources().getString(R.string.rs_contractor1), getResources().getString(R.string.rs_sum), "_id"});
        // Fuel costs grouped by brand and other costs grouped by contractor are joined into one
        // list, ordered by the sum column with the largest first. car_filterExpr opens with WHERE,
        // so the AND clauses and period filters follow it directly; this runs only when a car is
        // set, because the parent stops earlier otherwise.
        String request = "SELECT\n" +
                "fuels._id as _id,\n" +
                "sbrands.name as group_name,\n" +
                "SUM(fuels.cost) AS s_cost\n" +
                "FROM fuels\n" +
                "LEFT JOIN sbrands ON fuels.id_brand=sbrands._id\n" +
                car_filterExpr+" AND cast(fuels.cost as numeric) > 0 \n" +
                fuels_period_filterExpr+"\n" +
                "GROUP BY fuels.id_brand\n" +
                "\n" +
                "UNION\n" +
                "\n" +
                "SELECT\n" +
                "consums._id as _id,\n" +
                "scontractors.name as group_name,\n" +
                "SUM(consums.cost) AS s_cost\n" +
                "FROM consums\n" +
                "LEFT JOIN scontractors ON consums.id_contractor=scontractors._id\n" +
                car_filterExpr+" AND cast(cost as numeric) > 0\n" +
                consum_period_filterExpr+"\n" +
                "GROUP BY consums.id_contractor\n" +
                "\n" +
                "ORDER BY 3 DESC\n";
        recordCursor= db.rawQuery(request, null);
        if (recordCursor != null && recordCursor.getCount() > 0) {
            recordCursor.moveToFirst();
            while (!recordCursor.isAfterLast()) {
                // Each sum is added to s_cost_total, which the parent then divides by the
                // distance. Example: sums of 3000 and 1200 give rows in that order and a total of
                // 4200.
                s_cost = recordCursor.getInt(recordCursor.getColumnIndexOrThrow("s_cost"));
                s_cost_total += s_cost;
                content.add(new String[]{recordCursor.getString(recordCursor.getColumnIndex("group_name")), String.format("%,d", s_cost), recordCursor.getString(recordCursor.getColumnIndex("_id"))});
                recordCursor.moveToNext();
            }
        }
        recordCursor.close();
        // The totals row comes last, so the table shows it in bold; its _id is 0.
        content.add(new String[]{getResources().getString(R.string.rs_total), String.format("%,d", s_cost_total), "0"});
    }

}
