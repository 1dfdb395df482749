/*
 * Binds each car to a row of the cars list and sends row taps, long-presses and buttons to
 * viewing, editing, selecting, SMS sharing or ticket checks. The car with id 1 is handled
 * specially: it gets no number prefix and no edit button, and tapping it selects it instead of
 * opening its card. The selected car's id is read from shared preferences "id_car" when the
 * adapter is built, and is used to tick that row's checkbox. Selecting a car writes the
 * preferences through BaseActivity.clearCarPrefs and then opens MainActivity. The adapter depends
 * on its context being a CarsActivity, whose navigationView and checkTickets it uses.
 */
package ru.branetia.autolog.cars;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import ru.branetia.autolog.BaseActivity;
import ru.branetia.autolog.MainActivity;
import ru.branetia.autolog.R;

public class CarsAdapter extends RecyclerView.Adapter<CarsAdapter.CarsViewHolder> {

    ArrayList<Cars> carsArrayList;
    CarsActivity carsActivity;

    /**
     * Defaults to 1 when "id_car" has never been stored; the constructor overwrites it.
     */
    Integer idCar = 1;

    @Override
    public CarsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_cars_item, parent, false);
        return new CarsAdapter.CarsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CarsViewHolder holder, final int position) {

        final Cars cars = carsArrayList.get(position);

        String title = cars.getName();
        // Rows other than id 1 are numbered one less than their id: a car with id 5 and name
        // "Lada" shows as "4. Lada".
        if(cars.getId() != 1)
        {
            title = Integer.toString(cars.getId()-1) + ". " + title;
        }
        holder.tvName.setText(title);

        if (!cars.getNumber().isEmpty()) {
            String numberText = cars.getNumber();
            // The number is upper-cased; then the first character, and everything from index 4 on,
            // are drawn at 75% size. For "a123bc77" this gives a small "A", a normal "123" and a
            // small "BC77".
            SpannableString number = new SpannableString(numberText.toUpperCase());
            number.setSpan(new RelativeSizeSpan(0.75f), 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            // The length test skips the second span when there is nothing after index 4. The first
            // span is safe because the empty case never reaches here.
            if(number.length() > 4) number.setSpan(new RelativeSizeSpan(0.75f), 4, number.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            holder.tvNumber.setText(number);
        }

        holder.tvVIN.setText(cars.getVIN());
        // position and cars are captured when the row is bound, so each listener acts on the car
        // shown in that row.
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(cars.getId() == 1)
                {
                    carSelected(position);
                } else {
                    Long id = new Long(cars.getId());
                    Intent intent = new Intent(carsActivity,CarsCardActivity.class);
                    intent.putExtra("id", id);
                    carsActivity.startActivity(intent);
                }
            }
        });
        holder.view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view){
                chooserContextMenuDialog(carsActivity, cars, position);
                return true;
            }
        });

        holder.ibSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                carSelected(position);
            }
        });

        // Views are recycled, so what an earlier row hid is shown again before hiding for this car.
        holder.ibEdit.setVisibility(View.VISIBLE);
        holder.tvNumber.setVisibility(View.VISIBLE);
        holder.tvVIN.setVisibility(View.VISIBLE);
        if(cars.getId() == 1)
        {
            holder.ibEdit.setVisibility(View.GONE);
            holder.ibSend.setVisibility(View.GONE);
        }

        // An empty number leaves old text from a recycled row in tvNumber, but hiding the view
        // here keeps it from showing.
        if(cars.getNumber().isEmpty()) {
            holder.tvNumber.setVisibility(View.GONE);
        }

        if(cars.getVIN().isEmpty()) {
            holder.tvVIN.setVisibility(View.GONE);
        }

        // This compares a boxed Integer with an int, so it compares values. The menu title changes
        // only for a selected car other than id 1.
        if(cars.getId() == idCar)
        {
            holder.ibSelect.setImageResource(android.R.drawable.checkbox_on_background);

            if(idCar > 1) {
                carsActivity.navigationView.getMenu().getItem(1).setTitle(cars.getName());
            }
        } else {
            holder.ibSelect.setImageResource(android.R.drawable.checkbox_off_background);
        }

        holder.ibEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Long id = new Long(cars.getId());
                Intent intent = new Intent(carsActivity,CarsCardActivity.class);
                intent.putExtra("id", id);
                carsActivity.startActivity(intent);
            }
        });

        holder.ibSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCarInfo(cars.getName(), cars.getNumber(), cars.getVIN());
            }
        });
        // Runs after the id-1 branch, so the send button ends hidden on every row; sending is
        // reached through the long-press dialog.
        holder.ibSend.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() {
        return carsArrayList.size();
    }

    public class CarsViewHolder extends RecyclerView.ViewHolder {
        View view;
        TextView tvName, tvNumber, tvVIN;
        ImageButton ibSelect, ibEdit, ibSend, ibDelete;

        public CarsViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            tvName = itemView.findViewById(R.id.tvName);
            tvNumber = itemView.findViewById(R.id.tvNumber);
            tvVIN = itemView.findViewById(R.id.tvVIN);
            ibSelect = itemView.findViewById(R.id.ibSelect);
            ibSend = itemView.findViewById(R.id.ibSend);
            ibEdit = itemView.findViewById(R.id.ibEdit);
        }
    }

    /**
     * The cast throws ClassCastException unless the context is a CarsActivity. The preference file
     * name comes from the same string resource that carSelected uses.
     */
    public CarsAdapter(ArrayList<Cars> carsArrayList, Context carsActivity) {
        this.carsArrayList = carsArrayList;
        this.carsActivity = (CarsActivity) carsActivity;
        SharedPreferences sharedPref = this.carsActivity.getSharedPreferences(
                this.carsActivity.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        idCar = sharedPref.getInt("id_car", idCar);
    }

    //контекстное меню автомобилей
    public void chooserContextMenuDialog(final Activity activity, final Cars cars, Integer position) {

        TextView titleView = new TextView(activity);
        //платформозависимые вызовы!?
        titleView.setText(cars.getName());
        // Padding and text size are raw numbers, not scaled by this code.
        titleView.setPadding(50, 10, 20, 10);
        titleView.setTextSize(15);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);

        titleView.setBackgroundColor(activity.getResources().getColor(R.color.color_dialog_title_background));
        titleView.setTextColor(activity.getResources().getColor(R.color.color_dialog_title_text));

        List<String> vybor = new ArrayList<>();
        vybor.add(activity.getResources().getString(R.string.rs_select_this_car));
        vybor.add(activity.getResources().getString(R.string.rs_view));
        vybor.add(activity.getResources().getString(R.string.rs_update_delete));
        vybor.add(activity.getResources().getString(R.string.rs_send_vin_gosnumber));
        vybor.add(activity.getResources().getString(R.string.rs_check_tickets));

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setCustomTitle(titleView);

        builder.setItems(vybor.toArray(new String[vybor.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Separate if statements rather than else-if; since which matches only one index,
                // only one branch runs.
                if (which == 0) {
                    //Выбрать эту авто
                    carSelected(position);
                }
                if (which == 1) {
                    //Просмотреть
                    if(cars.getId() == 1)
                    {
                        carSelected(position);
                    } else {
                        Long id = new Long(cars.getId());
                        Intent intent = new Intent(activity,CarsCardActivity.class);
                        intent.putExtra("id", id);
                        activity.startActivity(intent);
                    }
                }
                if (which == 2) {
                    //Редактировать
                    if(cars.getId() == 1)
                    {
                        carSelected(position);
                    } else {
                        Long id = new Long(cars.getId());
                        Intent intent = new Intent(activity,CarsEditActivity.class);
                        intent.putExtra("id", id);
                        activity.startActivity(intent);
                    }
                }
                if (which == 3)
                {
                    //Передать num и VIn авто другому приложению
                    sendCarInfo(cars.getName(), cars.getNumber(), cars.getVIN());
                }
                if (which == 4)
                {
                    //Проверить бсо
                    carsActivity.checkTickets(cars.getNumber(), cars.getN_certificate(), "CarsContextMenu");
                }
            }
        });

        AlertDialog dialog = builder.create();

        ListView listView = dialog.getListView();

        listView.setDivider(new ColorDrawable(activity.getResources().getColor(R.color.tableBorder)));
        // The divider height is set after the divider drawable is set.
        listView.setDividerHeight(2);
        dialog.show();
    }

    //при выборе этой авто - она становится текущей в навигации приложения
    public void carSelected(int position)
    {
        SharedPreferences sharedPref = carsActivity.getSharedPreferences(
                carsActivity.getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();
        // Passes the chosen car's id, not the row position, to clearCarPrefs.
        BaseActivity.clearCarPrefs(editor, carsArrayList.get(position).getId());
        // commit writes synchronously, so the change is stored before MainActivity is launched.
        editor.commit();
        Intent intent = new Intent(carsActivity, MainActivity.class);
        carsActivity.startActivity(intent);
    }

    void sendCarInfo (String carName, String gosnumber, String vin) {
        // Asks for an SMS composer through the "vnd.android-dir/mms-sms" type, with name, number
        // and VIN on separate lines in "sms_body". The second setAction sets the same action
        // again.
        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        sendIntent.putExtra("sms_body", carName + "\n" + gosnumber + "\n" + vin);
        sendIntent.setAction(Intent.ACTION_VIEW);
        sendIntent.setType("vnd.android-dir/mms-sms");
        try {
            carsActivity.startActivity(sendIntent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(carsActivity, carsActivity.getResources().getString(R.string.rs_sms_app_notfound), Toast.LENGTH_LONG).show();
            ex.printStackTrace();
        }

    }
}
