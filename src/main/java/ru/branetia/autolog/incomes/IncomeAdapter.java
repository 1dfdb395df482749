/*
 * Binds a list of income records to cards in a RecyclerView and routes taps to the card and edit
 * screens. Each bind fills in the date, client, cost, a finished checkbox, a distance and a
 * duration. It also picks the card colour from the owning activity's last inserted or last viewed
 * id. Tapping a card opens the read-only card. Tapping the checkbox first saves the row position
 * to shared preferences, then opens the editor. A long press shows a menu whose items depend on
 * whether the record is finished.
 */
package ru.branetia.autolog.incomes;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.branetia.autolog.R;

public class IncomeAdapter extends RecyclerView.Adapter<IncomeAdapter.IncomeViewHolder> {

    /**
     * Stored by reference, not copied, so changes to the caller's list show up only after the
     * adapter is notified.
     */
    ArrayList<Income> incomeArrayList;
    IncomesActivity incomesActivity;

    public IncomeAdapter(ArrayList<Income> list, Context ctx) {
        incomeArrayList = list;
        // The context must be an IncomesActivity or this cast throws ClassCastException; the
        // adapter later reads its highlight ids and starts activities from it.
        incomesActivity = (IncomesActivity) ctx;
    }

    @Override
    public IncomeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the item view itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_incomes_item, parent, false);
        return new IncomeViewHolder(v);
    }

    @Override
    public void onBindViewHolder(IncomeViewHolder holder, final int position) {

        final Income income = incomeArrayList.get(position);
        // Zero means no reading; they change only when the record holds a positive value.
        Integer probeg_begin = 0, probeg_end = 0;
        Long elapsedTime;
        String d_begin = "", d_end = "";

        // Opened on every bind and captured by the checkbox listener, which writes the row
        // position into it.
        SharedPreferences sharedPref = incomesActivity.getSharedPreferences(incomesActivity.getString(R.string.preference_file_key), Activity.MODE_PRIVATE);

        holder.tvDIncome.setText(IncomesActivity.dateNumberToABC(income.getD_begin()));
        holder.tvClient.setText(income.getClient());

        // The %,d pattern groups digits using the default locale, so a cost of 12500 shows as
        // 12,500 under an English locale, followed by the currency label.
        holder.tvCost.setText(String.format("%,d", income.getCost()) + " " + incomesActivity.getResources().getString(R.string.rs_ei_currency));

        // A record counts as finished if it has an end date or a positive end reading; the
        // long-press menu tests the reverse condition.
        if (!income.getD_end().isEmpty() || income.getProbeg_end() > 0) {
            holder.ibComplete.setImageResource(android.R.drawable.checkbox_on_background);
        } else {
            holder.ibComplete.setImageResource(android.R.drawable.checkbox_off_background);
        }

        if (income.getProbeg_begin() > 0) {
            probeg_begin = income.getProbeg_begin();
        }
        if (income.getProbeg_end() > 0) {
            probeg_end = income.getProbeg_end();
        }
        // Distance is end minus start, for example 10500 - 10320 = 180. A result of zero or below,
        // including a missing end reading, shows dashes. A missing start reading also shows dashes.
        if (probeg_begin > 0 && (probeg_end - probeg_begin) > 0) {
            holder.tvDistanceBox.setText(Html.fromHtml(String.format("%,d", (probeg_end - probeg_begin)) + "<small> " + incomesActivity.getResources().getString(R.string.rs_ei_distance) + "</small>"));
        } else {
            holder.tvDistanceBox.setText(Html.fromHtml("------- <small> " + incomesActivity.getResources().getString(R.string.rs_ei_distance) + "</small>"));
        }

        if (!income.getD_begin().isEmpty()) {
            d_begin = income.getD_begin();
        }
        if (!income.getD_end().isEmpty()) {
            d_end = income.getD_end();
        }
        // The dashes are written before the check so that a recycled holder never keeps the
        // previous record's duration when this one lacks a date.
        holder.tvElapsedTimeBox.setText(Html.fromHtml("<b> -- </b><small> " + incomesActivity.getResources().getString(R.string.rs_ei_hour) + " </small><b> -- </b><small> " + incomesActivity.getResources().getString(R.string.rs_ei_minute) + "</small>"));
        if (!d_begin.isEmpty() && !d_end.isEmpty()) {
            // Длительность обслуживания по календарным датам
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");

            // Stays 0 if either date fails to parse, which keeps the dashes in place.
            elapsedTime = (long) 0;
            try {
                Date d1 = sdf.parse(d_begin);
                Date d2 = sdf.parse(d_end);
                // The millisecond difference is turned into whole seconds.
                elapsedTime = (d2.getTime() - d1.getTime()) / 1000;
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // A zero or negative span, as when the end is before the begin, keeps the dashes.
            if (elapsedTime > 0) {
                // For 9125 seconds, hours = 2 and minutes = (9125 - 7200) / 60 = 32; leftover
                // seconds are dropped, and %02d pads single-digit minutes, for example 5 becomes
                // 05.
                Long hours = elapsedTime / 3600;
                Long minutes = (elapsedTime - hours * 3600) / 60;

                holder.tvElapsedTimeBox
                        .setText(Html
                                .fromHtml("<b>" + String.format("%,d", hours) + "</b><small> " + incomesActivity.getResources().getString(R.string.rs_ei_hour) + " </small>" +
                                        "<b>" + String.format("%02d", minutes) + "</b><small> " + incomesActivity.getResources().getString(R.string.rs_ei_minute) + "</small>"));
            }
        }

        /**
         * выделение цветом созданной или просмотренной последней записи
         */
        if (incomesActivity.income_last_insert_id > 0 && incomesActivity.income_last_insert_id == income.getId()) {
            // Both matches use the same grey, so a record highlighted as last inserted or last
            // viewed looks alike.
            holder.card_view.setCardBackgroundColor(incomesActivity.getResources().getColor(R.color.lightGrey));
        } else if (incomesActivity.income_last_view_id > 0 && incomesActivity.income_last_view_id == income.getId()) {
            holder.card_view.setCardBackgroundColor(incomesActivity.getResources().getColor(R.color.lightGrey));
        } else {
            // Resetting to white is needed because a recycled card may still carry the grey of an
            // earlier row.
            holder.card_view.setCardBackgroundColor(incomesActivity.getResources().getColor(R.color.colorWhite));
        }

        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (income.getId() > 0) {

                    // The id is boxed as Long because IncomeCardActivity reads it with getLong,
                    // which returns the default for an extra of another type.
                    Long id = new Long(income.getId());

                    Intent recordView = new Intent(incomesActivity, IncomeCardActivity.class);
                    recordView.putExtra("id", id);

                    incomesActivity.startActivity(recordView);
                }
            }
        });

        holder.ibComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (income.getId() > 0) {

                    Long id = new Long(income.getId());

                    // Сохраним в настройках текущий индекс записи для возврата после завершения исполнения заказа
                    SharedPreferences.Editor editor = sharedPref.edit();
                    // This is the position captured when the row was bound; commit writes it
                    // synchronously before the editor starts.
                    editor.putInt("income_position", position);
                    editor.commit();

                    Intent recordEdit = new Intent(incomesActivity, IncomeEditActivity.class);
                    recordEdit.putExtra("id", id);

                    incomesActivity.startActivity(recordEdit);
                }
            }
        });

        holder.view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                chooserContextMenuDialog(incomesActivity, income, position);
                // Returning true consumes the long press so the plain click listener does not also
                // open the card.
                return true;
            }
        });

    }

    /**
     * Builds a list dialog with a custom single-line title: item 0 views the record, item 1 edits
     * or deletes it, and item 2 appears only for unfinished records; both items 1 and 2 open the
     * same edit screen.
     */
    public void chooserContextMenuDialog(final Activity activity, final Income income, final Integer position) {
        TextView titleView = new TextView(activity);
        titleView.setPadding(50, 10, 20, 10);
        titleView.setTextSize(15);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setBackgroundColor(activity.getResources().getColor(R.color.color_dialog_title_background));
        titleView.setTextColor(activity.getResources().getColor(R.color.color_dialog_title_text));

        List<String> menuList = new ArrayList<String>();

        menuList.add(activity.getResources().getString(R.string.rs_view));
        menuList.add(activity.getResources().getString(R.string.rs_update_delete));

        // Mirrors the finished test used for the checkbox, so finished records get only two items.
        if (income.getD_end().isEmpty() && income.getProbeg_end() <= 0) {
            menuList.add(activity.getResources().getString(R.string.rs_income_finish));

        }

        String dialogTitle = activity.getResources().getString(R.string.rs_income);
        // The generic title is used only when both date and client are empty; if only the client
        // is set, the date part is still formatted from the empty string.
        if (!income.getD_begin().isEmpty() || !income.getClient().isEmpty()) {
            dialogTitle = incomesActivity.dateNumberToABC(income.getD_begin()) + " " + income.getClient();
        }
        titleView.setText(dialogTitle);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCustomTitle(titleView);
        builder.setItems(menuList.toArray(new String[menuList.size()]), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Boxed as Long to match the getLong read in the target activities.
                Long id = new Long(income.getId());

                if (which == 0) {
                    Intent recordView = new Intent(activity, IncomeCardActivity.class);
                    recordView.putExtra("id", id);
                    activity.startActivity(recordView);
                }
                if (which == 1 || which == 2) {
                    Intent recordViewUpdate = new Intent(activity, IncomeEditActivity.class);
                    recordViewUpdate.putExtra("id", id);
                    activity.startActivity(recordViewUpdate);
                }

            }
        });

        AlertDialog dialog = builder.create();
        // The list view is taken after create and before show so the divider style applies when
        // the dialog first appears.
        ListView lv = dialog.getListView();
        lv.setDivider(new ColorDrawable(activity.getResources().getColor(R.color.tableBorder)));
        lv.setDividerHeight(2);

        dialog.show();

    }

    @Override
    public int getItemCount() {
        return incomeArrayList.size();
    }

    /**
     * Looks up the card's child views once per inflated item so that binding does not repeat
     * findViewById.
     */
    public class IncomeViewHolder extends RecyclerView.ViewHolder {

        LinearLayout block_group;
        View view;
        CardView card_view;
        ImageButton ibComplete;
        TextView tvDIncome, tvCost, tvClient, tvCar, tvDistanceBox, tvElapsedTimeBox;

        public IncomeViewHolder(View v) {
            super(v);

            this.view = v;

            card_view = (CardView) v.findViewById(R.id.card_view);
            ibComplete = (ImageButton) v.findViewById(R.id.ibComplete);
            tvDIncome = (TextView) v.findViewById(R.id.tvDIncome);
            tvCost = (TextView) v.findViewById(R.id.tvCost);
            tvClient = (TextView) v.findViewById(R.id.tvClient);
            tvCar = (TextView) v.findViewById(R.id.tvCar);

            // These fields use view ids named differently from the fields themselves.
            tvDistanceBox = (TextView) v.findViewById(R.id.tvDistance);
            tvElapsedTimeBox = (TextView) v.findViewById(R.id.tvElapsedTime);

        }
    }
}
