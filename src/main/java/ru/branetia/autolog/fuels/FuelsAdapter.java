/*
 * Binds a list of fuel records to card rows in a RecyclerView and offers, per row, a click to open
 * the record's card screen and a long-click menu to view or edit it. onBindViewHolder turns each
 * record's raw strings into HTML-formatted labels and hides the labels whose values are empty or
 * not positive. Row clicks store the row position in shared preferences before starting the card
 * activity. The long-click handler fills the adapter-wide d_fuel_display field with the row's date
 * and then builds an AlertDialog whose title comes from that field.
 */
package ru.branetia.autolog.fuels;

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
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.branetia.autolog.BaseActivity;
import ru.branetia.autolog.R;

public class FuelsAdapter extends RecyclerView.Adapter<FuelsAdapter.FuelsViewHolder> {

  /**
   * Backing list, held by reference; its size is what getItemCount reports.
   */
  ArrayList<Fuels> fuelsArrayList;
  FuelsActivity fuelsActivity;

  /**
   * The context must be a FuelsActivity, or the cast throws ClassCastException; binding later
   * reads that activity's id_car and fuels_last_view_id fields.
   */
  public FuelsAdapter(ArrayList<Fuels> fuelsArrayList, Context context) {
    super();
    this.fuelsArrayList = fuelsArrayList;
    this.fuelsActivity = (FuelsActivity) context;
  }

  @Override
  public FuelsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View itemView = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.activity_fuels_item, parent, false);

    return new FuelsViewHolder(itemView);
  }

  // fill description row
  public String d_fuel_display = "";
  /**
   * Recycled holders keep visibility and colours from their last row, so every label is explicitly
   * set to VISIBLE or GONE, and the background is set in both branches.
   */
  @Override
  public void onBindViewHolder(FuelsViewHolder holder, final int position) {
    final Fuels fuels = fuelsArrayList.get(position);
    final SharedPreferences sharedPref = fuelsActivity.getSharedPreferences(fuelsActivity.getString(R.string.preference_file_key), Context.MODE_PRIVATE);

    // d_fuel_display is one field shared by all rows, so it is reset here and ends up holding the
    // date of whichever row was bound last.
    d_fuel_display = "";
    // Converts a stored "yyyy/MM/dd" date into day/month plus a Russian weekday abbreviation; if
    // parsing fails, the stack trace is printed and the date label stays empty.
    SimpleDateFormat formatterInput = new SimpleDateFormat("yyyy/MM/dd");
    SimpleDateFormat formatterOutput = new SimpleDateFormat("dd/MM EEE", new Locale("RU"));
    try {
      d_fuel_display = formatterOutput.format(formatterInput.parse(fuels.getD_fuel()));
    } catch (ParseException e) {
      e.printStackTrace();
    }
    // remember this row's date for the long-click menu title
    final String rowDateDisplay = d_fuel_display;

    // The cost appears in bold with the currency unit only when it is non-blank and parses to a
    // value above 0; otherwise the main label is empty.
    holder.tvMain.setText(
            Html.fromHtml(
                    (fuels.getCost().trim().isEmpty() || !(BaseActivity.getFloatFromString(fuels.getCost())>0) ? "" : "<b>" + fuels.getCost() + "</b><small> " + fuelsActivity.getResources().getString(R.string.rs_ei_currency) + "</small> " )
              )
            );

    holder.tvDate.setText(Html.fromHtml("<b>" + d_fuel_display + "</b>"));

    if (!fuels.getAzs().trim().isEmpty()) {
      holder.tvAZS.setVisibility(View.VISIBLE);
      holder.tvAZS.setText(fuels.getAzs());
    } else {
      holder.tvAZS.setVisibility(View.GONE);
    }

    // A missing or non-positive price is replaced with a placeholder written into the Fuels object
    // itself, so later reads of getPrice on this object return the placeholder.
    if (fuels.getPrice().trim().isEmpty() || !(BaseActivity.getFloatFromString(fuels.getPrice())>0))
        fuels.setPrice("- - . - -");
    holder.tvPrice.setVisibility(View.VISIBLE);
    // Builds fuel type, then volume with the full-tank marker and unit (a single space when volume
    // is not positive), then the bold price per volume.
    holder.tvPrice.setText(
            Html.fromHtml(
                    fuels.getT_fuel() + " "
                    + (fuels.getV_fuel().trim().isEmpty() || !(BaseActivity.getFloatFromString(fuels.getV_fuel())>0) ? " " : fuels.getV_fuel() + fuels.getIs_fulltank() + "<small> " + fuelsActivity.getResources().getString(R.string.rs_ei_volume) + "</small> ")
                    + "<b>" + fuels.getPrice() + "</b><small> " + fuelsActivity.getResources().getString(R.string.rs_ei_currency_per_volume_fuels) + "</small>"
            )
    );

    holder.tvConsum100.setVisibility(View.VISIBLE);
    // Locale.ENGLISH keeps a dot as the decimal separator; for example a consum_fact of "7.456"
    // shows as "7.46", while 0 or unparsable input shows "- - . -". consum_comp is added in
    // parentheses only when positive.
    holder.tvConsum100.setText(
            Html.fromHtml(
                    (BaseActivity.getFloatFromString(fuels.getConsum_fact()) > 0 ? String.format(Locale.ENGLISH, "%.2f", BaseActivity.getFloatFromString(fuels.getConsum_fact())) : "- - . -")
                            + (BaseActivity.getFloatFromString(fuels.getConsum_comp()) > 0 ? " (" +  fuels.getConsum_comp()  + ") " : "")
                            + "<small> " + fuelsActivity.getResources().getString(R.string.rs_ei_volume_per_distance_fuels) + "</small>"
            )
    );


    // Mileage is shown only when it is non-blank and parses to an int above 0.
    if (!fuels.getProbeg().trim().isEmpty() && BaseActivity.getIntFromString(fuels.getProbeg()) > 0) {
      holder.tvProbeg.setVisibility(View.VISIBLE);
      holder.tvProbeg.setText(Html.fromHtml(fuels.getProbeg() + "<small> " + fuelsActivity.getResources().getString(R.string.rs_ei_distance) + "</small>"));
    } else {
      holder.tvProbeg.setVisibility(View.GONE);
    }

    // The car name is shown only while the activity's id_car equals 1 and the record has a car.
    if (fuelsActivity.id_car==1 && !fuels.getCar().isEmpty()) {
      holder.tvCar.setVisibility(View.VISIBLE);
      holder.tvCar.setText(fuels.getCar());
    } else {
      holder.tvCar.setVisibility(View.GONE);
    }

    if (fuels.getPhoto_count() > 0) {
      holder.btnPhoto.setVisibility(View.VISIBLE);
    } else {
      holder.btnPhoto.setVisibility(View.GONE);
    }

    // The record whose id matches fuels_last_view_id is highlighted grey; a value of 0 or below
    // highlights nothing.
    if (fuelsActivity.fuels_last_view_id > 0 && fuelsActivity.fuels_last_view_id==fuels.getId()) {
      holder.card_view.setCardBackgroundColor(fuelsActivity.getResources().getColor(R.color.lightGrey));
      holder.btnPhoto.setBackgroundColor(fuelsActivity.getResources().getColor(R.color.lightGrey));
    } else {
      holder.card_view.setCardBackgroundColor(fuelsActivity.getResources().getColor(R.color.colorWhite));
      holder.btnPhoto.setBackgroundColor(fuelsActivity.getResources().getColor(R.color.colorWhite));
    }

    // set onClickListener для открытия карточки заправки
    holder.view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Records without a positive id do not respond to clicks.
        if (fuels.getId() > 0) {
            Long id = new Long(fuels.getId());

            // set back-position to SharedPreferences of card
            SharedPreferences.Editor editor = sharedPref.edit();
            // position is the value captured at bind time; commit() writes synchronously, so the
            // value is stored before the card screen starts.
            editor.putInt("fuels_position", position);
            editor.commit();

            // show card screen
            Intent intent = new Intent(fuelsActivity, FuelsCardActivity.class);
            intent.putExtra("id", id);
            fuelsActivity.startActivity(intent);
        }
      }
    });

    // set onLongClickListener для открытия контекстного меню
    holder.view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        // Restores this row's date into the shared field, because the field may by now hold
        // another row's date, and chooserContextMenuDialog reads it for the title.
        d_fuel_display = rowDateDisplay;
        chooserContextMenuDialog(fuelsActivity, fuels, position);
        // Returning true consumes the long press, so the row's click listener does not also fire.
        return true;
      }
    });
  }

  /**
   * Shows a two-item dialog for one record, titled with the date held in d_fuel_display and the
   * station name.
   */
  public void chooserContextMenuDialog(final Activity act, final Fuels fuels, Integer position) {

    TextView titleView = new TextView(act);
    // The padding is in pixels; the single-line, end-ellipsized title keeps long station names to
    // one row.
    titleView.setPadding(50, 10, 20, 10);
    titleView.setTextSize(15);
    titleView.setSingleLine(true);
    titleView.setEllipsize(TextUtils.TruncateAt.END);
    titleView.setBackgroundColor(act.getResources().getColor(R.color.color_dialog_title_background));
    titleView.setTextColor(act.getResources().getColor(R.color.color_dialog_title_text));
    final String defaultTitle = act.getResources().getString(R.string.rs_fuel);

    List<String> menu = new ArrayList<String>();
    menu.add(act.getResources().getString(R.string.rs_view));
    menu.add(act.getResources().getString(R.string.rs_update_delete));

    // Falls back to the generic fuel title only when both the date and the station are empty;
    // otherwise it shows "date station", trimmed station included.
    titleView.setText((this.d_fuel_display.isEmpty() && fuels.getAzs().trim().isEmpty() ? defaultTitle : this.d_fuel_display + " " + fuels.getAzs().trim()));

    // show menu to user and set actions for each item
    AlertDialog.Builder dialog = new AlertDialog.Builder(act);
    dialog
            .setCustomTitle(titleView)
            .setItems(menu.toArray(new String[menu.size()]), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int item) {
                Long id = new Long(fuels.getId());

                // Item indexes follow the order the menu list was filled: 0 opens the card screen
                // and 1 opens the edit screen, each passing the id as a Long.
                if (item == 0) {
                  Intent intent = new Intent(act, FuelsCardActivity.class);
                  intent.putExtra("id", id);
                  act.startActivity(intent);
                }
                if (item == 1) {
                  Intent intent = new Intent(act, FuelsEditActivity.class);
                  intent.putExtra("id", id);
                  act.startActivity(intent);
                }

              }
            });

    // The dialog is created before show() so its list view already exists and can have its
    // dividers styled.
    AlertDialog mdialog = dialog.create();
    ListView mlist = mdialog.getListView();
    mlist.setDivider(new ColorDrawable(act.getResources().getColor((R.color.tableBorder))));
    mlist.setDividerHeight(2);
    mdialog.show();
  }

  @Override
  public int getItemCount() {
    // Row count tracks the shared list directly, so callers must notify the adapter after changing
    // that list.
    return fuelsArrayList.size();
  }

  /**
   * Looks up each child view once per inflated item so that binding does not repeat findViewById
   * calls.
   */
  public class FuelsViewHolder extends RecyclerView.ViewHolder {
    CardView card_view;
    TextView tvMain;
    TextView tvDate;
    TextView tvAZS;
    TextView tvPrice;
    TextView tvConsum100;
    TextView tvProbeg;
    TextView tvCar;
    Button btnPhoto;

    View view;

    public FuelsViewHolder(View itemView) {
      super(itemView);
      view = itemView;

      // set view-elements
      card_view = (CardView) itemView.findViewById(R.id.card_view);
      tvMain = (TextView) itemView.findViewById(R.id.tvMain);
      tvDate = (TextView) itemView.findViewById(R.id.tvDate);
      tvAZS = (TextView) itemView.findViewById(R.id.tvAZS);
      tvPrice = (TextView) itemView.findViewById(R.id.tvPrice);
      tvConsum100 = (TextView) itemView.findViewById(R.id.tvConsum100);
      tvProbeg = (TextView) itemView.findViewById(R.id.tvProbeg);
      tvCar = (TextView) itemView.findViewById(R.id.tvCar);
      btnPhoto = (Button) itemView.findViewById(R.id.btnPhoto);
    }
  }
}
