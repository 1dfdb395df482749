/*
 * Shows one insurance policy as a pager page and manages the files attached to it. onCreate turns
 * the page number into a record id through InsurancesCardActivity.aRecords. onCreateView then
 * fills the fields from the database, lists the record's image and other files from its folder on
 * external storage, and sets photo_count to the number of files found. Files named "<id>_..."
 * belong to the record: the camera, gallery and file buttons start other activities, and
 * onActivityResult copies each result into the folder under that prefix. After each add or delete,
 * photo_count is adjusted and InsurancesCardActivity is started again on the same id, so the card
 * is rebuilt.
 */
package ru.branetia.autolog.insurances;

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
import com.yandex.metrica.YandexMetrica;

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
import java.util.HashMap;
import java.util.Map;

import ru.branetia.autolog.BaseActivity;
import ru.branetia.autolog.DatabaseHelper;
import ru.branetia.autolog.R;
import ru.branetia.autolog.Utils;
import ru.branetia.autolog.service.MySendToCalendar;

/**
 * Card page for one insurance policy, shown as one page of InsurancesCardActivity. It shows the
 * policy's fields and lists the photos and documents stored for it under
 * AutoLog_docs/docs/<id_object>/insurances/.
 */
public class InsurancesCardPageFragment extends Fragment {
    /**
     * Position in the pager, read from the arguments that newInstance sets.
     */
    int pageNumber;
    static final String ARGUMENT_PAGE_NUMBER = "arg_page_number";

    /**
     * Policy _id for this page. It prefixes every attachment file name and selects the row for
     * every photo_count update.
     */
    int idRecord;

    LinearLayout block_card;
    RelativeLayout block_object;
    RelativeLayout block_insurance;
    RelativeLayout block_company;
    RelativeLayout block_num_polis;
    RelativeLayout block_d_polis;
    RelativeLayout block_d_begin;
    RelativeLayout block_d_end;
    RelativeLayout block_cost;
    RelativeLayout block_cost_year;
    RelativeLayout block_cost_begin;
    RelativeLayout block_cost_end;
    RelativeLayout block_franchise;
    RelativeLayout block_remember;

    TextView objectBox;
    TextView insuranceBox;
    TextView companyBox;
    TextView num_polisBox;
    TextView d_polisBox;
    TextView d_beginBox;
    TextView d_endBox;
    TextView costBox;
    TextView cost_yearBox;
    TextView cost_beginBox;
    TextView cost_endBox;
    TextView franchiseBox;
    TextView label_conditions;
    TextView conditionsBox;
    TextView label_contacts;
    TextView contactsBox;
    TextView label_notes;
    TextView notesBox;
    TextView remember_valueBox;

    Button btnUpdate;
    Button btnCalendar;
    Button btnPhoto;
    Button btnGallery;
    Button btnDoc;

    LinearLayout block_contentTable;
    TableLayout contentTable;
    ListView mLvImages;

    SQLiteDatabase db;
    DatabaseHelper sqlHelper;
    Cursor recordCursor;

    /**
     * Request codes that onActivityResult uses to tell camera, gallery and file picker results
     * apart.
     */
    final int REQUEST_CODE_PHOTO = 1;
    static final int GALLERY_REQUEST = 2;
    static final int CHOOSE_FILE_REQUESTCODE = 3;
    /**
     * Full target path of the latest file being added. The camera button and the gallery and file
     * handlers set it.
     */
    String newfilename;

    /**
     * Reminder labels and the day counts they stand for, kept index-aligned. getRememberValuesList
     * fills both lists, and a custom value from the record is appended to both.
     */
    ArrayList aRememberValues = new ArrayList();
    ArrayList aRememberValuesId = new ArrayList();

    /**
     * File names (not paths) of the record's non-image attachments.
     */
    ArrayList aDocs = new ArrayList();
    /**
     * Stays 1 unless the record has id_object above 1; the storage folder is built from it.
     */
    Integer id_object = 1;
    /**
     * End date of the policy as stored (parsed below as yyyy/MM/dd), or empty when it has none; it
     * decides whether the calendar button is shown.
     */
    String d_end = "";
    /**
     * Reminder day count passed to MySendToCalendar; it stays 0 unless the record has a reminder
     * value.
     */
    Integer remember_value = 0;

    /**
     * Host activity, passed to Utils.getRealPathFromURI and MySendToCalendar.
     */
    InsurancesCardActivity insurancesCardActivity;

    /**
     * Only the position goes into the arguments, so a recreated fragment resolves it against the
     * current aRecords.
     */
    static InsurancesCardPageFragment newInstance(int page) {
        InsurancesCardPageFragment pageFragment = new InsurancesCardPageFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(ARGUMENT_PAGE_NUMBER, page);
        pageFragment.setArguments(arguments);
        return pageFragment;
    }

    /**
     * The framework needs an empty public constructor to recreate the fragment; the page number
     * comes from the arguments instead.
     */
    public InsurancesCardPageFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // newInstance always puts ARGUMENT_PAGE_NUMBER into the arguments this reads.
        pageNumber = getArguments().getInt(ARGUMENT_PAGE_NUMBER);
        // The page number is an index into InsurancesCardActivity.aRecords.
        idRecord = (Integer) InsurancesCardActivity.aRecords.get(pageNumber);
        // The cast requires the host to be InsurancesCardActivity.
        insurancesCardActivity = (InsurancesCardActivity) getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent; the pager attaches the returned view.
        View view = inflater.inflate(R.layout.fragment_insurances_card, null);

        // открываем подключение
        sqlHelper = new DatabaseHelper(getActivity());
        // Each page opens its own writable connection, used for the reads and the photo_count
        // updates below.
        db = sqlHelper.getWritableDatabase();

        block_card = (LinearLayout) view.findViewById(R.id.card);
        block_object = (RelativeLayout) view.findViewById(R.id.block_object);
        objectBox = (TextView) view.findViewById(R.id.object);
        block_insurance = (RelativeLayout) view.findViewById(R.id.block_insurance);
        insuranceBox = (TextView) view.findViewById(R.id.insurance);
        block_company = (RelativeLayout) view.findViewById(R.id.block_company);
        companyBox = (TextView) view.findViewById(R.id.company);
        block_num_polis = (RelativeLayout) view.findViewById(R.id.block_num_polis);
        num_polisBox = (TextView) view.findViewById(R.id.num_polis);
        block_d_polis = (RelativeLayout) view.findViewById(R.id.block_d_polis);
        d_polisBox = (TextView) view.findViewById(R.id.d_polis);
        block_d_begin = (RelativeLayout) view.findViewById(R.id.block_d_begin);
        d_beginBox = (TextView) view.findViewById(R.id.d_begin);
        block_d_end = (RelativeLayout) view.findViewById(R.id.block_d_end);
        d_endBox = (TextView) view.findViewById(R.id.d_end);
        block_cost = (RelativeLayout) view.findViewById(R.id.block_cost);
        costBox = (TextView) view.findViewById(R.id.cost);
        block_cost_year = (RelativeLayout) view.findViewById(R.id.block_cost_year);
        cost_yearBox = (TextView) view.findViewById(R.id.cost_year);
        block_cost_begin = (RelativeLayout) view.findViewById(R.id.block_cost_begin);
        cost_beginBox = (TextView) view.findViewById(R.id.cost_begin);
        block_cost_end = (RelativeLayout) view.findViewById(R.id.block_cost_end);
        cost_endBox = (TextView) view.findViewById(R.id.cost_end);
        block_franchise = (RelativeLayout) view.findViewById(R.id.block_franchise);
        franchiseBox = (TextView) view.findViewById(R.id.franchise);
        label_conditions = (TextView) view.findViewById(R.id.label_conditions);
        conditionsBox = (TextView) view.findViewById(R.id.conditions);
        label_contacts = (TextView) view.findViewById(R.id.label_contacts);
        contactsBox = (TextView) view.findViewById(R.id.contacts);
        label_notes = (TextView) view.findViewById(R.id.label_notes);
        notesBox = (TextView) view.findViewById(R.id.notes);
        // Must run before getFieldsFromDatabase, which looks up and may append to these lists.
        getRememberValuesList();
        block_remember = (RelativeLayout) view.findViewById(R.id.block_remember);
        remember_valueBox = (TextView) view.findViewById(R.id.remember_value);

        // Sets id_object, d_end and remember_value, which the file paths and the calendar button
        // below depend on.
        getFieldsFromDatabase(idRecord);

        // btnPhoto **************************************************************************
        btnPhoto = (Button) view.findViewById(R.id.btnPhoto);
        // Builds a new target file and hands its file URI to the camera app as EXTRA_OUTPUT, so
        // the photo is written directly into the record's folder.
        btnPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // формируем путь к папке хранения файла
                String directory_path = Environment.getExternalStorageDirectory().getPath() + "/AutoLog_docs/docs/" + id_object.toString() + "/insurances/";
                File file = new File(directory_path);
                if (!file.exists()) {
                    // mkdirs creates the whole chain, including the object's folder, the first
                    // time a file is added.
                    file.mkdirs();
                }
                // формируем имя файла с учетом текущего времени
                Calendar calendar = Calendar.getInstance();
                // The timestamp has second resolution, so record 42 gets a name of the form
                // 42_yyyy-MM-dd_HH-mm-ss.jpg.
                String timestamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(calendar.getTime());
                // The "<id>_" prefix ties the file to this record.
                String filename = Integer.toString(idRecord) + "_" + timestamp + ".jpg";
                newfilename = directory_path + filename;
                File photo = new File(newfilename);
                Uri uri = Uri.fromFile(photo);
                Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                startActivityForResult(takePhotoIntent, REQUEST_CODE_PHOTO);
            }
        });

        // заполняем блок миниатюр, если записи являются изображениями **********************
        mLvImages = (ListView) view.findViewById(R.id.lvImages);
        // Accepts this record's images. With idRecord 42, "42_a.JPG" passes because the name is
        // lowercased before the extension is taken. "420_a.jpg" fails because the prefix includes
        // the underscore, and "42_a.pdf" fails on its extension.
        FilenameFilter imageFilter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                if (name.startsWith(Integer.toString(idRecord) + "_")) {
                    String[] extensions = {".jpg", ".jpeg", ".png", ".gif"};
                    int dotIndex = name.lastIndexOf(".");
                    // lastIndexOf takes only the final extension, so "42_x.jpg.pdf" counts as
                    // .pdf. A name with no dot has an empty extension and is never an image.
                    String fileExt = dotIndex >= 0 ? name.toLowerCase().substring(dotIndex) : "";
                    if (Arrays.asList(extensions).contains(fileExt)) {
                        return true;
                    }
                }
                return false;
            }
        };
        // Path relative to external storage; it is reused below for the documents.
        String directory_path = "AutoLog_docs/docs/" + id_object.toString() + "/insurances/";
        File imagePlace = new File(Environment.getExternalStorageDirectory(), directory_path);
        // listFiles returns null when the folder does not exist, and null is treated like an empty
        // folder.
        File[] policyImages = imagePlace.listFiles(imageFilter);
        Boolean hasImages = false;
        if (policyImages != null && policyImages.length > 0) {
            ImageAdapter adapter = new ImageAdapter(getContext(), policyImages);
            mLvImages.setAdapter(adapter);
            int photoCount = 0 + policyImages.length;

            // photo_count is rebuilt from the files on disk every time the view is created.
            String sqlGoPhotoCount = "update insurances set photo_count = " + photoCount + " where _id = " + Integer.toString(idRecord);
            db.execSQL(sqlGoPhotoCount);
            hasImages = true;

            // высота списка - по числу изображений
            float imageSize = getResources().getDimension(R.dimen.image_size);
            int listHeight = (int) (photoCount * imageSize);
            if (policyImages.length > 1) {
                listHeight += 200;
            }
            mLvImages.getLayoutParams().height = listHeight;
        } else {
            // With no images the list takes no space and photo_count starts from 0.
            mLvImages.getLayoutParams().height = 0;
            String sqlGoPhotoCount = "update insurances set photo_count = 0 where _id = " + Integer.toString(idRecord);
            db.execSQL(sqlGoPhotoCount);
        }

        // формируем блок для отображения списка документов, если таковые имеются ****************
        block_contentTable = (LinearLayout) view.findViewById(R.id.block_contentTable);
        contentTable = (TableLayout) view.findViewById(R.id.contentTable);
        // Documents are read from the same folder as the images.
        File docsPlace = new File(Environment.getExternalStorageDirectory(), directory_path);
        // The complement of imageFilter: same "<id>_" prefix, any extension that is not an image.
        FilenameFilter docFilter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                if (name.startsWith(Integer.toString(idRecord) + "_")) {
                    String[] extensions = {".jpg", ".jpeg", ".png", ".gif"};
                    int dotIndex = name.lastIndexOf(".");
                    String fileExt = dotIndex >= 0 ? name.toLowerCase().substring(dotIndex) : "";
                    if (!Arrays.asList(extensions).contains(fileExt)) {
                        return true;
                    }
                }
                return false;
            }
        };

        // Cleared so a repeated onCreateView on the same instance does not list each file twice.
        aDocs.clear();
        File[] policyDocs = docsPlace.listFiles(docFilter);

        if (policyDocs != null && policyDocs.length > 0) {
            for (int p = 0; p < policyDocs.length; p++) {
                aDocs.add(policyDocs[p].getName());
            }
            // images plus documents
            String sqlGoPhotoCount = "update insurances set photo_count = photo_count +" + policyDocs.length + " where _id = " + Integer.toString(idRecord);
            db.execSQL(sqlGoPhotoCount);
        } else {
            // With images, photo_count already holds their count and must not be reset here.
            if (!hasImages) {
                String sqlGoPhotoCount = "update insurances set photo_count = 0 where _id = " + Integer.toString(idRecord);
                db.execSQL(sqlGoPhotoCount);
            }
            // The documents block is hidden when the record has no non-image files.
            block_contentTable.setVisibility(View.GONE);
        }

        // One row per document: a title that opens the file and a delete button.
        for (int i = 0; i < aDocs.size(); i++) {
            final String docName = aDocs.get(i).toString();
            // The "<id>_" prefix is stripped for display only.
            final String docNameForUser = docName.replaceFirst(Integer.toString(idRecord) + "_", "");
            TableRow row = new TableRow(getActivity());

            TextView title = new TextView(getActivity());
            title.setTextAppearance(getActivity(), android.R.style.TextAppearance_Medium);
            title.setPadding(20, 20, 20, 5);
            title.setText(docNameForUser);
            title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String path = Environment.getExternalStorageDirectory().getPath() + "/AutoLog_docs/docs/" + id_object.toString() + "/insurances/";
                    File file = new File(path + docName);
                    try {
                        // Any exception while opening the file is only logged.
                        Utils.openFileExt(file, getActivity());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            title.setMaxLines(2);
            row.addView(title);

            ImageButton imgBtn = new ImageButton(getActivity());
            imgBtn.setPadding(20, 20, 20, 5);
            imgBtn.setImageResource(android.R.drawable.ic_delete);
            imgBtn.setBackgroundColor(android.graphics.Color.TRANSPARENT);
            imgBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The confirmation shows the name without the id prefix.
                    new AlertDialog.Builder(getActivity())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(getResources().getString(R.string.rs_confirm_delete))
                        .setMessage("\n" + docNameForUser)
                        .setPositiveButton(getResources().getString(R.string.rs_yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String path = Environment.getExternalStorageDirectory().getPath() + "/AutoLog_docs/docs/" + id_object.toString() + "/insurances/";
                                File file = new File(path + docName);
                                // Deletes the file and lowers photo_count by one, then reopens the
                                // card on the same record so both lists are rebuilt.
                                file.delete();

                                String sqlGoPhotoCount = "update insurances set photo_count = photo_count-1 where _id = " + Integer.toString(idRecord);
                                db.execSQL(sqlGoPhotoCount);

                                // обновили страницу
                                Intent intent = new Intent(getActivity().getBaseContext(), InsurancesCardActivity.class);
                                // Sent as a Long extra because InsurancesCardActivity reads "id"
                                // with getLong.
                                intent.putExtra("id", Long.valueOf(idRecord));
                                startActivity(intent);
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.rs_no), null)
                        .show();
                }
            });
            row.addView(imgBtn);
            contentTable.addView(row);
        }

        // Загрузить фото из галереи
        btnGallery = (Button) view.findViewById(R.id.btnGallery);
        btnGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picked image comes back under GALLERY_REQUEST in onActivityResult.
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
                Intent chooseFile = new Intent(Intent.ACTION_GET_CONTENT);
                chooseFile.setType("*/*");
                chooseFile.addCategory(Intent.CATEGORY_OPENABLE);

                // Vendor-specific PICK_DATA action; it is offered only when some installed
                // activity resolves it.
                Intent samsungFiles = new Intent("com.sec.android.app.myfiles.PICK_DATA");
                samsungFiles.putExtra("CONTENT_TYPE", "*/*");
                samsungFiles.addCategory(Intent.CATEGORY_DEFAULT);

                Intent chooserIntent;
                // When it resolves, the chooser is built on it and the generic ACTION_GET_CONTENT
                // intent is added as an extra initial choice. Otherwise the chooser offers the
                // generic intent alone.
                if (getActivity().getPackageManager().resolveActivity(samsungFiles, 0) != null) {
                    chooserIntent = Intent.createChooser(samsungFiles, "Open file");
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { chooseFile });
                } else {
                    chooserIntent = Intent.createChooser(chooseFile, "Open file");
                }

                try {
                    // The picked file comes back under CHOOSE_FILE_REQUESTCODE.
                    startActivityForResult(chooserIntent, CHOOSE_FILE_REQUESTCODE);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getActivity().getApplicationContext(), "No suitable File Manager was found.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // В календарь - окончание полиса
        btnCalendar = (Button) view.findViewById(R.id.btnCalendar);
        // Without an end date there is nothing to place on a calendar.
        if (d_end.isEmpty()) {
            btnCalendar.setVisibility(View.GONE);
        } else {
            btnCalendar.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The analytics event is sent only when the isYandexMetrica string resource
                    // equals "yes".
                    if (getResources().getString(R.string.isYandexMetrica).equals("yes")) {
                        Map<String, Object> attributes = new HashMap<>();
                        attributes.put("SendToCalendar", insuranceBox.getText().toString() + " " + objectBox.getText().toString());
                        YandexMetrica.reportEvent("InsurancesCardActivity", attributes);
                    }

                    // trim drops the trailing space when the policy has no insurance name.
                    String subject = (getResources().getString(R.string.rs_insurance_policy) + " " + insuranceBox.getText().toString()).trim();
                    String object = !objectBox.getText().toString().isEmpty() ? objectBox.getText().toString() : "";
                    String company = !companyBox.getText().toString().isEmpty() ? companyBox.getText().toString() : "";
                    // The raw d_end string and remember_value are passed on; object and company
                    // may be empty strings.
                    new MySendToCalendar(insurancesCardActivity, d_end, subject, object, remember_value, company);
                }
            });
        }

        // Изменить
        btnUpdate = (Button) view.findViewById(R.id.btnUpdate);
        btnUpdate.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), InsurancesEditActivity.class);
                // Cast to long so the edit screen receives a Long "id" extra.
                intent.putExtra("id", (long) idRecord);
                startActivity(intent);
            }
        });

        return view;
    }

    /**
     * Fills the card from the policy with the given id and hides every block whose value is
     * empty. Nothing happens for an id of 0 or below.
     */
    public void getFieldsFromDatabase(Integer idRecord) {
        if (idRecord > 0) {
            // notes is qualified: scars and scontractors have a notes column too.
            String sql = "select insurances.object_type, insurances.id_object" +
                    ", case when scars._id > 1 then scars.name else '' end as car_name" +
                    ", ifnull(insurances.object_name,'') as object_name" +
                    ", ifnull(sinsurance.name,'') as insurance_name" +
                    ", ifnull(scontractors.name,'') as company_name" +
                    ", ifnull(insurances.num_polis,'') as num_polis" +
                    ", ifnull(insurances.d_polis,'') as d_polis" +
                    ", ifnull(insurances.d_begin,'') as d_begin" +
                    ", ifnull(insurances.d_end,'') as d_end" +
                    ", ifnull(insurances.cost,'') as cost" +
                    ", insurances.num_of_pay" +
                    ", ifnull(insurances.cost_year,'') as cost_year" +
                    ", ifnull(insurances.cost_begin,'') as cost_begin" +
                    ", ifnull(insurances.cost_end,'') as cost_end" +
                    ", ifnull(insurances.franchise,'') as franchise" +
                    ", ifnull(insurances.conditions,'') as conditions" +
                    ", ifnull(insurances.contacts,'') as contacts" +
                    ", ifnull(insurances.notes,'') as notes" +
                    ", ifnull(insurances.remember_value,'') as remember_value" +
                    " from insurances" +
                    " LEFT JOIN scars ON insurances.id_object=scars._id" +
                    " LEFT JOIN sinsurance ON insurances.id_insurance=sinsurance._id" +
                    " LEFT JOIN scontractors ON insurances.id_company=scontractors._id" +
                    " WHERE insurances._id=" + idRecord;
            // ifnull turns missing text into '' so each field below can be tested with isEmpty.
            // car_name is '' both for an unmatched join and for scars rows with _id 1, and
            // num_of_pay is read directly as an int.
            recordCursor = db.rawQuery(sql, null);
            // The record must exist; reading an empty cursor below throws.
            recordCursor.moveToFirst();

            // An id_object of 1 or less keeps the default 1, so those records share the folder
            // AutoLog_docs/docs/1/insurances/.
            if (recordCursor.getInt(recordCursor.getColumnIndex("id_object")) > 1) {
                id_object = recordCursor.getInt(recordCursor.getColumnIndex("id_object"));
            }

            // объект страхования: 1 - автомобиль, иначе - наименование объекта
            String object;
            // object_type 1 shows the car name from scars; any other type shows the free-text
            // object_name.
            if (recordCursor.getInt(recordCursor.getColumnIndex("object_type")) == 1) {
                object = recordCursor.getString(recordCursor.getColumnIndex("car_name"));
            } else {
                object = recordCursor.getString(recordCursor.getColumnIndex("object_name"));
            }
            // Each block is hidden when its value is empty, so only filled fields are shown.
            if (!object.isEmpty()) {
                objectBox.setText(object);
            } else {
                block_object.setVisibility(View.GONE);
            }

            // вид страхования
            if (!recordCursor.getString(recordCursor.getColumnIndex("insurance_name")).isEmpty()) {
                insuranceBox.setText(recordCursor.getString(recordCursor.getColumnIndex("insurance_name")));
            } else {
                block_insurance.setVisibility(View.GONE);
            }

            // страховая компания
            if (!recordCursor.getString(recordCursor.getColumnIndex("company_name")).isEmpty()) {
                companyBox.setText(recordCursor.getString(recordCursor.getColumnIndex("company_name")));
            } else {
                block_company.setVisibility(View.GONE);
            }

            // номер полиса
            if (!recordCursor.getString(recordCursor.getColumnIndex("num_polis")).isEmpty()) {
                num_polisBox.setText(recordCursor.getString(recordCursor.getColumnIndex("num_polis")));
            } else {
                block_num_polis.setVisibility(View.GONE);
            }

            // дата полиса
            if (!recordCursor.getString(recordCursor.getColumnIndex("d_polis")).isEmpty()) {
                d_polisBox.setText(InsurancesCardActivity.dateNumberToABC(recordCursor.getString(recordCursor.getColumnIndex("d_polis"))));
            } else {
                block_d_polis.setVisibility(View.GONE);
            }

            // начало действия
            if (!recordCursor.getString(recordCursor.getColumnIndex("d_begin")).isEmpty()) {
                d_beginBox.setText(InsurancesCardActivity.dateNumberToABC(recordCursor.getString(recordCursor.getColumnIndex("d_begin"))));
            } else {
                block_d_begin.setVisibility(View.GONE);
            }

            // окончание действия и число оставшихся дней (как в списке)
            if (!recordCursor.getString(recordCursor.getColumnIndex("d_end")).isEmpty()) {
                // Stored only when present, so a policy without an end date leaves d_end empty and
                // hides the calendar button.
                d_end = recordCursor.getString(recordCursor.getColumnIndex("d_end"));
                String d_endStr = "<b>" + InsurancesCardActivity.dateNumberToABC(d_end) + "</b>";
                try {
                    Date dEnd = (new SimpleDateFormat("yyyy/MM/dd")).parse(d_end);
                    long duration = dEnd.getTime() - new Date().getTime();
                    // Days left rounded up; a past end date gives 0 or less.
                    Integer cur_duration = (int) Math.ceil(duration / (1000 * 60 * 60 * 24f));
                    if (cur_duration >= 0) {
                        d_endStr = d_endStr + " (" + cur_duration.toString() + " <small>" + getResources().getString(R.string.rs_ei_days) + "</small>)";
                    }
                } catch (ParseException e) {
                    // On a parse error only the bold date is shown.
                    e.printStackTrace();
                }
                d_endBox.setText(Html.fromHtml(d_endStr));
            } else {
                block_d_end.setVisibility(View.GONE);
            }

            // стоимость x количество платежей
            int cost = BaseActivity.getIntFromString(recordCursor.getString(recordCursor.getColumnIndex("cost")));
            int num_of_pay = recordCursor.getInt(recordCursor.getColumnIndex("num_of_pay"));
            if (cost > 0) {
                // %,d groups thousands with the default locale's separator. For example, cost
                // 12000 with num_of_pay 2 shows as 12,000 <currency> × 2 in an English locale.
                String costStr = String.format("%,d", cost) + "<small> " + getResources().getString(R.string.rs_ei_currency) + "</small>";
                if (num_of_pay > 1) {
                    costStr = costStr + " × " + num_of_pay;
                }
                costBox.setText(Html.fromHtml(costStr));
            } else {
                block_cost.setVisibility(View.GONE);
            }

            // стоимость в год
            int cost_year = BaseActivity.getIntFromString(recordCursor.getString(recordCursor.getColumnIndex("cost_year")));
            if (cost_year > 0) {
                // The yearly cost is the only amount drawn in bold.
                cost_yearBox.setText(Html.fromHtml("<b>" + String.format("%,d", cost_year) + "</b><small> " + getResources().getString(R.string.rs_ei_currency) + "</small>"));
            } else {
                block_cost_year.setVisibility(View.GONE);
            }

            // страховая сумма на начало
            int cost_begin = BaseActivity.getIntFromString(recordCursor.getString(recordCursor.getColumnIndex("cost_begin")));
            if (cost_begin > 0) {
                cost_beginBox.setText(Html.fromHtml(String.format("%,d", cost_begin) + "<small> " + getResources().getString(R.string.rs_ei_currency) + "</small>"));
            } else {
                block_cost_begin.setVisibility(View.GONE);
            }

            // страховая сумма на конец
            int cost_end = BaseActivity.getIntFromString(recordCursor.getString(recordCursor.getColumnIndex("cost_end")));
            if (cost_end > 0) {
                cost_endBox.setText(Html.fromHtml(String.format("%,d", cost_end) + "<small> " + getResources().getString(R.string.rs_ei_currency) + "</small>"));
            } else {
                block_cost_end.setVisibility(View.GONE);
            }

            // франшиза
            int franchise = BaseActivity.getIntFromString(recordCursor.getString(recordCursor.getColumnIndex("franchise")));
            if (franchise > 0) {
                franchiseBox.setText(Html.fromHtml(String.format("%,d", franchise) + "<small> " + getResources().getString(R.string.rs_ei_currency) + "</small>"));
            } else {
                block_franchise.setVisibility(View.GONE);
            }

            // условия
            if (!recordCursor.getString(recordCursor.getColumnIndex("conditions")).isEmpty()) {
                conditionsBox.setText(recordCursor.getString(recordCursor.getColumnIndex("conditions")));
            } else {
                // Text fields hide both their label and their value when empty.
                label_conditions.setVisibility(View.GONE);
                conditionsBox.setVisibility(View.GONE);
            }

            // контакты
            if (!recordCursor.getString(recordCursor.getColumnIndex("contacts")).isEmpty()) {
                contactsBox.setText(recordCursor.getString(recordCursor.getColumnIndex("contacts")));
            } else {
                label_contacts.setVisibility(View.GONE);
                contactsBox.setVisibility(View.GONE);
            }

            // примечание
            if (!recordCursor.getString(recordCursor.getColumnIndex("notes")).isEmpty()) {
                notesBox.setText(recordCursor.getString(recordCursor.getColumnIndex("notes")));
            } else {
                label_notes.setVisibility(View.GONE);
                notesBox.setVisibility(View.GONE);
            }

            // напоминание - названия как в InsurancesEditActivity
            String rememberValue = recordCursor.getString(recordCursor.getColumnIndex("remember_value"));
            if (!rememberValue.isEmpty()) {
                // A value that is not one of the presets is shown as "<n> дн.", as on the edit
                // screen.
                if (aRememberValuesId.indexOf(rememberValue) < 0) {
                    aRememberValues.add(rememberValue + " дн.");
                    aRememberValuesId.add(rememberValue);
                }
                // The day count kept for the calendar comes from the same string used for the
                // lookup.
                remember_value = BaseActivity.getIntFromString(rememberValue);
                // For a preset such as "7", indexOf gives 4 and the rs_1_week label. A custom "10"
                // was just appended, so its own "10 дн." label is found.
                remember_valueBox.setText(aRememberValues.get(aRememberValuesId.indexOf(rememberValue)).toString());
            } else {
                block_remember.setVisibility(View.GONE);
            }

            recordCursor.close();
        }
    }

    /**
     * Parallel lists of the reminder labels and their day counts, in the edit screen's order.
     */
    public void getRememberValuesList() {
        // Cleared first so a repeated view does not append the presets twice.
        aRememberValues.clear();
        aRememberValuesId.clear();
        // Index 0, with id "0", is the rs_remeber_no entry; the other ids are 1, 2, 3, 7 and 14.
        aRememberValues.add(getResources().getString(R.string.rs_remeber_no));
        aRememberValuesId.add("0");
        aRememberValues.add(getResources().getString(R.string.rs_1_day));
        aRememberValuesId.add("1");
        aRememberValues.add(getResources().getString(R.string.rs_2_day));
        aRememberValuesId.add("2");
        aRememberValues.add(getResources().getString(R.string.rs_3_day));
        aRememberValuesId.add("3");
        aRememberValues.add(getResources().getString(R.string.rs_1_week));
        aRememberValuesId.add("7");
        aRememberValues.add(getResources().getString(R.string.rs_2_week));
        aRememberValuesId.add("14");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Each branch ends by starting InsurancesCardActivity on this record, which rebuilds the
        // pages and recounts the files from disk.
        if (requestCode == REQUEST_CODE_PHOTO) {
            // Counted on any return from the camera; the next card load recounts from disk.
            String sqlGoPhotoCount = "update insurances set photo_count = photo_count+1 where _id = " + Integer.toString(idRecord);
            db.execSQL(sqlGoPhotoCount);
            // обновили страницу
            Intent intent = new Intent(getActivity(), InsurancesCardActivity.class);
            intent.putExtra("id", Long.valueOf(idRecord));
            startActivity(intent);
        }

        if (requestCode == GALLERY_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                String directory_path = Environment.getExternalStorageDirectory().getPath() + "/AutoLog_docs/docs/" + id_object.toString() + "/insurances/";
                File file = new File(directory_path);
                if (!file.exists()) {
                    file.mkdirs();
                }
                Calendar calendar = Calendar.getInstance();
                String timestamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(calendar.getTime());
                // Saved as "<id>_<timestamp>.jpg" whatever the source format, so imageFilter lists
                // it.
                String filename = Integer.toString(idRecord) + "_" + timestamp + ".jpg";
                newfilename = directory_path + filename;
                File photo = new File(newfilename);

                // The content URI is resolved to a file path and copied. The counter rises only
                // when the copy throws no IOException, while the card is reopened either way.
                Uri originalUri = data.getData();
                String original_path = Utils.getRealPathFromURI(originalUri, insurancesCardActivity);
                File original = new File(original_path);
                try {
                    Utils.myCopyFile(original, photo);
                    String sqlGoPhotoCount = "update insurances set photo_count = photo_count+1 where _id = " + Integer.toString(idRecord);
                    db.execSQL(sqlGoPhotoCount);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // обновили страницу
                Intent intent = new Intent(getActivity(), InsurancesCardActivity.class);
                intent.putExtra("id", Long.valueOf(idRecord));
                startActivity(intent);
            }
        }

        if (requestCode == CHOOSE_FILE_REQUESTCODE) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    String directory_path = Environment.getExternalStorageDirectory().getPath() + "/AutoLog_docs/docs/" + id_object.toString() + "/insurances/";
                    File file = new File(directory_path);
                    if (!file.exists()) {
                        file.mkdirs();
                    }

                    Uri originalUri = data.getData();
                    // Keeps the picked file's own name behind the "<id>_" prefix. For record 42,
                    // "policy.pdf" becomes "42_policy.pdf", and its extension decides which list
                    // shows it.
                    String filename = idRecord + "_" + Utils.getFileNameFromURI(originalUri, getActivity());
                    newfilename = directory_path + filename;
                    File target = new File(newfilename);

                    try {
                        // The content is read as a stream through the ContentResolver, so no file
                        // path is needed.
                        InputStream inputStream = getActivity().getContentResolver().openInputStream(originalUri);
                        Utils.myCopyFileFromUri(inputStream, target);
                        String sqlGoPhotoCount = "update insurances set photo_count = photo_count+1 where _id = " + Integer.toString(idRecord);
                        db.execSQL(sqlGoPhotoCount);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // обновили страницу
                    Intent intent = new Intent(getActivity(), InsurancesCardActivity.class);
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
         * Backed by the File array from listFiles, one row per image of the record.
         */
        public ImageAdapter(Context context, File[] files) {
            super(context, R.layout.gallery_item, files);
            mInflater = LayoutInflater.from(context);
            // Picasso.get returns the shared Picasso instance.
            mPicasso = Picasso.get();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused; the listeners below are set again on every bind so they
            // act on the current position.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.gallery_item, parent, false);
            }
            ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri uri = Uri.fromFile(getItem(position));
                    Intent intent_pic = new Intent(Intent.ACTION_VIEW);
                    intent_pic.setType("image/*");
                    intent_pic.setDataAndType(uri, "image/*");
                    startActivity(intent_pic);
                }
            });

            // Picasso loads the file off the main thread and scales it to fit inside an image_size
            // square.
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
                                // Lowers photo_count, deletes the file, then reopens the card on
                                // this record so the list is rebuilt.
                                String sqlGoPhotoCount = "update insurances set photo_count = photo_count-1 where _id = " + Integer.toString(idRecord);
                                db.execSQL(sqlGoPhotoCount);

                                getItem(position).delete();

                                Intent intent = new Intent(getContext(), InsurancesCardActivity.class);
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
