/*
 * Binds a list of insurance records to card rows in a RecyclerView and sends taps to the card and
 * edit screens. onCreateViewHolder inflates one card layout per holder, and InsurancesViewHolder
 * caches that card's child views. onBindViewHolder fills the cached views from the record at a
 * position and hides the pay, coverage and days-left parts when their data is absent. A tap saves
 * the position in shared preferences and opens the card screen, while a long press opens the
 * two-item dialog built by chooserContextMenuDialog. Binding and the long press share
 * d_end_display, which the dialog title reads, so the long press must set it before the dialog is
 * built.
 */
package ru.branetia.autolog.insurances;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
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
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.branetia.autolog.BaseActivity;
import ru.branetia.autolog.R;

public class InsurancesAdapter extends RecyclerView.Adapter<InsurancesAdapter.InsurancesViewHolder> {

    /**
     * The caller's list is stored by reference, not copied, so item count and binding follow
     * whatever the caller keeps in it.
     */
    ArrayList<Insurances> insurancesArrayList;
    /**
     * Host activity, used for resources, shared preferences, starting screens and reading
     * insurances_last_insert_id.
     */
    InsurancesActivity insurancesActivity;

    public String d_end_display = "";

    /**
     * The context must be an InsurancesActivity; any other Context makes the cast throw
     * ClassCastException.
     */
    public InsurancesAdapter(ArrayList<Insurances> insurancesArrayList, Context context) {
        this.insurancesArrayList = insurancesArrayList;
        this.insurancesActivity = (InsurancesActivity) context;

    }
    @Override
    public InsurancesViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.activity_insurances_item, viewGroup, false);
        InsurancesViewHolder viewHolder = new InsurancesViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final InsurancesViewHolder holder, final int position) {
        final Insurances insurances = insurancesArrayList.get(position);

        final SharedPreferences sharedPref = insurancesActivity.getSharedPreferences(
                insurancesActivity.getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        // object_type 1 shows the car name and any other value shows the object name; the dialog
        // title uses the same rule.
        if (insurances.getObject_type() == 1) {
            holder.tvName.setText(insurances.getCar_name());
        } else {
            holder.tvName.setText(insurances.getObject_name());
        }

        holder.tvInsurance.setText(insurances.getInsurance_name());
        holder.tvСompany.setText(insurances.getCompany_name());

        // The yearly cost block shows only for a non-empty cost that getIntFromString turns into a
        // positive number; otherwise the text is cleared so a reused holder shows no old amount,
        // and "%,d" groups thousands with the default locale's separator.
        if (!insurances.getCost_year().isEmpty() && BaseActivity.getIntFromString(insurances.getCost_year()) > 0) {
            holder.block_pay.setVisibility(View.VISIBLE);
            holder.tvCostYear.setText(String.format("%,d", BaseActivity.getIntFromString(insurances.getCost_year())));
        } else {
            holder.block_pay.setVisibility(View.GONE);
            holder.tvCostYear.setText("");
        }

        // Integer division gives each instalment, so a yearly cost of 10000 over 3 payments shows
        // 3,333 and drops the remainder; this check tests only that the cost is non-empty.
        if (insurances.getNum_of_pay() > 1 && !insurances.getCost_year().isEmpty()) {
            Integer pay = BaseActivity.getIntFromString(insurances.getCost_year()) / insurances.getNum_of_pay();
            holder.tvPayDetail.setText("(по " + String.format("%,d", pay) + " руб. " + insurances.getNum_of_pay() + " р.)");
            holder.tvPayDetail.setVisibility(View.VISIBLE);
        } else {
            holder.tvPayDetail.setVisibility(View.GONE);
        }

        if (!insurances.getCost_begin().isEmpty() && BaseActivity.getIntFromString(insurances.getCost_begin()) > 0) {
            holder.block_coverage.setVisibility(View.VISIBLE);
            holder.tvCostBegin.setText(String.format("%,d", BaseActivity.getIntFromString(insurances.getCost_begin())));
        } else {
            holder.block_coverage.setVisibility(View.GONE);
            holder.tvCostBegin.setText("");
        }

        // d_end_display is a shared adapter field that is reset on every bind, so it holds the
        // last bound row's date until a long press sets it to the pressed row's date.
        Date cur_date = new Date(); Integer cur_duration = 0; d_end_display = "";

        // Stored dates are read as yyyy/MM/dd and shown as dd/MM/yy; the parsed end date is
        // midnight at the start of that day in the device time zone.
        SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy/MM/dd");
        SimpleDateFormat displayFormat = new SimpleDateFormat("dd/MM/yy", new Locale("RU"));
        try {
            Date d_end = serverFormat.parse(insurances.getD_end());
            d_end_display = displayFormat.format(d_end);

            // days left until the end date, rounded up
            long duration = d_end.getTime() - cur_date.getTime();
            // Dividing by a float day length and rounding up counts a part day as whole: 12 hours
            // before the end date gives 0.5, shown as 1; 12 hours into the end day gives -0.5,
            // which rounds to 0, so the end day itself shows 0.
            cur_duration = (int) Math.ceil(duration/ (1000 * 60 * 60 * 24f));

        } catch ( ParseException ex) { ex.printStackTrace(); }

        // On a parse failure d_end_display stays empty and cur_duration stays 0, so the row shows
        // no date and a zero-day count.
        holder.tvDEnd.setText(d_end_display);

        // Visibility is reset first because holders are reused; a negative count, meaning the end
        // date has passed, hides the view again below without changing its text.
        holder.tvDEndDiff.setVisibility(View.VISIBLE);
        if (cur_duration >= 0) {
            holder.tvDEndDiff.setText("( " + cur_duration.toString() + " " + this.insurancesActivity.getResources().getString(R.string.rs_ei_days) + ")");
        }
        // Counts from 0 to 5 days get the warning colour and all other values get the second
        // colour, which also resets a reused holder.
        if (cur_duration >= 0 && cur_duration <= 5){
            holder.tvDEndDiff.setTextColor(Color.parseColor("#FFCC0000"));
        } else {
            holder.tvDEndDiff.setTextColor(Color.parseColor("#00000000"));
        }
        if (cur_duration < 0) holder.tvDEndDiff.setVisibility(View.GONE);


        if (insurances.getPhoto_count() > 0) {
            holder.btnPhoto.setVisibility(View.VISIBLE);
        } else {
            holder.btnPhoto.setVisibility(View.GONE);
        }

        // The row whose id equals the host's insurances_last_insert_id is tinted light grey, and a
        // value of 0 or below never matches; both branches set card and button colours so a reused
        // holder loses an earlier tint.
        if (insurancesActivity.insurances_last_insert_id > 0 && insurancesActivity.insurances_last_insert_id == insurances.getId()){
            holder.card_view.setCardBackgroundColor(insurancesActivity.getResources().getColor(R.color.lightGrey));
            holder.btnPhoto.setBackgroundColor(insurancesActivity.getResources().getColor(R.color.lightGrey));
        } else {
            holder.card_view.setCardBackgroundColor(insurancesActivity.getResources().getColor(R.color.colorWhite));
            holder.btnPhoto.setBackgroundColor(insurancesActivity.getResources().getColor(R.color.colorWhite));
        }

        holder.view.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // position is the value captured at bind time; commit writes it synchronously
                // before the card screen starts, which receives the record id as a Long extra
                // named id.
                Long id = new Long(insurances.getId());

                SharedPreferences.Editor ed = sharedPref.edit();  // храним позицию в списке когда переходим на просмотр карточки
                ed.putInt("insurances_position", position);
                ed.commit();

                Intent intent = new Intent(insurancesActivity, InsurancesCardActivity.class);
                intent.putExtra("id", id);
                insurancesActivity.startActivity(intent);
            }
        });

        holder.view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                d_end_display = holder.tvDEnd.getText().toString();
                chooserContextMenuDialog(insurancesActivity, insurances, position);
                // Returning true consumes the long press, so the short-click listener does not
                // also fire.
                return true;
            }
        });
    }

    /**
     * Shows a dialog titled with the record's name, end date and car or object name, offering view
     * and update/delete; it reads d_end_display, so callers set that field first.
     */
    public void chooserContextMenuDialog(final Activity activity, final Insurances insurances, Integer position) {

        // The custom title is one line cut with an ellipsis at the end, so long names do not wrap.
        TextView titleView = new TextView(activity);
        titleView.setPadding(50, 10, 20, 10);
        titleView.setTextSize(15);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setBackgroundColor(activity.getResources().getColor(R.color.color_dialog_title_background));
        titleView.setTextColor(activity.getResources().getColor(R.color.color_dialog_title_text));

        // Item order fixes the which index in the click handler: 0 opens the card screen, 1 opens
        // the edit screen, both with the record id.
        final List<Object> items = new ArrayList<Object>();
        items.add(activity.getResources().getString(R.string.rs_view));
        items.add(activity.getResources().getString(R.string.rs_update_delete));

        String info_text = activity.getResources().getString(R.string.rs_insurance_policy);

        // The generic policy title is kept only when both the name and the date text are empty;
        // the date comes from the shared field, set from the pressed row before the call.
        if (!insurances.getInsurance_name().isEmpty() || !d_end_display.isEmpty()) {
            // With an empty name and a set date the title starts with a space before the date.
            info_text = insurances.getInsurance_name() + " " + d_end_display;
            if (insurances.getObject_type() == 1) {
                info_text += " "+insurances.getCar_name();
            } else {
                info_text += " "+insurances.getObject_name();
            }
        }
        titleView.setText(info_text);

        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        b.setCustomTitle(titleView);

        b.setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                Long id = new Long(insurances.getId());

                if (which == 0) {
                    Intent intent = new Intent(activity, InsurancesCardActivity.class);
                    intent.putExtra("id", id);
                    activity.startActivity(intent);
                }

                if (which == 1) {
                    Intent intent = new Intent(activity, InsurancesEditActivity.class);
                    intent.putExtra("id", id);
                    activity.startActivity(intent);
                }
            }

        });

        // The dialog is created before show so its ListView can be reached, giving it the divider
        // colour and a 2-pixel divider height from first display.
        AlertDialog dialog = b.create();
        ListView listView = dialog.getListView();
        listView.setDivider(new ColorDrawable(activity.getResources().getColor(R.color.tableBorder)));
        listView.setDividerHeight(2);
        dialog.show();

    }

    @Override
    public int getItemCount() {
        // Row count comes straight from the shared list, so it changes whenever the caller changes
        // that list.
        return insurancesArrayList.size();
    }

    /**
     * Looks up every child view once when a row is inflated, so each bind only sets values on
     * cached references.
     */
    public class InsurancesViewHolder extends RecyclerView.ViewHolder{

        TextView tvName;
        TextView tvInsurance;
        TextView tvСompany;
        LinearLayout block_pay;
        TextView tvCostYear;
        TextView tvPayDetail;
        LinearLayout block_coverage;
        TextView tvCostBegin;
        TextView tvDEnd;
        TextView tvDEndDiff;
        /**
         * The whole row view, which carries the click and long-click listeners set during binding.
         */
        View view;
        Button btnPhoto;
        CardView card_view;

        public InsurancesViewHolder(View itemView) {
            super(itemView);

            this.view = itemView;

            card_view = (CardView) itemView.findViewById(R.id.card_view);

            tvName = (TextView) itemView.findViewById(R.id.tvName);
            tvInsurance = (TextView) itemView.findViewById(R.id.tvInsurance);
            tvСompany = (TextView) itemView.findViewById((R.id.tvСompany));
            block_pay = (LinearLayout) itemView.findViewById((R.id.block_pay));
            tvCostYear = (TextView) itemView.findViewById((R.id.tvCostYear));
            tvPayDetail = (TextView) itemView.findViewById((R.id.tvPayDetail));
            block_coverage = (LinearLayout) itemView.findViewById((R.id.block_coverage));
            tvCostBegin = (TextView) itemView.findViewById((R.id.tvCostBegin));
            tvDEnd = (TextView) itemView.findViewById((R.id.tvDEnd));
            tvDEndDiff = (TextView) itemView.findViewById((R.id.tvDEndDiff));
            btnPhoto = (Button) itemView.findViewById((R.id.btnPhoto));

        }

    }
}
