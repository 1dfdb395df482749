/*
 * Shows one income record as a page of a pager. onCreate picks the record id from
 * IncomeCardActivity's list by page number. onCreateView opens the database, binds the views and
 * fills them through getFieldsFromDatabase, which also sets id_car. It then lists the record's
 * attachments from the folder for that car: images go in a ListView and other files go in a table.
 * The photo_count column is rewritten to match the files found. The photo, gallery and file
 * buttons start activities whose results land in onActivityResult, which copies or counts the new
 * file and starts IncomeCardActivity again for the record.
 */
package ru.branetia.autolog.incomes;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import ru.branetia.autolog.DatabaseHelper;
import ru.branetia.autolog.R;
import ru.branetia.autolog.Utils;

/**
 * Expects to be hosted by IncomeCardActivity, since onCreate casts its context to that class and
 * getFieldsFromDatabase renames one of that activity's navigation menu items.
 */
public class IncomeCardPageFragment extends Fragment {

    // ключ аргумента с номером страницы
    static final String ARGUMENT_PAGE_NUMBER = "arg_page_number";
    /**
     * Position of this page in the pager. It indexes IncomeCardActivity.aRecords to get idRecord.
     */
    int pageNumber;
    /**
     * Primary key of the income row shown. Its decimal form plus "_" prefixes every attachment
     * file name belonging to the record.
     */
    int idRecord;

    ListView mLvImages;

    /**
     * Names of the non-image attachment files found for this record, filled in onCreateView and
     * turned into table rows.
     */
    ArrayList aDocs = new ArrayList();

    /**
     * Holds the joined query result only while getFieldsFromDatabase runs; it is closed at that
     * method's end.
     */
    Cursor recordCursor;

    /**
     * The hosting activity, kept so getFieldsFromDatabase can reach its navigation menu.
     */
    IncomeCardActivity incomeCardActivity;

    TableLayout contentTable;

    /**
     * Car id used in every attachment folder path. It stays 1 unless the record's id_car is
     * greater than 1, so such records store their files under folder "1".
     */
    Integer id_car = 1;
    /**
     * Start and end date strings and mileages, copied from the record by getFieldsFromDatabase.
     * Empty and 0 mean "not set" and drive which blocks are hidden.
     */
    String d_begin = "";
    Integer probeg_begin = 0;
    String d_end = "";
    Integer probeg_end = 0;


    // фабричный метод для создания фрагмента
    static IncomeCardPageFragment newInstance(int page) {
        IncomeCardPageFragment pageFragment = new IncomeCardPageFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(ARGUMENT_PAGE_NUMBER, page);
        pageFragment.setArguments(arguments);
        return pageFragment;
    }

    public IncomeCardPageFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The page number must have been stored by newInstance, otherwise getArguments() has no
        // bundle to read.
        pageNumber = getArguments().getInt(ARGUMENT_PAGE_NUMBER);
        // The activity's static list must already hold an entry at this page position. Its value
        // is cast to int as the record id.
        idRecord = (int) IncomeCardActivity.aRecords.get(pageNumber);
        incomeCardActivity = (IncomeCardActivity) getContext();
    }

    DatabaseHelper sqlHelper;
    SQLiteDatabase db;

    LinearLayout block_card;

    RelativeLayout block_car;
    TextView carBox;

    RelativeLayout block_cost;
    TextView costBox;

    RelativeLayout block_client;
    TextView clientBox;

    TextView distanceBox;

    TextView elapsedTimeBox;

    RelativeLayout block_d_begin;
    TextView d_beginBox;

    RelativeLayout block_probeg_begin;
    TextView probegBeginBox;

    RelativeLayout block_d_end;
    TextView d_endBox;

    RelativeLayout block_probeg_end;
    TextView probegEndBox;

    TextView label_alert;

    TextView label_notes;
    TextView notesBox;

    Button btnPhoto;
    Button btnGallery;
    Button btnUpdate;
    Button btnDoc;

    LinearLayout block_contentTable;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_income_card, null);

        // A writable handle is needed because the page both reads the record and updates
        // photo_count while building the view.
        sqlHelper = new DatabaseHelper(getActivity());
        db = sqlHelper.getWritableDatabase();

        block_card = (LinearLayout) view.findViewById(R.id.card);

        block_car = (RelativeLayout) view.findViewById(R.id.block_car);
        carBox = (TextView) view.findViewById(R.id.car);

        block_cost = (RelativeLayout) view.findViewById(R.id.block_cost);
        costBox = (TextView) view.findViewById(R.id.cost);

        block_client = (RelativeLayout) view.findViewById(R.id.block_client);
        clientBox = (TextView) view.findViewById(R.id.client);

        distanceBox = (TextView) view.findViewById(R.id.distance);

        elapsedTimeBox = (TextView) view.findViewById(R.id.elapsed_time);

        block_d_begin = (RelativeLayout) view.findViewById(R.id.block_d_begin);
        d_beginBox = (TextView) view.findViewById(R.id.d_begin);

        block_probeg_begin = (RelativeLayout) view.findViewById(R.id.block_probeg_begin);
        probegBeginBox = (TextView) view.findViewById(R.id.probeg_begin);

        block_d_end = (RelativeLayout) view.findViewById(R.id.block_d_end);
        d_endBox = (TextView) view.findViewById(R.id.d_end);

        block_probeg_end = (RelativeLayout) view.findViewById(R.id.block_probeg_end);
        probegEndBox = (TextView) view.findViewById(R.id.probeg_end);

        label_alert = (TextView) view.findViewById(R.id.label_alert);

        label_notes = (TextView) view.findViewById(R.id.label_notes);
        notesBox = (TextView) view.findViewById(R.id.notes);

        btnUpdate = (Button) view.findViewById(R.id.btnUpdate);

        // The edit screen receives the id as a long "id" extra, so idRecord is widened before it
        // is put.
        btnUpdate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // start IncomeEditActivity
                Intent intent = new Intent(getActivity(), IncomeEditActivity.class);
                intent.putExtra("id", (long) idRecord);
                startActivity(intent);
            }
        });

        // Must run after the views above are bound and before any folder path is built, because it
        // fills the text boxes and sets id_car, which every path below uses.
        getFieldsFromDatabase(idRecord);

        btnPhoto = (Button) view.findViewById(R.id.btnPhoto);

        btnPhoto.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Target file is "<external
                // storage>/AutoLog_docs/docs/<id_car>/incomes/<idRecord>_<yyyy-MM-dd_HH-mm-ss>.jpg".
                // The folder is created first so the camera app can write there.
                String sPhotoDirName = android.os.Environment.getExternalStorageDirectory().getPath() + "/AutoLog_docs/docs/" + id_car.toString() + "/incomes/";

                File myDir = new File(sPhotoDirName);
                if (!myDir.exists())    {
                    myDir.mkdirs();
                }

                Calendar c = Calendar.getInstance();
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
                String formattedDate = df.format(c.getTime());

                // For record 42 the name starts "42_". The trailing underscore keeps record 4's
                // prefix "4_" from matching record 42's files in the filters below.
                String sPhotoName = Integer.toString(idRecord) + "_" + formattedDate + ".jpg";
                newfilename = sPhotoDirName + sPhotoName;

                File newfile = new File(newfilename);
                Uri outputFileUri = Uri.fromFile(newfile);

                Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

                // EXTRA_OUTPUT tells the camera app to save the full-size picture at that path.
                // newfilename keeps the path, though the result handler only counts it.
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);

                startActivityForResult(cameraIntent, REQUEST_CODE_PHOTO);
            }
        });

        mLvImages = (ListView) view.findViewById(R.id.lvImages);

        File[] listFile;
        // Same folder as the camera target, read back to show the photos already attached to this
        // record.
        File file= new File(Environment.getExternalStorageDirectory(), "AutoLog_docs/docs/" + id_car.toString() + "/incomes/");

        //создаём собственный файл фильтр
        FilenameFilter imagefilter = new FilenameFilter() {
            public boolean accept(File directory, String fileName) {

                // Only files with this record's prefix are candidates. Other records of the same
                // car share the folder.
                if (!fileName.startsWith(Integer.toString(idRecord) + "_")) return false;

                // разрешённые расширения файлов с изображениями
                String[] imageExtensions = new String[] {".jpg", ".jpeg", ".png", ".gif"};
                //получаем расширение файла в нижнем регистре (пусто, если расширения нет)
                int dot = fileName.lastIndexOf(".");
                // The extension is taken from the last dot and lowercased, so "42_x.JPG" gives
                // ".jpg" and is accepted, while a name without a dot gives "" and is rejected.
                String end = dot >= 0 ? fileName.toLowerCase().substring(dot) : "";
                //если расширение файла есть в списке допустимых - значит это изображение
                if (Arrays.asList(imageExtensions).contains(end))
                    return true;
                else
                    return false;
            }
        };

        // Remembers whether photo_count was already set from images, so the document pass below
        // does not reset it to 0.
        Boolean hasImages = false;

        //формируем список
        listFile = file.listFiles(imagefilter);
        // listFiles returns null when the folder is missing or unreadable. That case is handled
        // like an empty folder.
        if(listFile != null) {
            if (listFile.length > 0) {
                ImageAdapter adapter = new ImageAdapter(getContext(), listFile);
                mLvImages.setAdapter(adapter);

                // photo_count is overwritten with the number of image files on disk. The document
                // pass then adds its own count, so the column ends as images plus documents.
                int photo_count = listFile.length + 0;
                String sSQL = "update incomes set photo_count = " + photo_count + " where _id = " + Integer.toString(idRecord);
                db.execSQL(sSQL);

                hasImages = true;
                // getDimension returns pixels. The list is sized to hold every row because it sits
                // inside the card layout. For example, 3 photos at 100 px give 300 px.
                float h = getResources().getDimension(R.dimen.image_size);
                int list_h = (int) (photo_count * h);

                // Extra 200 px only when there are two or more photos. For example, 3 × 100 + 200
                // = 500 px.
                if (listFile.length > 1) list_h = list_h + 200;

                mLvImages.getLayoutParams().height = list_h;
            } else {
                // Collapses the empty list and zeroes the count. The document pass may raise it
                // again.
                mLvImages.getLayoutParams().height = 0;

                String sSQL = "update incomes set photo_count = 0 where _id = " + Integer.toString(idRecord);
                db.execSQL(sSQL);
            }
        } else  {
            mLvImages.getLayoutParams().height = 0;

            String sSQL = "update incomes set photo_count = 0 where _id = " + Integer.toString(idRecord);
            db.execSQL(sSQL);
        }

        // Non-image attachments are shown in this table, and the whole block is hidden when there
        // are none.
        block_contentTable = (LinearLayout) view.findViewById(R.id.block_contentTable);
        contentTable = (TableLayout) view.findViewById(R.id.contentTable);

        //создаём собственный файл фильтр
        FilenameFilter docfilter = new FilenameFilter() {
            public boolean accept(File directory, String fileName) {

                // The inverse of imagefilter: same record prefix, but it accepts only names whose
                // extension is not an image type, including names with no dot.
                if (!fileName.startsWith(Integer.toString(idRecord) + "_")) return false;

                // разрешённые расширения файлов с изображениями
                String[] imageExtensions = new String[] {".jpg", ".jpeg", ".png", ".gif"};
                //получаем расширение файла в нижнем регистре (пусто, если расширения нет)
                int dot = fileName.lastIndexOf(".");
                // For example, "42_invoice.pdf" has ".pdf", is not in the list and is accepted as
                // a document. "42_scan.png" is left to the image list.
                String end = dot >= 0 ? fileName.toLowerCase().substring(dot) : "";
                //если расширение файла есть в списке допустимых - значит это изображение
                if (Arrays.asList(imageExtensions).contains(end))
                    return false;
                else
                    return true;
            }
        };

        //формируем список
        File dFile = new File(Environment.getExternalStorageDirectory(), "AutoLog_docs/docs/" + id_car.toString() + "/incomes/");

        // Documents live in the same folder as photos and are told apart only by the extension
        // check in docfilter.
        File[] dListFile = dFile.listFiles(docfilter);
        if(dListFile!= null) {
            if (dListFile.length > 0) {

                for (int i = 0; i< dListFile.length; i++)   {
                    aDocs.add(dListFile[i].getName());
                }

                // Adds to the value set by the image pass rather than replacing it. For example, 2
                // images and 3 documents give photo_count 5.
                String sSQL = "update incomes set photo_count = photo_count +" + dListFile.length + " where _id = " + Integer.toString(idRecord);
                db.execSQL(sSQL);
            } else {
                // With no documents the count is zeroed only if no images were found either, which
                // keeps the image pass's value.
                if (!hasImages) {
                    String sSQL = "update incomes set photo_count = 0 where _id = " + Integer.toString(idRecord);
                    db.execSQL(sSQL);
                }
                block_contentTable.setVisibility(View.GONE);
            }
        } else  {
            if (!hasImages) {
                String sSQL = "update incomes set photo_count = 0 where _id = " + Integer.toString(idRecord);
                db.execSQL(sSQL);
            }

            block_contentTable.setVisibility(View.GONE);
        }

        TableLayout.LayoutParams tableParams = new TableLayout.LayoutParams(
                TableLayout.LayoutParams.WRAP_CONTENT,
                TableLayout.LayoutParams.WRAP_CONTENT);

        tableParams.setMargins(0, 0, 0, 0);

        // One table row per document: a clickable name and a delete button.
        for (int i=0; i<aDocs.size(); i++)  {
            final String docName = aDocs.get(i).toString();
            // Strips the first "<id>_" occurrence for display, so "42_invoice.pdf" shows as
            // "invoice.pdf". docName keeps the real file name for opening and deleting.
            final String docNameForUser = docName.replaceFirst(Integer.toString(idRecord) + "_", "");

            //Создание строки таблицы
            TableRow row = new TableRow(getActivity());

            TextView docNameView = new TextView(getActivity());
            // Инициализация заголовка, стилизация и всего остального
            docNameView.setTextAppearance(getActivity(), android.R.style.TextAppearance_Medium);
            docNameView.setPadding(20, 20, 20, 5);

            docNameView.setText(docNameForUser);

            // Rebuilds the absolute path from id_car and the stored file name and hands it to
            // Utils.openFileExt. Any exception is only printed.
            docNameView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String sFileDirName = android.os.Environment.getExternalStorageDirectory().getPath() + "/AutoLog_docs/docs/" + id_car.toString() + "/incomes/";

                    File docFile = new File(sFileDirName + docName);

                    try {
                        Utils.openFileExt(docFile, getActivity());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            docNameView.setMaxLines(2);

            // Добавление Views в строку
            row.addView(docNameView);

            // The delete button asks for confirmation with the user-facing name before touching
            // the file.
            ImageButton btnDelete = new ImageButton(getActivity());
            btnDelete.setPadding(20, 20, 20, 5);
            btnDelete.setImageResource(android.R.drawable.ic_delete);
            btnDelete.setBackgroundColor(Color.TRANSPARENT);

            btnDelete.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
                    adb.setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(getResources().getString(R.string.rs_confirm_delete))
                            .setMessage("\n" + docNameForUser)
                            .setPositiveButton(getResources().getString(R.string.rs_yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Deletes the file and decrements photo_count by one without
                                    // checking that the delete succeeded. It then starts
                                    // IncomeCardActivity again with the record id instead of
                                    // removing the row in place.
                                    String sFileDirName = android.os.Environment.getExternalStorageDirectory().getPath() + "/AutoLog_docs/docs/" + id_car.toString() + "/incomes/";

                                    File file = new File(sFileDirName + docName);
                                    file.delete();

                                    String sSQL = "update incomes set photo_count = photo_count-1 where _id = " + Integer.toString(idRecord);
                                    db.execSQL(sSQL);

                                    //go to IncomeCardActivity
                                    Intent intent = new Intent(getActivity().getBaseContext(), IncomeCardActivity.class);
                                    intent.putExtra("id", (long) idRecord);
                                    startActivity(intent);
                                }
                            })
                            .setNegativeButton(getResources().getString(R.string.rs_no), null)
                            .show();
                }
            });

            row.addView(btnDelete);

            // Добавление строки с данными в таблицу
            contentTable.addView(row);
        }

        btnGallery = (Button) view.findViewById(R.id.btnGallery);

        btnGallery.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The picked image arrives in onActivityResult under GALLERY_REQUEST and is copied
                // into the record's folder there.
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                startActivityForResult(intent, GALLERY_REQUEST);
            }
        });

        btnDoc = (Button) view.findViewById(R.id.btnDoc);

        btnDoc.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent chooseFile = new Intent(Intent.ACTION_GET_CONTENT);
                chooseFile.setType("*/*");
                chooseFile.addCategory(Intent.CATEGORY_OPENABLE);

                // A vendor-specific file-manager pick action is tried first. The standard
                // GET_CONTENT picker for openable files of any type is the general route.
                Intent samsungFiles = new Intent("com.sec.android.app.myfiles.PICK_DATA");
                samsungFiles.putExtra("CONTENT_TYPE", "*/*");
                samsungFiles.addCategory(Intent.CATEGORY_DEFAULT);

                Intent chooserIntent;

                // If the vendor action resolves, the chooser is built around it and the standard
                // picker is added through EXTRA_INITIAL_INTENTS. Otherwise the chooser offers only
                // the standard picker.
                if (getActivity().getPackageManager().resolveActivity(samsungFiles, 0) != null) {
                    chooserIntent = Intent.createChooser(samsungFiles, "Open file");
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { chooseFile });
                } else {
                    chooserIntent = Intent.createChooser(chooseFile, "Open file");
                }

                try {

                    // If no activity can handle the chooser, a short toast is shown instead of
                    // failing.
                    startActivityForResult(chooserIntent, CHOOSE_FILE_REQUESTCODE);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getActivity().getApplicationContext(), "No suitable File Manager was found.", Toast.LENGTH_SHORT).show();
                }
            }
        });



        return view;
    }


    /**
     * Fills the card from one record. It requires db to be open and all views bound, and it also
     * sets the probeg_begin, probeg_end, id_car, d_begin and d_end fields used later.
     */
    public void getFieldsFromDatabase(Integer id) {

        // Ids of 0 or below skip the whole fill, leaving every view as inflated.
        if (id > 0) {
            // Left joins supply the car name as "car" and the contractor name as "client" next to
            // all incomes columns. The id is concatenated into the SQL text.
            recordCursor = db.rawQuery("select scars.name as car, scontractors.name as client, incomes.* from incomes " +
                    " left join scars on incomes.id_car=scars._id " +
                    " LEFT JOIN scontractors ON incomes.id_client=scontractors._id " +
                    "WHERE incomes._id=" + id, null);

            //Move Record Pointer to First Row
            recordCursor.moveToFirst();

            // Mileages are copied only when positive, so the fields keep their default 0
            // otherwise.
            if (recordCursor.getInt(recordCursor.getColumnIndex("probeg_begin")) > 0) probeg_begin = recordCursor.getInt(recordCursor.getColumnIndex("probeg_begin"));
            if (recordCursor.getInt(recordCursor.getColumnIndex("probeg_end")) > 0) probeg_end = recordCursor.getInt(recordCursor.getColumnIndex("probeg_end"));

            // Car ids of 1 or less hide the car block and leave id_car at 1.
            if (recordCursor.getInt(recordCursor.getColumnIndex("id_car")) > 1) {
                carBox.setText(recordCursor.getString(recordCursor.getColumnIndex("car")));
                id_car = recordCursor.getInt(recordCursor.getColumnIndex("id_car"));

                if (id_car > 1) {
                    // Renames the second item of the host's navigation menu to this record's car
                    // name.
                    MenuItem menuItem = incomeCardActivity.navigationView.getMenu().getItem(1);
                    menuItem.setTitle(recordCursor.getString(recordCursor.getColumnIndex("car")));
                }
            } else {
                block_car.setVisibility(View.GONE);
            }

            // "%,d" groups digits for the default locale, so 1234567 shows as "1,234,567" in an
            // English locale, followed by the small currency label.
            if (recordCursor.getInt(recordCursor.getColumnIndex("cost")) > 0) {
                costBox.setText(Html.fromHtml(
                        String.format("%,d", recordCursor.getInt(recordCursor.getColumnIndex("cost"))) +
                                "<small> " + getResources().getString(R.string.rs_ei_currency) +
                                "</small>"));
            } else {
                block_cost.setVisibility(View.GONE);
            }

            // Each text block below is shown only when its column is non-empty; otherwise the
            // whole labelled block is hidden.
            if (!recordCursor.getString(recordCursor.getColumnIndex("client")).isEmpty()) {
                clientBox.setText(recordCursor.getString(recordCursor.getColumnIndex("client")));
            } else {
                block_client.setVisibility(View.GONE);
            }

            // The distance is shown only when both readings are set and the end mileage is
            // greater than the start mileage. Otherwise a dash placeholder is shown.
            if (probeg_begin > 0 && probeg_end - probeg_begin > 0) {
                // For example, a begin mileage of 12,000 and an end mileage of 12,350 show "350"
                // with the distance unit.
                distanceBox.setText(Html.fromHtml(
                    String.format("%,d", probeg_end - probeg_begin) +
                    "<small> " + getResources().getString(R.string.rs_ei_distance) +
                    "</small>"));
            } else {
                distanceBox.setText(Html.fromHtml(
                    "------- <small> " + getResources().getString(R.string.rs_ei_distance) +
                    "</small>"));
            }

            if (!recordCursor.getString(recordCursor.getColumnIndex("d_begin")).isEmpty()) {
                d_begin = recordCursor.getString(recordCursor.getColumnIndex("d_begin"));
                String sTime = "";
                // Dates are stored as "yyyy/MM/dd HH:mm". A 16-character value shows characters 11
                // to 16 (HH:mm) as the time. Otherwise the time part is left blank.
                if (d_begin.length() == 16) {
                    sTime = recordCursor.getString(recordCursor.getColumnIndex("d_begin")).substring(11, 16);
                }

                // The first 10 characters, the date part, are passed to
                // IncomeCardActivity.dateNumberToABC for display, so d_begin must be at least 10
                // characters long.
                d_beginBox.setText(Html.fromHtml(
                        "<b>" + IncomeCardActivity.dateNumberToABC(d_begin.substring(0, 10)) + "</b> "
                                + "<small>" + sTime + "</small>"));

            } else {
                block_d_begin.setVisibility(View.GONE);
            }

            if (probeg_begin > 0) {
                probegBeginBox.setText(Html.fromHtml(
                        String.format("%,d", probeg_begin) +
                                "<small> " + getResources().getString(R.string.rs_ei_distance) +
                                "</small>"));
            } else {
                block_probeg_begin.setVisibility(View.GONE);
            }

            if (!recordCursor.getString(recordCursor.getColumnIndex("d_end")).isEmpty()) {
                d_end = recordCursor.getString(recordCursor.getColumnIndex("d_end"));
                String sTime = "";
                if (d_end.length() == 16) {
                    sTime = recordCursor.getString(recordCursor.getColumnIndex("d_end")).substring(11, 16);
                }

                d_endBox.setText(Html.fromHtml(
                        "<b>" + IncomeCardActivity.dateNumberToABC(d_end.substring(0, 10)) + "</b> "
                                + "<small>" + sTime + "</small>"));

            } else {
                block_d_end.setVisibility(View.GONE);
            }

            if (probeg_end > 0) {
                probegEndBox.setText(Html.fromHtml(
                        String.format("%,d", probeg_end) +
                                "<small> " + getResources().getString(R.string.rs_ei_distance) +
                                "</small>"));
            } else {
                block_probeg_end.setVisibility(View.GONE);
            }

            if (!recordCursor.getString(recordCursor.getColumnIndex("notes")).isEmpty()) {
                notesBox.setText(recordCursor.getString(recordCursor.getColumnIndex("notes")));
            } else {
                label_notes.setVisibility(View.GONE);
                notesBox.setVisibility(View.GONE);
            }

            // Starts with a "-- h -- min" placeholder, which stays when either date is missing,
            // fails to parse, or the end is not after the start.
            elapsedTimeBox.setText(Html.fromHtml(
                "<b> -- </b><small> " + getResources().getString(R.string.rs_ei_hour) +
                " </small><b> -- </b><small> " + getResources().getString(R.string.rs_ei_minute) +
                "</small>"));

            // Both strings must match "yyyy/MM/dd HH:mm". A parse failure leaves the difference at
            // 0, so the placeholder is kept.
            if (!d_begin.isEmpty() && !d_end.isEmpty()) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");
                Date date1 = null;
                Date date2 = null;
                Long different = 0l;

                try {
                    date1 = format.parse(d_begin);
                    date2 = format.parse(d_end);

                    different = date2.getTime() - date1.getTime();
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // The millisecond difference becomes whole seconds and is then split into hours
                // and leftover minutes. For example, 9,000,000 ms gives 9000 s, so 2 h and (9000 −
                // 7200) / 60 = 30 min.
                if (different > 0) {

                    if (different > 0) different = different / 1000; //работаем в секундах

                    // Integer division drops partial units, so leftover seconds are not shown.
                    long elapsedHours = different / 3600; //секунды в часах

                    long elapsedMinutes = (different - elapsedHours * 3600) / 60; //минуты

                    elapsedTimeBox.setText(Html.fromHtml(
                        "<b>" + String.format("%,d", elapsedHours) + "</b>" +
                        "<small> " + getResources().getString(R.string.rs_ei_hour) +
                        " </small><b>" + String.format("%02d", elapsedMinutes) + "</b>" +
                        "<small> " + getResources().getString(R.string.rs_ei_minute) +
                        "</small>"));
                }
            }

            // A record with neither an end date nor an end mileage is treated as unfinished: the
            // alert is shown and the edit button gets the finish caption.
            if ((d_end.isEmpty() && probeg_end == 0)) {
                label_alert.setVisibility(View.VISIBLE);
                btnUpdate.setText(getResources().getString(R.string.rs_income_finish));
            } else {
                label_alert.setVisibility(View.GONE);
            }

            // The cursor is closed here, so recordCursor must not be read after this method
            // returns.
            recordCursor.close();
        }
    }

    /**
     * Full path of the last file created for this record by the camera, gallery or file-picker
     * flow.
     */
    String newfilename;
    /**
     * Request codes that tell the three results apart in onActivityResult.
     */
    final int REQUEST_CODE_PHOTO = 1;

    static final int GALLERY_REQUEST = 2;

    static final int CHOOSE_FILE_REQUESTCODE = 3;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_PHOTO) {

            // The camera has written to the EXTRA_OUTPUT path, so only the count is raised by one
            // before IncomeCardActivity is started again with the record id.
            String sSQL = "update incomes set photo_count = photo_count+1 where _id = " + Integer.toString(idRecord);
            db.execSQL(sSQL);

            //go to IncomeCardActivity
            Intent intent = new Intent(getActivity(), IncomeCardActivity.class);
            intent.putExtra("id", (long) idRecord);
            startActivity(intent);
        }

        // The gallery image is copied, not moved, into the record's folder under a new timestamped
        // "<id>_….jpg" name built the same way as in the camera flow.
        if (requestCode == GALLERY_REQUEST && resultCode == Activity.RESULT_OK) {
            String sPhotoDirName = android.os.Environment.getExternalStorageDirectory().getPath() + "/AutoLog_docs/docs/" + id_car.toString() + "/incomes/";

            File myDir = new File(sPhotoDirName);
            if (!myDir.exists())    {
                myDir.mkdirs();
            }

            Calendar c = Calendar.getInstance();
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
            String formattedDate = df.format(c.getTime());

            String sPhotoName = Integer.toString(idRecord) + "_" + formattedDate + ".jpg";
            newfilename = sPhotoDirName + sPhotoName;

            File newfile = new File(newfilename);

            Uri imageUri = data.getData();

            // Utils.getRealPathFromURI turns the returned content URI into a file path so the
            // source can be opened as a File.
            File oldfile  = new File(Utils.getRealPathFromURI(imageUri, getActivity()));

            try {
                Utils.myCopyFile(oldfile, newfile);

                // The count is raised only when the copy does not throw. The card is reopened in
                // either case.
                String sSQL = "update incomes set photo_count = photo_count+1 where _id = " + Integer.toString(idRecord);
                db.execSQL(sSQL);
            } catch (IOException e) {
                e.printStackTrace();
            }

            //go to IncomeCardActivity
            Intent intent = new Intent(getActivity(), IncomeCardActivity.class);
            intent.putExtra("id", (long) idRecord);
            startActivity(intent);
        }

        // A null Intent means no file URI came back, so nothing is copied or counted.
        if (requestCode == CHOOSE_FILE_REQUESTCODE && resultCode == Activity.RESULT_OK) {

            if (null == data) return;

            String sFileDirName = android.os.Environment.getExternalStorageDirectory().getPath() + "/AutoLog_docs/docs/" + id_car.toString() + "/incomes/";

            File myDir = new File(sFileDirName);
            if (!myDir.exists())    {
                myDir.mkdirs();
            }

            Uri selectedFileUri = data.getData();
            // The picked file's name is kept. It gets the "<id>_" prefix so docfilter lists it for
            // this record.
            String selectedFileName = Utils.getFileNameFromURI(selectedFileUri, getActivity());

            String sToPath =  Integer.toString(idRecord) + "_" + selectedFileName;
            newfilename = sFileDirName + sToPath;

            File newfile = new File(newfilename);

            try {
                // The picked content is read through the ContentResolver stream rather than a file
                // path, so URIs without a real file behind them can be copied too.
                Utils.myCopyFileFromUri(getActivity().getContentResolver().openInputStream(selectedFileUri), newfile);

                String sSQL = "update incomes set photo_count = photo_count+1 where _id = " + Integer.toString(idRecord);
                db.execSQL(sSQL);
            } catch (IOException e) {
                e.printStackTrace();
            }

            //go to IncomeCardActivity
            Intent intent = new Intent(getActivity(), IncomeCardActivity.class);
            intent.putExtra("id", (long) idRecord);
            startActivity(intent);
        }
    }

    /**
     * Backs the photo ListView with the image files found for this record. Each row shows a
     * Picasso thumbnail, opens the full image on tap and offers deletion.
     */
    class ImageAdapter extends ArrayAdapter<File> {

        LayoutInflater mInflater;
        Picasso mPicasso;

        public ImageAdapter(Context context, File[] files) {
            super(context, R.layout.gallery_item, files);
            mInflater = LayoutInflater.from(context);
            // Uses the shared Picasso instance, which loads thumbnails off the main thread.
            mPicasso = Picasso.get();
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            // Recycled rows are reused. Listeners and the image are reset below on every call, so
            // a reused row never keeps another file's handlers.
            if (view == null) {
                view = mInflater.inflate(R.layout.gallery_item, parent, false);
            }

            ImageView img = (ImageView) view.findViewById(R.id.imageView);

            // Opens the file in any image viewer through a file URI. setDataAndType replaces the
            // type set on the line before it.
            img.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    File file = getItem(position);
                    Uri uri = Uri.fromFile(file);

                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setType("image/*");
                    i.setDataAndType(uri, "image/*");
                    startActivity(i);
                }
            });

            // Scales the file into an image_size square keeping its aspect ratio, matching the
            // per-row height used when the list was sized.
            mPicasso.load(getItem(position))
                    .resizeDimen(R.dimen.image_size, R.dimen.image_size)
                    .centerInside()
                    .into(img);

            ImageButton btnDelete = (ImageButton) view.findViewById(R.id.imageDelete);

            btnDelete.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AlertDialog.Builder adb = new AlertDialog.Builder(getContext());
                    adb.setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(getResources().getString(R.string.rs_confirm_delete_photo) + "\n" + getItem(position).getName())
                            .setPositiveButton(getResources().getString(R.string.rs_yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {


                                    // Decrements photo_count before deleting the file, then starts
                                    // IncomeCardActivity again with the record id, as the document
                                    // delete does.
                                    String sSQL = "update incomes set photo_count = photo_count-1 where _id = " + Integer.toString(idRecord);
                                    db.execSQL(sSQL);

                                    File f = getItem(position);
                                    f.delete();

                                    //go to IncomeCardActivity
                                    Intent intent = new Intent(getContext(), IncomeCardActivity.class);
                                    intent.putExtra("id", (long) idRecord);
                                    startActivity(intent);
                                }
                            })
                            .setNegativeButton(getResources().getString(R.string.rs_no), null)
                            .show();
                }
            });

            return view;
        }
    }

}
