/*
 * Shows one consumption record as a page of a swiping card and manages the files attached to it.
 * The record id comes from a page number passed to newInstance and is looked up in
 * ConsumCardActivity.aRecords. getFieldsFromDatabase fills the labels from the record joined with
 * its car, contractor, group and subgroup names, hides empty blocks, and shows the distance and
 * months elapsed since the record. onCreateView then scans a per-car folder on external storage
 * for files named with the record id and an underscore, showing images as thumbnails and other
 * files as table rows, and resets photo_count in the consums table from what it finds. Adding or
 * deleting a file adjusts photo_count and reopens ConsumCardActivity so the page is rebuilt.
 */
package ru.branetia.autolog.consums;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import ru.branetia.autolog.DatabaseHelper;
import ru.branetia.autolog.R;
import ru.branetia.autolog.Utils;

public class ConsumCardPageFragment extends Fragment {
    int pageNumber;
    /**
     * Bundle key that newInstance writes and onCreate reads; both must use this constant so the
     * page number survives fragment recreation.
     */
    static final String ARGUMENT_PAGE_NUMBER = "arg_page_number";

    /**
     * Id of the consums row shown on this page. It drives the SQL updates, the file-name prefix
     * and the extras sent to other activities.
     */
    int idRecord;

    LinearLayout block_card;
    RelativeLayout block_car;
    RelativeLayout block_probeg;
    RelativeLayout block_group;
    RelativeLayout block_contractor;
    RelativeLayout block_cost;
    RelativeLayout block_account;

    Button btnCopy;
    Button btnUpdate;
    Button btnPhoto;
    TextView carBox;
    TextView d_consumBox;
    TextView probegBox;
    TextView groupBox;
    LinearLayout block_contentTable;
    TableLayout contentTable;
    TextView notesBox;
    TextView contractorBox;
    TextView costBox;
    TextView accountBox;
    TextView label_notes;

    View delimiter_delta;
    RelativeLayout block_probeg_delta;
    TextView label_delta;
    RelativeLayout block_month_delta;
    TextView probeg_deltaBox;
    TextView month_deltaBox;

    SQLiteDatabase db;
    DatabaseHelper sqlHelper;
    Cursor recordCursor;

    /**
     * The three request codes let onActivityResult tell camera, gallery and document-picker
     * results apart, so their values must stay distinct.
     */
    final int REQUEST_CODE_PHOTO = 1;
    /**
     * Full path of the last file name built for a camera, gallery or document save; it is
     * overwritten on each new save.
     */
    String newfilename;
    Button btnGallery;
    static final int GALLERY_REQUEST = 2;
    Button btnDoc;
    static final int CHOOSE_FILE_REQUESTCODE = 3;
    /**
     * Names of non-image attachments, filled in onCreateView and then turned into table rows in
     * the same pass.
     */
    ArrayList aDocs = new ArrayList();
    /**
     * Defaults to 1 and is replaced only when the record's id_car is greater than 1. A record
     * without a real car therefore stores and finds its files under the folder for car 1.
     */
    Integer id_car = 1;

    ListView mLvImages;

    ConsumCardActivity consumCardActivity;

    /**
     * Only this factory puts the page number into the arguments; onCreate reads it without a
     * fallback, so pages must be created here and not with the bare constructor.
     */
    static ConsumCardPageFragment newInstance(int page) {
        ConsumCardPageFragment pageFragment = new ConsumCardPageFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(ARGUMENT_PAGE_NUMBER, page);
        pageFragment.setArguments(arguments);
        return pageFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageNumber = getArguments().getInt(ARGUMENT_PAGE_NUMBER);
        // aRecords maps page positions to record ids. For example, page 0 shows whatever id is
        // first in that list, cast to Integer.
        idRecord = (Integer) ConsumCardActivity.aRecords.get(pageNumber);
        // The host context is cast to ConsumCardActivity, so this fragment can only live inside
        // that activity. Its navigation menu and current-mileage lookup are used later.
        consumCardActivity = (ConsumCardActivity) getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_consum_card, null);

        // открываем подключение
        sqlHelper = new DatabaseHelper(getActivity());
        // This writable handle serves both the record query and every photo_count update issued
        // from this page and its adapter.
        db = sqlHelper.getWritableDatabase();
        block_card = (LinearLayout) view.findViewById(R.id.card);
        block_car = (RelativeLayout) view.findViewById(R.id.block_car);
        carBox = (TextView) view.findViewById(R.id.car);
        d_consumBox = (TextView) view.findViewById(R.id.d_consum);
        block_probeg = (RelativeLayout) view.findViewById(R.id.block_probeg);
        probegBox = (TextView) view.findViewById(R.id.probeg);
        block_group = (RelativeLayout) view.findViewById(R.id.block_group);
        groupBox = (TextView) view.findViewById(R.id.group);
        label_notes = (TextView) view.findViewById(R.id.label_notes);
        notesBox = (TextView) view.findViewById(R.id.notes);
        block_contractor = (RelativeLayout) view.findViewById(R.id.block_contractor);
        contractorBox = (TextView) view.findViewById(R.id.contractor);
        block_cost = (RelativeLayout) view.findViewById(R.id.block_cost);
        costBox = (TextView) view.findViewById(R.id.cost);
        block_account = (RelativeLayout) view.findViewById(R.id.block_account);
        accountBox = (TextView) view.findViewById(R.id.account);

        delimiter_delta = view.findViewById(R.id.delimiter_delta);
        label_delta = (TextView) view.findViewById(R.id.label_delta);
        block_probeg_delta = (RelativeLayout) view.findViewById(R.id.block_probeg_delta);
        probeg_deltaBox = (TextView) view.findViewById(R.id.probeg_delta);
        block_month_delta = (RelativeLayout) view.findViewById(R.id.block_month_delta);
        month_deltaBox = (TextView) view.findViewById(R.id.month_delta);

        // Runs before the file scan because it sets id_car, which is part of every folder path
        // built below.
        getFieldsFromDatabase(idRecord);

        // btnPhoto **************************************************************************
        btnPhoto = (Button) view.findViewById(R.id.btnPhoto);
        // Builds a folder and file name, then asks a camera app to write the picture straight to
        // that file through EXTRA_OUTPUT. onActivityResult only updates the count and refreshes.
        btnPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // формируем путь к папке хранения файла
                String directory_path = Environment.getExternalStorageDirectory().getPath() + "/AutoLog_docs/docs/" + id_car.toString() + "/consum/";
                File file = new File(directory_path);
                if (!file.exists()) {
                    file.mkdirs();
                }
                // формируем имя файла с учетом текущего времени
                Calendar calendar = Calendar.getInstance();
                String timestamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(calendar.getTime());
                // The name is the record id, an underscore and a second-resolution timestamp, for
                // example 42_<timestamp>.jpg. The id prefix is what both filters below match, and
                // the .jpg suffix puts the file in the image list.
                String filename = Integer.toString(idRecord) + "_" + timestamp + ".jpg";
                // сохраняем имя файла в переменную
                newfilename = directory_path + filename;
                // формируем объект File, содержащий путь к файлу
                File photo = new File(newfilename);
                // формируем объект типа URI
                Uri uri = Uri.fromFile(photo);
                // запускаем интент
                Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                startActivityForResult(takePhotoIntent, REQUEST_CODE_PHOTO);
            }
        });

        // заполняем блок миниатюр, если записи являются изображениями **********************
        mLvImages = (ListView)view.findViewById(R.id.lvImages);
        // Accepts files that belong to this record and end in an image extension. The prefix
        // includes the underscore, so record 4 does not match a file named 42_x.jpg.
        FilenameFilter jpgFilter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                if (name.startsWith(Integer.toString(idRecord) + "_")) {
                    String[] extensions = {".jpg", ".jpeg", ".png", ".gif"};
                    int dotIndex = name.lastIndexOf(".");
                    // The extension is everything from the last dot, lowercased, so 12_Scan.JPG
                    // yields .jpg. A name with no dot yields an empty string and is never treated
                    // as an image.
                    String fileExt = dotIndex >= 0 ? name.toLowerCase().substring(dotIndex) : "";
                    if(Arrays.asList(extensions).contains(fileExt)){
                        return true;
                    }
                }
                return false;
            }
        };
        // This relative path under the external storage root is the same folder that the capture
        // code builds as an absolute path.
        String directory_path = "AutoLog_docs/docs/" + id_car.toString() + "/consum/";
        File imagePlace = new File(Environment.getExternalStorageDirectory(), directory_path);
        // listFiles returns null when the folder does not exist, which happens before the first
        // attachment; the null check routes that case to the empty branch.
        File[] consumImages = imagePlace.listFiles(jpgFilter);
        Boolean hasImages = false;
        if (consumImages != null && consumImages.length>0) {
            ImageAdapter adapter = new ImageAdapter(getContext(), consumImages);
            mLvImages.setAdapter(adapter);
            int photoCount = 0 + consumImages.length;

            // photo_count is rewritten from the folder contents each time the page is built, not
            // just incremented. With 3 images and 2 documents, this sets 3 and the document step
            // below adds 2, giving 5.
            String sqlGoPhotoCount = "update consums set photo_count = " + photoCount + " where _id = " + Integer.toString(idRecord);
            db.execSQL(sqlGoPhotoCount);
            hasImages = true;

            // высота одного изображения
            float imageSize  = getResources().getDimension(R.dimen.image_size);
            // общая высота для отображения всех изображений (без учета отступов)
            double listHeightRaw = photoCount * imageSize;
            // общая высота с учетом отступов
            int listHeight = (int)listHeightRaw; if (consumImages.length>1) {listHeight += 200;}

            mLvImages.getLayoutParams().height = listHeight;
        } else {
            // With no images the list takes no space, and the count is reset to 0 before documents
            // are added to it.
            mLvImages.getLayoutParams().height = 0;
            String sqlGoPhotoCount = "update consums set photo_count = 0 where _id = " + Integer.toString(idRecord);
            db.execSQL(sqlGoPhotoCount);
        }

        // формируем блок для отображения списка документов, если таковые имеются ****************
        block_contentTable = (LinearLayout) view.findViewById(R.id.block_contentTable);
        contentTable = (TableLayout)view.findViewById(R.id.contentTable);
        String dir_path = "AutoLog_docs/docs/" + id_car.toString() + "/consum/";
        File docsPlace = new File(Environment.getExternalStorageDirectory(), dir_path);
        // Exact complement of the image filter for this record's files: same prefix, but it
        // accepts any extension not in the image list, including names without a dot.
        FilenameFilter docFilter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                if (name.startsWith(Integer.toString(idRecord) + "_")) {
                    String[] extensions = {".jpg", ".jpeg", ".png", ".gif"};
                    int dotIndex = name.lastIndexOf(".");
                    String fileExt = dotIndex >= 0 ? name.toLowerCase().substring(dotIndex) : "";
                    if(!Arrays.asList(extensions).contains(fileExt)){
                        return true;
                    }
                }
                return false;
            }
        };

        File[] consumDocs = docsPlace.listFiles(docFilter);

        if (consumDocs != null && consumDocs.length>0) {
            for (int p = 0; p < consumDocs.length; p++){ aDocs.add(consumDocs[p].getName()); }

            // обновили значение photo_count в БД
            String sqlGoPhotoCount = "update consums set photo_count = photo_count +" + consumDocs.length + " where _id = " + Integer.toString(idRecord);
            db.execSQL(sqlGoPhotoCount);
        } else {
            // When neither images nor documents exist, the count is zeroed here. If images exist,
            // the image step's value is left as is.
            if (!hasImages) {
                String sqlGoPhotoCount = "update consums set photo_count = 0 where _id = " + Integer.toString(idRecord);
                db.execSQL(sqlGoPhotoCount);
            }
            // Without documents the whole document section is hidden, so the loop below adds no
            // rows.
            block_contentTable.setVisibility(View.GONE);
        }

        TableLayout.LayoutParams pWidth = new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pWidth.setMargins(0, 0, 0, 0);

        for (int i = 0; i < aDocs.size(); i++) {
            final String docName = aDocs.get(i).toString();
            // Strips the id prefix for display, so 42_invoice.pdf shows as invoice.pdf. The first
            // match is the prefix because every listed name starts with it, and digits and
            // underscore have no special meaning in the regex.
            final String docNameForUser = docName.replaceFirst(Integer.toString(idRecord)+"_", "");
            TableRow row = new TableRow(getActivity());

            TextView title = new TextView(getActivity());
            title.setTextAppearance(getActivity(), android.R.style.TextAppearance_Medium);
            title.setPadding(20, 20, 20, 5);
            title.setText(docNameForUser);
            // Tapping a title rebuilds the absolute path from id_car and the stored file name and
            // passes it to Utils.openFileExt. Any exception is only logged, so a failed open
            // leaves the page unchanged.
            title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String path = Environment.getExternalStorageDirectory().getPath();
                    String directory_path = path + "/AutoLog_docs/docs/" + id_car.toString() + "/consum/";
                    File file = new File(directory_path + docName);
                    try {
                        Utils.openFileExt(file, getActivity());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }//end onClick
            });

            title.setMaxLines(2);
            row.addView(title);

            ImageButton imgBtn = new ImageButton(getActivity());
            imgBtn.setPadding(20, 20, 20, 5);
            imgBtn.setImageResource(android.R.drawable.ic_delete);
            imgBtn.setBackgroundColor(android.graphics.Color.TRANSPARENT);
            // Deletion is confirmed through a dialog showing the display name; choosing no closes
            // the dialog without changes.
            imgBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    new AlertDialog.Builder(getActivity())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(getResources().getString(R.string.rs_confirm_delete))
                        .setMessage("\n" + docNameForUser)
                        .setPositiveButton(getResources().getString(R.string.rs_yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String path = Environment.getExternalStorageDirectory().getPath();
                                String directory_path = path + "/AutoLog_docs/docs/" + id_car.toString() + "/consum/";

                                File file = new File(directory_path + docName);
                                file.delete();
                                // обновили значение photo_count в БД
                                String sqlGoPhotoCount = "update consums set photo_count = photo_count-1 where _id = " + Integer.toString(idRecord);
                                // Lowers the stored count by one after the delete call so it
                                // matches the folder. The next page build recounts from the folder
                                // anyway.
                                db.execSQL(sqlGoPhotoCount);

                                // Reopens the card activity for the same record so the list and
                                // table are rebuilt without the removed file.
                                Intent intent = new Intent(getActivity().getBaseContext(), ConsumCardActivity.class);
                                intent.putExtra("id", Long.valueOf(idRecord));
                                startActivity(intent);
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.rs_no), null)
                        .show();
                }//end onClick
            });
            row.addView(imgBtn);
            contentTable.addView(row);
        }

        // Загрузить фото из галереи
        btnGallery = (Button) view.findViewById(R.id.btnGallery);
        btnGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picks one image from a gallery app; the result arrives in onActivityResult under
                // GALLERY_REQUEST.
                Intent galleryIntent = new Intent(Intent.ACTION_PICK);
                galleryIntent.setType("image/*");
                startActivityForResult(galleryIntent, GALLERY_REQUEST);
            }
        });

        // Загрузить документ
        btnDoc = (Button) view.findViewById(R.id.btnDoc);
        btnDoc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent1 = new Intent(Intent.ACTION_GET_CONTENT);
                intent1.setType("*/*");
                intent1.addCategory(Intent.CATEGORY_OPENABLE);

                // A custom pick action that only some file managers handle. When one resolves, the
                // chooser leads with it and keeps the standard ACTION_GET_CONTENT picker as an
                // extra choice; otherwise only the standard picker is offered.
                Intent intent2 = new Intent("com.sec.android.app.myfiles.PICK_DATA");
                intent2.putExtra("CONTENT_TYPE", "*/*");
                intent2.addCategory(Intent.CATEGORY_DEFAULT);

                Intent chooserIntent;
                if (getActivity().getPackageManager().resolveActivity(intent2, 0) != null)
                {
                    chooserIntent = Intent.createChooser(intent2, "Open file");
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { intent1 });
                }
                else
                {
                    chooserIntent = Intent.createChooser(intent1, "Open file");
                }

                try
                {
                    // Both intents are wrapped in a chooser, and a missing handler is reported
                    // with a toast instead of a crash.
                    startActivityForResult(chooserIntent, CHOOSE_FILE_REQUESTCODE);
                }
                catch (ActivityNotFoundException ex)
                {
                    Toast.makeText(getActivity().getApplicationContext(), "No suitable File Manager was found.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Обновить
        btnUpdate = (Button)view.findViewById(R.id.btnUpdate);
        btnUpdate.setOnClickListener(new Button.OnClickListener(){
            public void onClick(View v) {
                // Opens the editor on this record, with the id passed as a long.
                Intent intent = new Intent(getActivity(), ConsumEditActivity.class);
                intent.putExtra("id", (long) idRecord);
                startActivity(intent);
            }
        });

        // Создать копию
        btnCopy = (Button)view.findViewById(R.id.btnCopy);
        btnCopy.setOnClickListener(new Button.OnClickListener(){
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ConsumEditActivity.class);
                intent.putExtra("id", (long) idRecord);
                // The same editor is opened with an extra action of copy, which distinguishes this
                // from a plain edit of the record.
                intent.putExtra("action", "copy");
                startActivity(intent);
            }
        });

        return view;
    }

    /**
     * Fills the card from one joined query, then computes the elapsed-distance and elapsed-time
     * rows. It relies on the views from onCreateView being bound and on db being open. Nothing
     * happens for an id of 0 or less.
     */
    public void getFieldsFromDatabase(Integer idRecord)
    {
        Integer m = 0, y = 0;
        if (idRecord > 0) {
            String sql = "select sconsum_groups.name as group_name, sconsum_subgroups.name as subgroup_name, scars.name as car, scontractors.name as contractor, consums.* from consums " +
                    " left join scars on consums.id_car=scars._id " +
                    " LEFT JOIN scontractors ON consums.id_contractor=scontractors._id " +
                    " LEFT JOIN sconsum_groups ON consums.id_group=sconsum_groups._id " +
                    " LEFT JOIN sconsum_subgroups ON consums.id_subgroup=sconsum_subgroups._id " +
                    "WHERE consums._id=" + idRecord;
            // The id is concatenated into the query, so a single matching row is expected;
            // moveToFirst places the cursor on it before any column is read.
            recordCursor = db.rawQuery(sql, null);
            recordCursor.moveToFirst();

            // авто
            if (recordCursor.getInt(recordCursor.getColumnIndex("id_car")) > 1) {
                carBox.setText(recordCursor.getString(recordCursor.getColumnIndex("car")));
                id_car = recordCursor.getInt(recordCursor.getColumnIndex("id_car"));
                if (id_car > 1) {
                    consumCardActivity.navigationView.getMenu().getItem(1).setTitle(recordCursor.getString(recordCursor.getColumnIndex("car")));
                }
            } else {
                block_car.setVisibility(View.GONE);
            }
            String displayD_consum = recordCursor.getString(recordCursor.getColumnIndex("d_consum"));
            // The stored date string is kept unchanged in displayD_consum because the month
            // calculation below parses it in the yyyy/MM/dd pattern; only the label gets the
            // converted form.
            d_consumBox.setText(ConsumCardActivity.dateNumberToABC(displayD_consum));

            // пробег
            if (recordCursor.getInt(recordCursor.getColumnIndex("probeg")) > 0) {
                // Mileage is shown with grouping separators from the default locale and a smaller
                // unit label. The raw value is kept in y for the distance calculation.
                probegBox.setText(Html.fromHtml(String.format("%,d",recordCursor.getInt(recordCursor.getColumnIndex("probeg"))) + "<small> " + getResources().getString(R.string.rs_ei_distance) + "</small>"));
                y = recordCursor.getInt(recordCursor.getColumnIndex("probeg"));
            } else {
                block_probeg.setVisibility(View.GONE);
            }

            // группа/подгруппа
            String tempGroupName = "";
            // Subgroup comes first and group second, joined by a space, so subgroup Oil and group
            // Engine display as Oil Engine. Either one alone is shown as is, and when both are
            // empty the row is hidden.
            if (!recordCursor.getString(recordCursor.getColumnIndex("subgroup_name")).isEmpty()) {
                tempGroupName = recordCursor.getString(recordCursor.getColumnIndex("subgroup_name"));
            }
            if (!recordCursor.getString(recordCursor.getColumnIndex("group_name")).isEmpty()) {
                if (!tempGroupName.isEmpty())
                    tempGroupName += " ";
                tempGroupName += recordCursor.getString(recordCursor.getColumnIndex("group_name"));
            }
            if (!tempGroupName.isEmpty()) {
                groupBox.setText(tempGroupName);
            } else {
                block_group.setVisibility(View.GONE);
            }

            // примечание
            if (!recordCursor.getString(recordCursor.getColumnIndex("notes")).isEmpty()) {
                notesBox.setText(recordCursor.getString(recordCursor.getColumnIndex("notes")));
            } else {
                label_notes.setVisibility(View.GONE);
                notesBox.setVisibility(View.GONE);
            }

            // контрагент
            if (!recordCursor.getString(recordCursor.getColumnIndex("contractor")).isEmpty()) {
                contractorBox.setText(recordCursor.getString(recordCursor.getColumnIndex("contractor")));
            } else {
                block_contractor.setVisibility(View.GONE);
            }

            // сумма
            if (recordCursor.getInt(recordCursor.getColumnIndex("cost")) > 0) {
                // Cost uses the same grouped formatting as mileage; a cost of zero or less hides
                // the block.
                costBox.setText(Html.fromHtml(String.format("%,d", recordCursor.getInt(recordCursor.getColumnIndex("cost"))) + "<small> " + getResources().getString(R.string.rs_ei_currency) + "</small>"));
            } else {
                block_cost.setVisibility(View.GONE);
            }

            // счет
            if (!recordCursor.getString(recordCursor.getColumnIndex("account")).isEmpty()) {
                accountBox.setText(recordCursor.getString(recordCursor.getColumnIndex("account")));
            } else {
                block_account.setVisibility(View.GONE);
            }
            // The cursor is closed only after every column is read; the delta steps below use just
            // the saved y and displayD_consum.
            recordCursor.close();


            // All delta views start hidden and each is shown only when its own value is positive,
            // so a page never shows an empty delta row.
            delimiter_delta.setVisibility(View.GONE);
            label_delta.setVisibility(View.GONE);
            block_probeg_delta.setVisibility(View.GONE);
            block_month_delta.setVisibility(View.GONE);

            // количество пробега с момента записи
            boolean dThis = false;
            int deltaProbeg;
            if (y > 0) {
                // вызываем получение актуального пробега (из ConsumCardActivity)
                consumCardActivity.getCurrProbegInfo(id_car);
                // getCurrProbegInfo must run first because it fills currentProbeg on the activity.
                // With a current 50,000 and a recorded 45,000 the row shows 5,000. A difference of
                // zero or less keeps the row hidden.
                deltaProbeg = consumCardActivity.currentProbeg - y;
                if (deltaProbeg > 0) {
                    dThis = true;
                    block_probeg_delta.setVisibility(View.VISIBLE);
                    probeg_deltaBox.setText(Html.fromHtml(String.format("%,d",deltaProbeg) + "<small> " + getResources().getString(R.string.rs_ei_distance) + "</small>"));
                }
            }

            // количество месяцев с момента записи
            if (!displayD_consum.isEmpty() ) {
                try {
                    // Each date becomes a month index, year times 12 plus month, and the
                    // difference is the months elapsed. A record from March with today in June of
                    // the next year gives 15. Day of month is ignored, and y is reused here only
                    // after the distance step no longer needs it.
                    SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd");
                    Date d_this = df.parse(displayD_consum);
                    Calendar funCal = Calendar.getInstance();
                    funCal.setTime(new Date());
                    y = funCal.get(Calendar.YEAR)*12 + funCal.get(Calendar.MONTH);
                    funCal.setTime(d_this);
                    m = funCal.get(Calendar.YEAR)*12 + funCal.get(Calendar.MONTH);
                    m = y - m;
                } catch (ParseException e) {
                    // On a parse failure m stays 0, so the month row stays hidden.
                    e.printStackTrace();
                }
            }
            if (m > 0) {
                if (m < 12) {
                    // Under a year only months are shown.
                    month_deltaBox.setText(Html.fromHtml(m.toString() + "<small> " + getResources().getString(R.string.rs_ei_month) + "</small>"));
                } else {
                    // m / 12 is integer division, which truncates: m = 27 gives 2 years and 3
                    // months.
                    Integer years = m / 12;
                    Integer years_rest = m - years * 12;
                    // When m is an exact number of years, for example 24, only the year part is
                    // shown.
                    if (years_rest > 0) {
                        month_deltaBox.setText(Html.fromHtml(years.toString() + "<small> " + getResources().getString(R.string.rs_ei_year_1_4) + "</small> " + years_rest.toString() + "<small> " + getResources().getString(R.string.rs_ei_month) + "</small>"));
                    } else {
                        month_deltaBox.setText(Html.fromHtml(years.toString() + "<small> " + getResources().getString(R.string.rs_ei_year_1_4) + "</small>"));
                    }
                }
                dThis = true;
                block_month_delta.setVisibility(View.VISIBLE);
            }

            // The separator and heading appear if at least one of the two delta rows became
            // visible.
            if (dThis) {
                delimiter_delta.setVisibility(View.VISIBLE);
                label_delta.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A camera return only raises the count by one and refreshes, because the picture was
        // already written to the path given in EXTRA_OUTPUT.
        if (requestCode == REQUEST_CODE_PHOTO) {
            // обновили значение photo_count в БД
            String sqlGoPhotoCount = "update consums set photo_count = photo_count+1 where _id = " + Integer.toString(idRecord);
            db.execSQL(sqlGoPhotoCount);
            // обновили страницу
            Intent intent = new Intent(getActivity(), ConsumCardActivity.class);
            intent.putExtra("id", Long.valueOf(idRecord));
            startActivity(intent);
        }

        if (requestCode == GALLERY_REQUEST) {
            if (resultCode == Activity.RESULT_OK){
                // формируем путь к папке хранения файла
                String directory_path = Environment.getExternalStorageDirectory().getPath() + "/AutoLog_docs/docs/" + id_car.toString() + "/consum/";
                File file = new File(directory_path);
                if (!file.exists()) {
                    file.mkdirs();
                }
                // формируем имя файла с учетом текущего времени
                Calendar calendar = Calendar.getInstance();
                String timestamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(calendar.getTime());
                String filename = Integer.toString(idRecord) + "_" + timestamp + ".jpg";
                // сохраняем имя файла в переменную
                newfilename = directory_path + filename;
                // формируем объект File, содержащий путь к файлу
                File photo = new File(newfilename);

                Uri originalUri = data.getData();

                // Utils.getRealPathFromURI turns the content Uri into a file path so the image can
                // be copied as a plain File.
                String original_path = Utils.getRealPathFromURI(originalUri, consumCardActivity);
                File original = new File(original_path); //Here you will get path from gallery
                try {
                    // The count increment is inside the try after the copy, so an IOException
                    // skips it; the page is still reopened afterwards.
                    Utils.myCopyFile(original, photo);
                    // обновили значение photo_count в БД
                    String sqlGoPhotoCount = "update consums set photo_count = photo_count+1 where _id = " + Integer.toString(idRecord);
                    db.execSQL(sqlGoPhotoCount);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // обновили страницу
                Intent intent = new Intent(getActivity(), ConsumCardActivity.class);
                intent.putExtra("id", Long.valueOf(idRecord));
                startActivity(intent);
            }
        }

        if (requestCode == CHOOSE_FILE_REQUESTCODE) {
            if (resultCode == Activity.RESULT_OK) {
                // A null data Intent carries no Uri, so nothing is saved and the page is not
                // reopened.
                if (data != null)
                {
                    // формируем путь к папке хранения файла
                    String directory_path = Environment.getExternalStorageDirectory().getPath() + "/AutoLog_docs/docs/" + id_car.toString() + "/consum/";
                    File file = new File(directory_path);
                    if (!file.exists()) {
                        file.mkdirs();
                    }

                    Uri originalUri = data.getData();
                    // Keeps the picked file's own name behind the id prefix, so the document
                    // filter finds it and the table shows it under its original name.
                    String filename = idRecord + "_" + Utils.getFileNameFromURI(originalUri, getActivity());
                    // сохраняем имя файла в переменную
                    newfilename = directory_path + filename;
                    // формируем объект File для результирующего файла
                    File target = new File(newfilename);

                    try {
                        // The content is read through the ContentResolver stream instead of a file
                        // path, so any openable Uri from the picker can be copied.
                        InputStream inputStream = getActivity().getContentResolver().openInputStream(originalUri);
                        Utils.myCopyFileFromUri(inputStream, target);
                        // обновили значение photo_count в БД
                        String sqlGoPhotoCount = "update consums set photo_count = photo_count+1 where _id = " + Integer.toString(idRecord);
                        db.execSQL(sqlGoPhotoCount);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // обновили страницу
                    Intent intent = new Intent(getActivity(), ConsumCardActivity.class);
                    intent.putExtra("id", Long.valueOf(idRecord));
                    startActivity(intent);
                }
            }
        }
    }

    // адаптер для установки картинок в списке изображений записи
    class ImageAdapter extends ArrayAdapter<File> {

        LayoutInflater mInflater;
        Picasso mPicasso;

        /**
         * Wraps the image files found for the record; positions in the list follow the order
         * listFiles returned.
         */
        public ImageAdapter(Context context, File[] files) {
            super(context, R.layout.gallery_item, files);
            mInflater = LayoutInflater.from(context);
            mPicasso = Picasso.get();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A recycled row view is reused and only inflated when absent.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.gallery_item, parent, false);
            }
            ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
            // Click listeners are set on every call so a recycled row acts on the file at its
            // current position, not the one it first showed.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the image in any viewer that handles ACTION_VIEW for image data, using
                    // a file Uri.
                    Uri uri = Uri.fromFile(getItem(position));
                    Intent intent_pic = new Intent(Intent.ACTION_VIEW);
                    intent_pic.setType("image/*");
                    intent_pic.setDataAndType(uri, "image/*");
                    startActivity(intent_pic);
                }
            });

            // Picasso loads the file into a square of image_size on each side; centerInside scales
            // it to fit without cropping.
            mPicasso.load(getItem(position))
                    .resizeDimen(R.dimen.image_size, R.dimen.image_size)
                    .centerInside()
                    .into(imageView);

            ImageButton imageButton = (ImageButton) convertView.findViewById(R.id.imageDelete);
            imageButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    new AlertDialog.Builder(getContext())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(getResources().getString(R.string.rs_confirm_delete_photo) + "\n" + getItem(position).getName())
                        .setPositiveButton(getResources().getString(R.string.rs_yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // обновили значение photo_count в БД
                                String sqlGoPhotoCount = "update consums set photo_count = photo_count-1 where _id = " + Integer.toString(idRecord);
                                db.execSQL(sqlGoPhotoCount);

                                getItem(position).delete();

                                Intent intent = new Intent(getContext(), ConsumCardActivity.class);
                                intent.putExtra("id", Long.valueOf(idRecord));
                                startActivity(intent);
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.rs_no), null)
                        .show();
                }
            });
            return convertView;
        }
    }

}
