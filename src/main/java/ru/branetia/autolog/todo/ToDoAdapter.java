package ru.branetia.autolog.todo;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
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
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.branetia.autolog.R;

public class ToDoAdapter  extends RecyclerView.Adapter<ToDoAdapter.ToDoViewHolder> {
    /**
     * Held by reference, not copied; getItemCount and every bind read this same list.
     */
    ArrayList<ToDo> todoArrayList;
    ToDoActivity todoActivity;

    public ToDoAdapter(ArrayList<ToDo> todoArrayList, Context context) {
        this.todoArrayList = todoArrayList;
        this.todoActivity = (ToDoActivity)context;
    }

    @Override
    public ToDoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_todo_item, parent, false);
        return new ToDoViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ToDoViewHolder holder, final int position) {
        final ToDo todo = todoArrayList.get(position);

        // Fetched on each bind so the tap listener below can save the row position into it.
        final SharedPreferences sharedPref = todoActivity.getSharedPreferences(
                todoActivity.getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        // Priority 3 titles are bold, and other titles are set back to normal so a recycled view
        // does not stay bold. An empty title only clears the text and leaves the visibility as it
        // was.
        if (!todo.getTitle().isEmpty()) {
            holder.tvTitle.setText(todo.getTitle());
            holder.tvTitle.setVisibility(View.VISIBLE);
            if (todo.getId_prioritet()==3){
                holder.tvTitle.setTypeface(null, Typeface.BOLD);
            } else {
                holder.tvTitle.setTypeface(null, Typeface.NORMAL);
            }
        } else {
            holder.tvTitle.setText("");
        }
        // Дата начала
        if (!todo.getD_begin().isEmpty()) {
            holder.tvDBegin.setVisibility(View.VISIBLE);
            holder.tvDBegin.setText(todoActivity.dateNumberToABC(todo.getD_begin()));
        } else {
            holder.tvDBegin.setVisibility(View.GONE);
        }
        // Only priority 2 rows that are not yet finished (status 4) turn red. Other rows get the
        // title's original colors back, so a recycled view does not stay red.
        if (todo.getId_prioritet()==2 && todo.getId_status()!=4) {
            holder.tvTitle.setTextColor(todoActivity.getResources().getColor(R.color.textRed));
        } else {
            holder.tvTitle.setTextColor(holder.defaultTitleColors);
        }

        // Status 4 shows a check mark and status 3 a waiting icon; every other status gets a
        // spacer image, which clears the icon of a recycled view.
        if (todo.getId_status()==4) {
            holder.ibSelect.setImageResource(R.drawable.checked);
        } else if (todo.getId_status()==3) {
            holder.ibSelect.setImageResource(R.drawable.waiting);
        } else {
            holder.ibSelect.setImageResource(R.drawable.spacer);
        }

        // The photo button appears only when the record has at least one photo.
        if (todo.getPhoto_count()>0) {
            holder.btnPhoto.setVisibility(View.VISIBLE);
        } else {
            holder.btnPhoto.setVisibility(View.GONE);
        }

        // Подсветка
        // Показать подсветку недавно измененной записи
        if (todoActivity.todo_last_insert_id>0 && todoActivity.todo_last_insert_id == todo.getId()) {
            // Установка цвета подложки
            holder.card_view.setCardBackgroundColor(todoActivity.getResources().getColor(R.color.lightGrey));
            // The photo button takes the same background as the card so it blends in. Both ids are
            // compared only when positive, so an id of 0 never highlights a row.
            holder.btnPhoto.setBackgroundColor(todoActivity.getResources().getColor(R.color.lightGrey));
        } else if (todoActivity.todo_last_view_id>0 && todoActivity.todo_last_view_id == todo.getId()) {
            holder.card_view.setCardBackgroundColor(todoActivity.getResources().getColor(R.color.lightGrey));
            holder.btnPhoto.setBackgroundColor(todoActivity.getResources().getColor(R.color.lightGrey));
        } else {
            // Any other row is reset to white, which removes a highlight left on a recycled view.
            holder.card_view.setCardBackgroundColor(todoActivity.getResources().getColor(R.color.colorWhite));
            holder.btnPhoto.setBackgroundColor(todoActivity.getResources().getColor(R.color.colorWhite));
        }

        // Детализация
        if (todoActivity.id_car == 1){ // Общий список, показать автомобиль
            // id_car 1 is the combined list of all cars: the car name is shown and the expand
            // toggle is hidden.
            holder.tvCar.setText(todo.getCar());
            holder.ibToggle.setVisibility(View.GONE);
        } else {
            // For a single car the car block is hidden and the completion details are filled
            // instead: end date, end mileage, mileage since then and months elapsed.
            holder.block_car.setVisibility(View.GONE); // Скрыть автомобиль
            holder.tvDEnd.setText(todoActivity.dateNumberToABC(todo.getD_end()));
            // A value above zero means an end mileage was recorded. %,d groups digits using the
            // default locale, so 100000 becomes 100,000 in an English locale.
            if (todoActivity.getIntFromString(todo.getProbeg_end())>0) {
                holder.tvProbegEnd.setVisibility(View.VISIBLE);
                holder.tvProbegEnd.setText(String.format("%,d", todoActivity.getIntFromString(todo.getProbeg_end())) + " " + todoActivity.getResources().getString(R.string.rs_ei_distance));
            } else {
                holder.tvProbegEnd.setVisibility(View.GONE);
            }
            // Если актуальный пробег больше выполненного, то вывести сколько проехано после выполнения
            int probegDelta = todoActivity.currentProbeg - todoActivity.getIntFromString(todo.getProbeg_end());
            // Example: currentProbeg 120000 and probeg_end 100000 give 20000. With no end mileage
            // (0) the delta would equal the whole current mileage, so that case is hidden too.
            if (probegDelta>0 && todoActivity.getIntFromString(todo.getProbeg_end())>0) {
                holder.tvProbegDelta.setVisibility(View.VISIBLE);
                holder.tvProbegDelta.setText(String.format("%,d", probegDelta) + " " + todoActivity.getResources().getString(R.string.rs_ei_distance));
            } else {
                holder.tvProbegDelta.setVisibility(View.GONE);
            }
            // Посчитать пройденное с даты окончания
            // Считаем по месяцам
            Integer elapsedMonth = 0;
            String d_end = todo.getD_end();
            if (!d_end.isEmpty()) {
                Date date;
                try {
                    // End dates are stored as yyyy/MM/dd. A parse failure is only logged and
                    // leaves elapsedMonth at 0, so nothing is shown.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
                    date = dateFormat.parse(d_end);
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(new Date()); // поставить текущую дату
                    // Both dates are turned into year*12+month and subtracted, so only calendar
                    // months count and days are ignored. An end date on the 31st with today the
                    // 1st of the next month gives 1.
                    elapsedMonth = 12*cal.get(Calendar.YEAR) + cal.get(Calendar.MONTH);
                    cal.setTime(date); // поставить дату окончания
                    elapsedMonth = elapsedMonth - (12*cal.get(Calendar.YEAR) + cal.get(Calendar.MONTH)); // кол-во прошедших месяцев
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            // When elapsedMonth is 0 or negative (this month, or a date in the future) tvElapsed
            // is cleared, so a recycled view does not show the text from an earlier row.
            if (elapsedMonth <= 0) {
                holder.tvElapsed.setText("");
            }
            if (elapsedMonth > 0) {
                if (elapsedMonth < 12) { // меньше года, показываем только месяцы
                    // Html.fromHtml renders the unit label in a smaller size than the number next
                    // to it.
                    holder.tvElapsed.setText(Html.fromHtml(elapsedMonth.toString() + "<small> " + todoActivity.getResources().getString(R.string.rs_ei_month) + "</small>"));
                }
                else
                {  // года и возможно месяцы
                    // Integer division truncates. For example, 27 months gives 2 years and 3 months.
                    Integer iYears = elapsedMonth / 12;
                    Integer iMonth = elapsedMonth - iYears*12;
                    if (iMonth > 0) { // Года и месяцы
                        holder.tvElapsed.setText(Html.fromHtml(iYears.toString() + "<small> " + todoActivity.getResources().getString(R.string.rs_ei_year_1_4) + "</small> " + iMonth.toString() + "<small> " + todoActivity.getResources().getString(R.string.rs_ei_month) + "</small>"));
                    }
                    else {  // только года
                        holder.tvElapsed.setText(Html.fromHtml(iYears.toString() + "<small> " + todoActivity.getResources().getString(R.string.rs_ei_year_1_4) + "</small>"));
                    }
                }
            }
        }

        // Список полей. Обработчик на click превью
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rows with an id of 0 or below open nothing.
                if (todo.getId()>0) {
                    // The id goes in as a Long because the card screen reads it with getLong.
                    Long longId = new Long(todo.getId());
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putInt("todo_position", position); // сохранить позицию на которой был
                    // commit writes synchronously, so the position is stored before the card
                    // screen starts.
                    editor.commit();

                    Intent intent = new Intent(todoActivity, ToDoCardActivity.class);
                    intent.putExtra("id", longId);
                    todoActivity.startActivity(intent);
                }
            }
        });

        // Выбор операции
        holder.view.setOnLongClickListener (new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
            chooserContextMenuDialog(todoActivity, todo, position);
            // Returning true consumes the long press, so the tap listener does not fire as well.
            return true;
            }
        });

        // Стрелка расширения детализации
        if (todo.getId_status() == 4) {
            // Only finished rows get the expand arrow; other rows show a spacer image.
            holder.ibToggle.setImageResource(R.drawable.down_arrow1);
        } else {
            holder.ibToggle.setImageResource(R.drawable.spacer11);
        }

        // The detail block opens only for a finished row whose stored is_expanded flag is 1, so
        // the expanded state survives scrolling and reloads.
        if (todo.getId_status() == 4 && todo.getIs_expanded() == 1) {
            holder.block_expand.setVisibility(View.VISIBLE);
        } else {
            holder.block_expand.setVisibility(View.GONE);
        }

        // Обработчик переключателя детализации
        holder.ibToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleExpand(todo, holder);
            }
        });
        // All three toggle buttons run the same handler.
        holder.ibToggle1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleExpand(todo, holder);
            }
        });
        holder.ibToggle2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleExpand(todo, holder);
            }
        });

    }

    /**
     * Builds a single-line title ellipsized at the end and a list of actions. The third action,
     * finish, is added only for unfinished rows, so the dialog has two or three entries.
     */
    public void chooserContextMenuDialog(final Activity activity, final ToDo todo, Integer position){
        TextView view = new TextView(activity);
        view.setPadding(50, 10, 20, 10);
        view.setTextSize(15F);
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setBackgroundColor(activity.getResources().getColor(R.color.color_dialog_title_background));
        view.setTextColor(activity.getResources().getColor(R.color.color_dialog_title_text));

        // Варианты действий
        final List<String> lVariants = new ArrayList<>();
        lVariants.add(activity.getResources().getString(R.string.rs_view));
        lVariants.add(activity.getResources().getString(R.string.rs_update_delete));
        if (todo.getId_status() != 4) {
            lVariants.add(activity.getResources().getString(R.string.rs_todo_finish));
        }

        String dialogTitle = activity.getResources().getString(R.string.rs_todo);
        // An empty title falls back to the generic to-do label.
        if (!todo.getTitle().isEmpty()) {
            dialogTitle = todo.getTitle();
        }

        view.setText(dialogTitle);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCustomTitle(view)
                .setItems((CharSequence[]) lVariants.toArray(new String[lVariants.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Просмотр
                        if (which==0) {
                            Long longId = new Long(todo.getId());
                            Intent intent = new Intent(activity, ToDoCardActivity.class);
                            intent.putExtra("id", longId);
                            activity.startActivity(intent);
                        }
                        // Или Изменить или кратко закрыть
                        if (which==1 || which==2) { // Редактировать или Завершить
                            // Edit and finish both open the edit screen with the same id, and no
                            // extra tells them apart.
                            Long longId = new Long(todo.getId());
                            Intent intent = new Intent(activity, ToDoEditActivity.class);
                            intent.putExtra("id", longId);
                            activity.startActivity(intent);
                        }
                    }
                });
        // The dialog is created before show so that its ListView exists and the divider can be
        // styled.
        final AlertDialog alert = builder.create();
        ListView list = alert.getListView();
        list.setDivider(new ColorDrawable(activity.getResources().getColor(R.color.tableBorder)));
        list.setDividerHeight(2);
        alert.show();
    }

    public void toggleExpand(ToDo todo, ToDoViewHolder holder){
        if (todo.getId_status()==4) {
            String sql = "";
            // The current visibility, not the stored flag, decides which way to switch.
            if (holder.block_expand.getVisibility()==View.GONE) {
                sql = "update todo set is_expanded = 1 where _id = " + todo.getId();
                todo.setIs_expanded(1);
                holder.block_expand.setVisibility(View.VISIBLE);
            } else {
                sql = "update todo set is_expanded = 0 where _id = " + todo.getId();
                todo.setIs_expanded(0);
                holder.block_expand.setVisibility(View.GONE);
            }
            // The id is a number taken from the record, and the statement runs on the activity's
            // open database.
            todoActivity.db.execSQL(sql);
        }
    }

    @Override
    public int getItemCount() {
        // Every element of the shared list becomes one row.
        return todoArrayList.size();
    }

    /**
     * Looks up each child view once per inflated row so binds do not search the layout again.
     */
    public class ToDoViewHolder extends RecyclerView.ViewHolder {
        View view;
        CardView card_view;
        ImageButton ibSelect;
        TextView tvTitle;
        TextView tvDBegin;
        Button btnPhoto;
        ImageButton ibToggle;
        ImageButton ibToggle1;
        ImageButton ibToggle2;
        LinearLayout block_expand;
        TextView tvDEnd;
        TextView tvProbegEnd;
        TextView tvElapsed;
        TextView tvProbegDelta;
        RelativeLayout block_car;
        TextView tvCar;
        ColorStateList defaultTitleColors;

        public ToDoViewHolder(View itemView) {
            super(itemView);
            this.view = itemView;
            card_view = (CardView) itemView.findViewById(R.id.card_view);
            ibSelect = (ImageButton) itemView.findViewById(R.id.ibSelect);
            tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            // Captured before any bind changes the color, so onBindViewHolder can restore the
            // layout's own title colors.
            defaultTitleColors = tvTitle.getTextColors();
            tvDBegin = (TextView) itemView.findViewById(R.id.tvDBegin);
            btnPhoto = (Button) itemView.findViewById(R.id.btnPhoto);
            ibToggle = (ImageButton) itemView.findViewById(R.id.ibToggle);
            ibToggle1 = (ImageButton) itemView.findViewById(R.id.ibToggle1);
            ibToggle2 = (ImageButton) itemView.findViewById(R.id.ibToggle2);
            block_expand  = (LinearLayout) itemView.findViewById(R.id.block_expand);
            tvDEnd = (TextView) itemView.findViewById(R.id.tvDEnd);
            tvProbegEnd = (TextView) itemView.findViewById(R.id.tvProbegEnd);
            tvElapsed = (TextView) itemView.findViewById(R.id.tvElapsed);
            tvProbegDelta = (TextView) itemView.findViewById(R.id.tvProbegDelta);
            block_car  = (RelativeLayout) itemView.findViewById(R.id.block_car);
            tvCar = (TextView) itemView.findViewById(R.id.tvCar);
        }
    }

}
