/*
 * Binds a list of Contractors to rows inflated from activity_contractors_item, and hides the phone
 * and address lines when they are empty. Tapping a row opens ContractorsCardActivity with the
 * contractor id as a long "id" extra. A long press on a row whose id is above 0 opens a dialog
 * whose two choices open the card or the editor with that same extra. The constructor casts its
 * Context to ContractorsActivity, so only that activity can host this adapter.
 */
package ru.branetia.autolog.contractors;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.branetia.autolog.R;

public class ContractorsAdapter extends RecyclerView.Adapter<ContractorsAdapter.ContractorsViewHolder> {

    ArrayList<Contractors> contractorsArrayList;
    ContractorsActivity contractorsActivity;

    public ContractorsAdapter(ArrayList<Contractors> arrayList, Context context) {
        contractorsArrayList = arrayList;
        // Throws ClassCastException if the context is not a ContractorsActivity.
        contractorsActivity = (ContractorsActivity) context;
    }

    /**
     * Keeps the row root in view so the click listeners cover the whole row, not only the text
     * fields.
     */
    public class ContractorsViewHolder extends RecyclerView.ViewHolder {
        TextView tvName, tvPhone, tvAddress;
        View view;
        public ContractorsViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            tvName = itemView.findViewById(R.id.tvName);
            tvPhone = itemView.findViewById(R.id.tvPhone);
            tvAddress = itemView.findViewById(R.id.tvAddress);
        }
    }


    @Override
    public ContractorsAdapter.ContractorsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passes attachToRoot false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_contractors_item, parent, false);
        return new ContractorsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ContractorsAdapter.ContractorsViewHolder holder, int position) {
        final Contractors contractors = contractorsArrayList.get(position);
        holder.tvName.setText(contractors.getName());
        // Phone and address must be non-null, or isEmpty throws. Visibility is set in both
        // branches because holders are recycled: a row that showed a phone and is reused for a
        // contractor without one must have that line hidden again.
        if (!contractors.getPhone().isEmpty()) {
            holder.tvPhone.setText(contractors.getPhone());
            holder.tvPhone.setVisibility(View.VISIBLE);
        } else {
            holder.tvPhone.setVisibility(View.GONE);
        }
        if (!contractors.getAddress().isEmpty()) {
            holder.tvAddress.setText(contractors.getAddress());
            holder.tvAddress.setVisibility(View.VISIBLE);
        } else {
            holder.tvAddress.setVisibility(View.GONE);
        }

        // Listeners are replaced on every bind so each one captures the contractor now shown in
        // this holder.
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Boxes the id as a Long so putExtra stores a long; ContractorsCardActivity reads
                // it with getLong, which returns 0 for an int extra and would skip loading.
                Long id = new Long(contractors.getId());
                Intent intent = new Intent(contractorsActivity, ContractorsCardActivity.class);
                intent.putExtra("id", id);
                contractorsActivity.startActivity(intent);
            }
        });
        holder.view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Ids of 0 or below get no dialog, but true is still returned so the long press is
                // consumed.
                if (contractors.getId() > 0) {
                    chooserContextMenuDialog(contractorsActivity, contractors, position);
                }
                return true;
            }
        });
    }

    /**
     * Builds a dialog with a single-line, ellipsized custom title and two choices.
     */
    public void chooserContextMenuDialog(final Activity activity, final Contractors contractors, final Integer position) {

        TextView title = new TextView(activity);
        title.setPadding(50, 10, 20, 10);
        title.setTextSize(15);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setBackgroundColor(activity.getResources().getColor(R.color.color_dialog_title_background));
        title.setTextColor(activity.getResources().getColor(R.color.color_dialog_title_text));

        List<String> menuListArray = new ArrayList<>();
        menuListArray.add(activity.getResources().getString(R.string.rs_view));
        menuListArray.add(activity.getResources().getString(R.string.rs_update_delete));

        String sDefaultTitle = activity.getResources().getString(R.string.rs_contractor1);
        // Falls back to the default contractor caption when the name is empty; a null name would
        // throw.
        title.setText((contractors.getName().isEmpty()) ? sDefaultTitle : contractors.getName());

        AlertDialog.Builder adb = new AlertDialog.Builder(activity);
        adb.setCustomTitle(title);
        // clickedPos follows the order of menuListArray: 0 opens the card and 1 opens the editor,
        // each with the same long "id" extra.
        adb.setItems(menuListArray.toArray(new String[menuListArray.size()]), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int clickedPos) {

                Long id = new Long(contractors.getId());
                if (clickedPos == 0) {
                    Intent intent = new Intent(activity, ContractorsCardActivity.class);
                    intent.putExtra("id", id);
                    activity.startActivity(intent);
                }
                if (clickedPos == 1) {
                    Intent intent = new Intent(activity, ContractorsEditActivity.class);
                    intent.putExtra("id", id);
                    activity.startActivity(intent);
                }
            }
        });
        final AlertDialog dialog = adb.create();
        // The dialog's list is styled after create and before show, giving it 2-pixel dividers in
        // the table border color.
        final ListView dialogListView = dialog.getListView();
        dialogListView.setDivider(new ColorDrawable(activity.getResources().getColor(R.color.tableBorder)));
        dialogListView.setDividerHeight(2);
        dialog.show();
    }

    @Override
    public int getItemCount() {
        // Follows the list size; an empty list shows no rows.
        return contractorsArrayList.size();
    }

}
