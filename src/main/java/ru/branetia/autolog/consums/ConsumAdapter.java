/*
 * Binds a list of Consum records to expense cards in a RecyclerView hosted by ConsumsActivity, and
 * opens ConsumCardActivity or ConsumEditActivity from them. onCreateViewHolder inflates one card
 * layout and ConsumViewHolder caches its child views. onBindViewHolder then fills them, hides
 * blocks whose ids are 1 or less or whose values are zero or empty, and tints the card of the last
 * inserted or last viewed record. A tap saves the row position in shared preferences and opens the
 * card; a long press shows a dialog whose three items map to view, edit and copy.
 */
package ru.branetia.autolog.consums;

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

import java.util.ArrayList;
import java.util.List;

import ru.branetia.autolog.R;

public class ConsumAdapter extends RecyclerView.Adapter<ConsumAdapter.ConsumViewHolder> {

    /**
     * The caller's own list is kept rather than a copy, so getItemCount and binding follow later
     * changes to it once the adapter is notified.
     */
    ArrayList<Consum> consumArrayList;
    ConsumsActivity consumsActivity;

    public ConsumAdapter(
            ArrayList<Consum> consumArrayList,
            Context context
    ) {
        this.consumArrayList = consumArrayList;
        // The context must be a ConsumsActivity, because its car filter, highlight ids and date
        // formatting are read during binding; any other Context throws ClassCastException here.
        consumsActivity = (ConsumsActivity) context;
    }

    @Override
    public  ConsumViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        // Инфлейтим макет списка
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.activity_consums_item, viewGroup, false);
        ConsumViewHolder consumViewHolder= new ConsumViewHolder(view);
        return consumViewHolder;
    }

    @Override
    public void onBindViewHolder(final ConsumViewHolder consumViewHolder, final int position) {

        // Every branch below sets visibility and colours explicitly, because a recycled holder
        // still shows the previous record's state.
        final Consum consum = consumArrayList.get(position);
        Integer showBlockGroup;
        showBlockGroup = 0;
        SharedPreferences sharedPref;
        sharedPref = consumsActivity.getSharedPreferences(
                consumsActivity.getString(R.string.preference_file_key), Context.MODE_PRIVATE
        );

        // An id of 1 or less means no group. showBlockGroup records whether group or contractor
        // text is shown, so the enclosing block can be hidden when both are absent.
        if(consum.getId_group()>1){
            showBlockGroup = 1;
            consumViewHolder.tvGroup.setVisibility(View.VISIBLE);
            consumViewHolder.tvGroup.setText(consum.getGroup() + " ");
        }else {
            consumViewHolder.tvGroup.setVisibility(View.GONE);
        }


        if(consum.getId_contractor()>1){
            showBlockGroup = 1;
            consumViewHolder.tvContractor.setVisibility(View.VISIBLE);

            // When a group is shown, the contractor is wrapped in brackets to follow it, so group
            // "Fuel" and contractor "Station" read "Fuel (Station)". A contractor shown alone gets
            // no brackets.
            if(consum.getId_group()>1){
                consumViewHolder.tvContractor.setText(  "(" + consum.getContractor() + ")");

            }else {
                consumViewHolder.tvContractor.setText(consum.getContractor());
            }

        }else {
            consumViewHolder.tvContractor.setVisibility(View.GONE);
        }

        if(showBlockGroup == 1){
            consumViewHolder.block_group.setVisibility(View.VISIBLE);
        }else{
            consumViewHolder.block_group.setVisibility(View.GONE);

        }

        consumViewHolder.tvDConsum.setText(consumsActivity.dateNumberToABC(consum.getD_consum()));
        // %,d groups thousands with the default locale's separator, so a cost of 12500 shows as
        // "12,500" followed by the currency string in an English locale.
        consumViewHolder.tvCost.setText(String.format("%,d", consum.getCost()) + " " + consumsActivity.getResources().getString(R.string.rs_ei_currency));
        if(consum.getProbeg()>0){
            consumViewHolder.tvProbeg.setVisibility(View.VISIBLE);
            consumViewHolder.tvProbeg.setText(String.format("%,d", consum.getProbeg()) + " " + consumsActivity.getResources().getString(R.string.rs_ei_distance));
        }
        else{
            consumViewHolder.tvProbeg.setVisibility(View.GONE);
        }

        if(consum.getPhoto_count()>0){
            consumViewHolder.btnPhoto.setVisibility(View.VISIBLE);
        }else {
            consumViewHolder.btnPhoto.setVisibility(View.GONE);
        }
        // getNotes() must not be null here, since isEmpty is called on it directly; the same holds
        // for getCar() below.
        if(!consum.getNotes().isEmpty()) {
            consumViewHolder.tvNotes.setText(consum.getNotes());
            consumViewHolder.tvNotes.setVisibility(View.VISIBLE);
        }else {
            consumViewHolder.tvNotes.setVisibility(View.GONE);
        }

        // название машины показываем, когда выбраны все машины
        if(consumsActivity.id_car == 1 && !consum.getCar().isEmpty()) {
            consumViewHolder.tvCar.setVisibility(View.VISIBLE);
            consumViewHolder.tvCar.setText(consum.getCar());
        }else{
            consumViewHolder.tvCar.setVisibility(View.GONE);
        }


        // The last inserted record takes precedence over the last viewed one, though both get the
        // same light grey. The photo button takes the card colour so it blends in, and an id of 0
        // means no highlight.
        if(consumsActivity.consum_last_insert_id > 0 && consumsActivity.consum_last_insert_id == consum.getId()){
            consumViewHolder.card_view.setCardBackgroundColor(consumsActivity.getResources().getColor(R.color.lightGrey));
            consumViewHolder.btnPhoto.setBackgroundColor(consumsActivity.getResources().getColor(R.color.lightGrey));
        }else if(consumsActivity.consum_last_view_id > 0 && consumsActivity.consum_last_view_id == consum.getId()){
            consumViewHolder.card_view.setCardBackgroundColor(consumsActivity.getResources().getColor(R.color.lightGrey));
            consumViewHolder.btnPhoto.setBackgroundColor(consumsActivity.getResources().getColor(R.color.lightGrey));
        }else{
            consumViewHolder.card_view.setCardBackgroundColor(consumsActivity.getResources().getColor(R.color.colorWhite));
            consumViewHolder.btnPhoto.setBackgroundColor(consumsActivity.getResources().getColor(R.color.colorWhite));
        }

        consumViewHolder.view.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Запись для просмотра
                if (consum.getId() > 0){
                    Long id = new Long(consum.getId());

                    SharedPreferences.Editor sEditor;
                    sEditor = sharedPref.edit();
                    // commit writes synchronously, so the position is stored before the card
                    // activity starts; position is the value captured when this row was bound.
                    sEditor.putInt("consum_position", position);
                    sEditor.commit();

                    // карточка записи для просмотра
                    Intent intent = new Intent(consumsActivity, ConsumCardActivity.class);
                    // Put as a Long because ConsumCardActivity reads it with getLong.
                    intent.putExtra("id", id);
                    consumsActivity.startActivity(intent);
                }
            }
        });

        consumViewHolder.view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                chooserContextMenuDialog(consumsActivity, consum, position);
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });

    }
    /**
     * Builds an AlertDialog with a custom one-line, ellipsized title and a plain item list, then
     * shows it immediately.
     */
    public void chooserContextMenuDialog(final Activity activity, final Consum consum, final Integer position) {

        // Create custom dialog
        final TextView dialog_title = new TextView(activity);
        dialog_title.setPadding(50, 10, 20, 10);
        dialog_title.setTextSize(15);
        dialog_title.setSingleLine(true);
        dialog_title.setEllipsize(TextUtils.TruncateAt.END);
        dialog_title.setBackgroundColor(activity.getResources().getColor(R.color.color_dialog_title_background));
        dialog_title.setTextColor(activity.getResources().getColor(R.color.color_dialog_title_text));

        //list of items
        List<String> context_menu_items = new ArrayList<>();
        context_menu_items.add(activity.getResources().getString(R.string.rs_view));
        context_menu_items.add(activity.getResources().getString(R.string.rs_update_delete));
        context_menu_items.add(activity.getResources().getString(R.string.rs_copy));

        String consum_title = activity.getResources().getString(R.string.rs_consum);
        // When either id is above 1, the title becomes "group (contractor)" built from both names,
        // even if only one of them is set.
        if(consum.getId_group() > 1 || consum.getId_contractor() > 1) {
            consum_title = consum.getGroup() + " (" + consum.getContractor() + ")";
        }
        dialog_title.setText(consum_title);
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Set the custom title
        builder.setCustomTitle(dialog_title);

        builder.setItems(context_menu_items.toArray(new String[context_menu_items.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Long id = new Long(consum.getId());
                // which is the index into context_menu_items, so the add order above must stay 0
                // view, 1 edit, 2 copy. Only one branch runs because which has a single value.
                if(which == 0) {
                    // view card
                    Intent intent = new Intent(activity, ConsumCardActivity.class);
                    intent.putExtra("id", id);
                    activity.startActivity(intent);
                }if(which == 1) {
                    // edit
                    Intent intent = new Intent(activity, ConsumEditActivity.class);
                    intent.putExtra("id", id);
                    activity.startActivity(intent);
                }if(which == 2) {
                    // copy
                    Intent intent = new Intent(activity, ConsumEditActivity.class);
                    intent.putExtra("id", id);
                    // This extra is the only difference from the edit intent above; both pass the
                    // same id.
                    intent.putExtra("action", "copy");
                    activity.startActivity(intent);
                }
            }
        });
        // Create the AlertDialog object
        final AlertDialog dialog = builder.create();

        // The list view exists once create() has run, so the dividers are styled before show().
        ListView listView = dialog.getListView();
        listView.setDivider(new ColorDrawable(activity.getResources().getColor(R.color.tableBorder))); // set color
        listView.setDividerHeight(2); // set height

        dialog.show();

    }

    @Override
    public int getItemCount() {
        return consumArrayList.size();
    }


    /**
     * Looks up each child view once per inflated card, so binding does not search the view tree
     * again. The ids must exist in activity_consums_item, or the fields stay null.
     */
    public class ConsumViewHolder extends RecyclerView.ViewHolder {
        // Основное содержимое, которое будет показываться на экране

        View view;
        CardView card_view;

        LinearLayout block_group;

        TextView tvNotes;
        TextView tvDConsum;
        TextView tvCost;
        TextView tvProbeg;
        TextView tvContractor;
        TextView tvCar;

        TextView tvGroup;

        Button btnPhoto;


        public ConsumViewHolder(View itemView) {
            super(itemView);
            view = itemView;

            card_view = (CardView) itemView.findViewById(R.id.card_view);

            block_group = (LinearLayout) itemView.findViewById(R.id.block_group);

            tvGroup = (TextView) itemView.findViewById(R.id.tvGroup);

            tvNotes = (TextView) itemView.findViewById(R.id.tvNotes);
            tvDConsum = (TextView) itemView.findViewById(R.id.tvDConsum);
            tvCost = (TextView) itemView.findViewById(R.id.tvCost);
            tvProbeg = (TextView) itemView.findViewById(R.id.tvProbeg);
            tvContractor = (TextView) itemView.findViewById(R.id.tvContractor);
            tvCar = (TextView) itemView.findViewById(R.id.tvCar);

            btnPhoto = (Button) itemView.findViewById(R.id.btnPhoto);

        }

    }
}
