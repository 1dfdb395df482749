package ru.branetia.autolog.todo;

import android.annotation.SuppressLint;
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
 * Views, the open database and per-record values are fields so that the click handlers, dialogs
 * and onActivityResult, which all run after onCreateView, can reach them.
 */
public class ToDoCardPageFragment extends Fragment {

    /**
     * Bundle key under which newInstance stores the page index that onCreate reads back.
     */
    static final String ARGUMENT_PAGE_NUMBER = "arg_page_number";
    int pageNumber;

    DatabaseHelper sqlHelper;
    /**
     * Writable database opened in onCreateView and used by every photo_count update, including
     * those made from dialogs and activity results.
     */
    SQLiteDatabase db;
    /**
     * Used only inside getFieldsFromDatabase and closed at its end.
     */
    Cursor recordCursor;
    int idRecord;

    LinearLayout block_card;
    TextView prioritetBox;
    TextView statusBox;
    RelativeLayout block_actions;
    View delimiter_actions;
    TextView titleBox;
    TextView carBox;
    TextView notes_beginBox;
    TextView d_beginBox;
    RelativeLayout block_d_begin;
    RelativeLayout block_probeg_begin;
    TextView probeg_beginBox;
    TextView block_solved;
    TextView d_endBox;
    RelativeLayout block_d_end;
    RelativeLayout block_probeg_end;
    TextView probeg_endBox;
    TextView notes_endBox;
    TextView block_work;
    RelativeLayout block_cost_work;
    TextView cost_workBox;
    RelativeLayout block_contractor;
    TextView contractorBox;
    TextView block_parts;
    RelativeLayout block_cost_material;
    TextView cost_materialBox;
    RelativeLayout block_seller;
    TextView sellerBox;
    TextView label_alert;
    Button btnCalendar;
    Button btnPhoto;
    ListView mLvImages;
    /**
     * Full path of the file most recently created by the camera, gallery or document import.
     */
    String newfilename;
    LinearLayout block_contentTable;
    TableLayout contentTable;
    Button btnGallery;
    Button btnDoc;
    Button btnUpdate;
    ToDoCardActivity toDoCardActivity;
    RelativeLayout block_remember;
    TextView remember_valueBox;

    /**
     * Parallel lists filled by getRememberValuesList: the label at an index in aRememberValues
     * belongs to the day-count string at the same index in aRememberValuesId.
     */
    ArrayList  aRememberValues  = new ArrayList();
    ArrayList  aRememberValuesId  = new ArrayList();

    /**
     * Request codes that let onActivityResult tell the camera, gallery and file-picker results
     * apart.
     */
    final int REQUEST_CODE_PHOTO = 1;
    static final int GALLERY_REQUEST = 2;
    static final int CHOOSE_FILE_REQUESTCODE = 3;

    /**
     * Names of the non-image attachments found in onCreateView; each becomes one table row.
     */
    ArrayList aDocs = new ArrayList();
    /**
     * Car folder number in the attachment path. It stays 1 unless the record's id_car is above 1,
     * so all such records use folder 1.
     */
    Integer   id_car = 1;
    /**
     * Raw begin date of the record; while empty, the calendar button stays hidden.
     */
    String d_begin = "";
    /**
     * Reminder value of the record, for example 7 for the one-week choice, passed on to
     * MySendToCalendar.
     */
    Integer remember_value = 0;

    /**
     * Stores the page index in the argument Bundle, which the framework keeps when it re-creates
     * the fragment, so onCreate can always read it.
     */
    static ToDoCardPageFragment newInstance(int page) {

        ToDoCardPageFragment pageFragment = new ToDoCardPageFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(ARGUMENT_PAGE_NUMBER, page);
        pageFragment.setArguments(arguments);
        return pageFragment;

    }

    /**
     * The framework needs a public no-argument constructor to re-create the fragment; pages are
     * built through newInstance.
     */
    public ToDoCardPageFragment() {

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is null for a fragment not built by newInstance, so this line needs the
        // Bundle that newInstance sets.
        pageNumber = getArguments().getInt(ARGUMENT_PAGE_NUMBER);
        idRecord = (Integer) ToDoCardActivity.aRecords.get(pageNumber);
        toDoCardActivity = (ToDoCardActivity)getContext();
    }

    @SuppressLint("DefaultLocale")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_to_do_card, null);

        sqlHelper = new DatabaseHelper(getActivity());
        // Opened here because getFieldsFromDatabase and the file scans below both read or write
        // through db.
        db = sqlHelper.getWritableDatabase();

        block_card = (LinearLayout) view.findViewById(R.id.card);
        block_actions = (RelativeLayout) view.findViewById(R.id.block_actions);
        prioritetBox = (TextView) view.findViewById(R.id.prioritet);
        statusBox = (TextView) view.findViewById(R.id.status);
        delimiter_actions = (View) view.findViewById(R.id.delimiter_actions);
        carBox = (TextView) view.findViewById(R.id.car);
        titleBox = (TextView) view.findViewById(R.id.title);
        notes_beginBox = (TextView) view.findViewById(R.id.notes_begin);
        block_d_begin = (RelativeLayout) view.findViewById(R.id.block_d_begin);
        d_beginBox = (TextView) view.findViewById(R.id.d_begin);
        // Must run before getFieldsFromDatabase, which looks up the stored reminder value in these
        // lists and may append to them.
        getRememberValuesList();
        block_remember = (RelativeLayout) view.findViewById(R.id.block_remember);
        remember_valueBox = (TextView) view.findViewById(R.id.remember_value);
        block_probeg_begin = (RelativeLayout) view.findViewById(R.id.block_probeg_begin);
        probeg_beginBox = (TextView) view.findViewById(R.id.probeg_begin);
        block_solved = (TextView) view.findViewById(R.id.block_solved);
        block_d_end = (RelativeLayout) view.findViewById(R.id.block_d_end);
        d_endBox = (TextView) view.findViewById(R.id.d_end);
        block_probeg_end = (RelativeLayout) view.findViewById(R.id.block_probeg_end);
        probeg_endBox = (TextView) view.findViewById(R.id.probeg_end);
        notes_endBox = (TextView) view.findViewById(R.id.notes_end);
        block_work = (TextView) view.findViewById(R.id.block_work);
        block_cost_work = (RelativeLayout) view.findViewById(R.id.block_cost_work);
        cost_workBox = (TextView) view.findViewById(R.id.cost_work);
        block_contractor = (RelativeLayout) view.findViewById(R.id.block_contractor);
        contractorBox = (TextView) view.findViewById(R.id.contractor);
        block_parts = (TextView) view.findViewById(R.id.block_parts);
        block_cost_material = (RelativeLayout) view.findViewById(R.id.block_cost_material) ;
        cost_materialBox = (TextView) view.findViewById(R.id.cost_material);
        block_seller = (RelativeLayout) view.findViewById(R.id.block_seller);
        sellerBox = (TextView) view.findViewById(R.id.seller);
        label_alert  = (TextView) view.findViewById(R.id.label_alert);
        // Hidden by default; getFieldsFromDatabase shows it when the record has work or part data.
        label_alert.setVisibility(View.GONE);

        // Sets id_car and d_begin, so it has to come before the folder paths built below and the
        // calendar-button check.
        getFieldsFromDatabase(idRecord);

        btnPhoto = (Button) view.findViewById(R.id.btnPhoto);
        btnPhoto.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String pathPhoto = Environment.getExternalStorageDirectory().getPath() + "/AutoLog_docs/docs/"+ id_car.toString() +"/todo/";
                File dirDocs = new File(pathPhoto);
                if (!dirDocs.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    dirDocs.mkdirs();
                }
                final Calendar c = Calendar.getInstance();
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
                String timestamp = df.format(c.getTime());
                // For record 42 this gives "42_<yyyy-MM-dd_HH-mm-ss>.jpg"; the id prefix and the
                // .jpg extension make imageFilter list the photo afterwards.
                String name = Integer.toString(idRecord) + "_" + timestamp + ".jpg";
                newfilename = pathPhoto+name;
                File newfile = new File(newfilename);
                // The camera app writes the full-size image to this file Uri. The outcome arrives
                // in onActivityResult under REQUEST_CODE_PHOTO.
                Uri outputFileUri = Uri.fromFile(newfile);
                Intent intent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );
                intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                startActivityForResult(intent, REQUEST_CODE_PHOTO);
            }
        });


        mLvImages = (ListView) view.findViewById(R.id.lvImages);
        // Accepts image attachments of this record only. The prefix includes the underscore, so
        // for record 42 the file "421_a.jpg" is rejected while "42_a.jpg" passes.
        FilenameFilter imageFilter = new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {
                if (name.startsWith(Integer.toString(idRecord) + "_")){
                    final String[] imageTypes = new String[] {".jpg", ".jpeg", ".png", ".gif"};
                    // Extension is taken from the last dot; a name with no dot has none.
                    final String ext = name.lastIndexOf(".") >= 0
                            ? name.toLowerCase().substring(name.lastIndexOf(".")) : "";
                    // The extension is compared in lower case, so "42_x.JPG" is accepted;
                    // "42_report.pdf" is rejected here and picked up by docFilter instead.
                    if (Arrays.asList(imageTypes).contains(ext)) {
                        return true;
                    }
                }
                return false;
            }
        };
        // listFiles returns null when the folder is missing or cannot be read, which the check
        // below treats like an empty folder.
        File[] files = new File(Environment.getExternalStorageDirectory(), "AutoLog_docs/docs/"+ id_car.toString() +"/todo/")
                .listFiles(imageFilter);

        Boolean haveImage = false;
        if (files != null && files.length > 0) {
            ImageAdapter adapter = new ImageAdapter(getContext(), files);
            mLvImages.setAdapter(adapter);
            // photo_count is first set to the number of images; the document count is added
            // further down.
            int photo_count = 0 + files.length;
            String strSQL = "update todo set photo_count = " + photo_count + " where _id = " + Integer.toString(idRecord);
            db.execSQL(strSQL);
            haveImage = true;

            // getDimension returns pixels. For example, 3 images with image_size at 100 px give
            // 300 px, plus 200 because there is more than one file, so the list is 500 px high.
            int val = (int) (photo_count * getResources().getDimension(R.dimen.image_size));
            if (files.length > 1) {
               val = val + 200;
            }
            ViewGroup.LayoutParams params = mLvImages.getLayoutParams();
            params.height = val;
        }
        else{
            // With no images, the count is zeroed and the list gets no height.
            String strSQL = "update todo set photo_count = 0  where _id = "+ Integer.toString(idRecord);
            db.execSQL(strSQL);
            ViewGroup.LayoutParams params = mLvImages.getLayoutParams();
            params.height = 0;
        }

        block_contentTable = (LinearLayout) view.findViewById(R.id.block_contentTable) ;
        contentTable = (TableLayout) view.findViewById(R.id.contentTable);
        // Complement of imageFilter among this record's files: anything with the id prefix whose
        // extension is not one of the four image types.
        final FilenameFilter docFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                if (name.startsWith(Integer.toString(idRecord) + "_")){
                    final String[] imageTypes = new String[] {".jpg", ".jpeg", ".png", ".gif"};
                    final String ext = name.lastIndexOf(".") >= 0
                            ? name.toLowerCase().substring(name.lastIndexOf(".")) : "";
                    if (!Arrays.asList(imageTypes).contains(ext)) {
                        return true;
                    }
                }
                return false;
            }
        };
        File[] aFiles = new File(Environment.getExternalStorageDirectory(), "AutoLog_docs/docs/"+ id_car.toString() +"/todo/")
                .listFiles(docFilter);
        if (aFiles != null && aFiles.length > 0) {
            for (int i = 0; i < aFiles.length; i++)
            {
                aDocs.add(aFiles[i].getName());
            }
            // Adds the documents to the image count written above; 2 images and 3 documents give
            // photo_count 5.
            String strSQL = "update todo set photo_count = photo_count +" + aFiles.length + " where _id = " + Integer.toString(idRecord);
            db.execSQL(strSQL);
        }
        else{
            // When neither images nor documents exist, the count is zeroed; when only images
            // exist, the value set above stays.
            if (!haveImage) {
                String strSQL = "update todo set photo_count = 0  where _id = "+ Integer.toString(idRecord);
                db.execSQL(strSQL);
            }
            block_contentTable.setVisibility(View.GONE);
        }

        TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0,0,0,0);

        // Builds one table row per document: a name that opens the file and a button that deletes
        // it.
        for (int i = 0; i < aDocs.size(); i++)
        {
            final String docName = aDocs.get(i).toString();
            // Shows the name without the "<id>_" prefix, so "42_invoice.pdf" appears as
            // "invoice.pdf". replaceFirst takes a regex, but digits and '_' match literally.
            final String docNameForUser =  docName
                    .replaceFirst(Integer.toString(idRecord) + "_","");
            TableRow tr = new TableRow(getActivity());

            TextView text = new TextView(getActivity());
            text.setTextAppearance(getActivity(), android.R.style.TextAppearance_Medium);
            text.setPadding(20,20,20,5);
            text.setText(docNameForUser);
            text.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String pathDoc = Environment.getExternalStorageDirectory().getPath() + "/AutoLog_docs/docs/"+ id_car.toString() +"/todo/";
                    File file = new File(pathDoc+docName);
                    try
                    {
                        // Any failure to open the file is only printed, so the tap does nothing
                        // visible.
                        Utils.openFileExt(file, getActivity());
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
            text.setMaxLines(2);
            tr.addView(text);

            // Delete button for this row; it asks for confirmation before touching the file.
            ImageButton button = new ImageButton(getActivity());
            button.setPadding(20,20,20,5);
            button.setImageResource(android.R.drawable.ic_delete);
            button.setBackgroundColor(Color.TRANSPARENT);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    new AlertDialog.Builder(getActivity())
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(getResources().getString(R.string.rs_confirm_delete))
                            .setMessage("\n" + docNameForUser)
                            .setPositiveButton(getResources().getString(R.string.rs_yes),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            String pathDoc = Environment.getExternalStorageDirectory().getPath() + "/AutoLog_docs/docs/"+ id_car.toString() +"/todo/";
                                            File file = new File(pathDoc+docName);
                                            file.delete();

                                            String strSQL = "update todo set photo_count = photo_count-1 where _id = "+ Integer.toString(idRecord);
                                            db.execSQL(strSQL);

                                            Intent updIntent = new Intent(getActivity().getBaseContext(), ToDoCardActivity.class);
                                            // The id is passed as a long under "id".
                                            updIntent.putExtra("id", (long)idRecord);
                                            startActivity(updIntent);

                                        }
                                    })
                            .setNegativeButton(getResources().getString(R.string.rs_no), null)
                            .show();
                }
            });
            tr.addView(button);
            contentTable.addView(tr);
        }

        btnGallery = (Button) view.findViewById(R.id.btnGallery);
        btnGallery.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Lets the user pick an existing image. The copy into the record folder happens in
                // onActivityResult under GALLERY_REQUEST.
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                photoPickerIntent.setType("image/*");
                startActivityForResult(photoPickerIntent, GALLERY_REQUEST);
            }
        });

        btnDoc = (Button) view.findViewById(R.id.btnDoc);
        btnDoc.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Generic picker for any openable file type.
                Intent target = new Intent(Intent.ACTION_GET_CONTENT);
                target.setType("*/*");
                target.addCategory(Intent.CATEGORY_OPENABLE);

                // Vendor-specific file-picker action, used only when some installed app handles
                // it.
                Intent intent = new Intent("com.sec.android.app.myfiles.PICK_DATA");
                intent.putExtra("CONTENT_TYPE", "*/*");
                intent.addCategory(Intent.CATEGORY_DEFAULT);

                Intent chooserIntent;
                // resolveActivity is non-null only when an app handles the vendor action. The
                // chooser then offers that picker with the generic one as an extra initial choice;
                // otherwise it offers only the generic picker.
                if (getActivity().getPackageManager().resolveActivity(intent, 0) != null){
                    // it is device with samsung file manager
                    chooserIntent = Intent.createChooser(intent, "Open file");
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{ target });
                }
                else{
                    chooserIntent = Intent.createChooser(target, "Open file");
                }

                try
                {
                    startActivityForResult(chooserIntent, CHOOSE_FILE_REQUESTCODE);
                } catch (ActivityNotFoundException ex)
                {
                    // Shown when no activity can handle the chooser at all.
                    Toast.makeText(getActivity().getApplicationContext(),
                            "No suitable File Manager was found.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        btnCalendar = (Button) view.findViewById(R.id.btnCalendar);
        // d_begin is only set by getFieldsFromDatabase, which has already run; records without a
        // begin date get no calendar button.
        if (d_begin.isEmpty()){
            btnCalendar.setVisibility(View.GONE);
        }
        else{
            btnCalendar.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The analytics event is sent only when the isYandexMetrica resource string is
                    // exactly "yes".
                    if (getResources().getString(R.string.isYandexMetrica).equals("yes")) {
                        Map<String, Object> attributes = new HashMap<>();
                        attributes.put("SendToCalendar", titleBox.getText().toString() + " " + carBox.getText().toString());
                        YandexMetrica.reportEvent("ToDoCardActivity", attributes);
                    }

                    // Each value falls back to the empty string when the view's text is empty.
                    String subject = !titleBox.getText().toString().isEmpty()?titleBox.getText().toString():"";
                    String car = !carBox.getText().toString().isEmpty()?carBox.getText().toString():"";
                    String contractor = !contractorBox.getText().toString().isEmpty()?contractorBox.getText().toString():"";
                    // The instance is not kept; constructing it is the whole action. It gets the
                    // raw d_begin string rather than the formatted text shown in d_beginBox.
                    new MySendToCalendar(toDoCardActivity, d_begin, subject, car, remember_value, contractor);
                }
            });
        }

        btnUpdate = (Button) view.findViewById(R.id.btnUpdate);
        btnUpdate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the edit screen for this record, with the id as a long under "id".
                Intent updIntent = new Intent(getActivity(), ToDoEditActivity.class);
                updIntent.putExtra("id", (long)idRecord);
                startActivity(updIntent);
            }
        });

        return view;
    }

    @SuppressLint("SetTextI18n")
    public void getFieldsFromDatabase(Integer idRecord){
        // Each flag records whether any row of its section is shown, which decides the visibility
        // of that section's header.
        Boolean  existActionsBlock  = false;
        Boolean  existSolvedBlock  = false;
        Boolean  existWorkBlock  = false;
        Boolean  existPartsBlock  = false;

        // For an id of 0 or less, no query runs and every view keeps its inflated state.
        if (idRecord>0){
            // contractor and seller both come from the scontractors table, the seller through the
            // alias ssellers. The car column is an empty string when id_car is 1 or less.
            recordCursor = db.rawQuery("SELECT " +
                    "id_car" +
                    ",case when id_car > 1 then scars.name else \"\" end as car" +
                    ", title" +
                    ",notes_begin" +
                    ",stodo_status.name as status" +
                    ",stodo_prioritet.name as prioritet" +
                    ",d_begin" +
                    ",remember_value" +
                    ",probeg_begin" +
                    ",d_end" +
                    ",probeg_end" +
                    ",notes_end" +
                    ",cost_work" +
                    ",scontractors.name as contractor," +
                    "cost_material " +
                    ",ssellers.name as seller " +
                    "FROM todo " +
                    " LEFT JOIN scars ON todo.id_car=scars._id "+
                    " LEFT JOIN scontractors ON todo.id_contractor=scontractors._id "+
                    " LEFT JOIN scontractors ssellers ON todo.id_seller=ssellers._id "+
                    " LEFT JOIN stodo_status ON todo.id_status=stodo_status._id "+
                    " LEFT JOIN stodo_prioritet ON todo.id_prioritet=stodo_prioritet._id "+
                    "WHERE todo._id="+idRecord, null);
            // The query filters on the primary key, so the code reads from the first row.
            recordCursor.moveToFirst();

            if (!recordCursor.getString(recordCursor.getColumnIndex("prioritet")).isEmpty()) {
                existActionsBlock  = true;
                prioritetBox.setText(recordCursor.getString(recordCursor.getColumnIndex("prioritet")));
            }
            else{
                prioritetBox.setVisibility(View.GONE);
            }

            if (!recordCursor.getString(recordCursor.getColumnIndex("status")).isEmpty()) {
                existActionsBlock  = true;
                statusBox.setText(recordCursor.getString(recordCursor.getColumnIndex("status")));
            }
            else{
                statusBox.setVisibility(View.GONE);
            }

            // The priority and status bar and its divider are hidden only when both values are
            // empty.
            if (!existActionsBlock){
                block_actions.setVisibility(View.GONE);
                delimiter_actions.setVisibility(View.GONE);
            }

            if (recordCursor.getInt(recordCursor.getColumnIndex("id_car"))>1) {
                id_car = recordCursor.getInt(recordCursor.getColumnIndex("id_car"));
                carBox.setText(recordCursor.getString(recordCursor.getColumnIndex("car")));
                toDoCardActivity.navigationView.getMenu().getItem(1).setTitle(recordCursor.getString(recordCursor.getColumnIndex("car")));
            }
            else{
                carBox.setVisibility(View.GONE);
            }

            if (!recordCursor.getString(recordCursor.getColumnIndex("title")).isEmpty()) {
                titleBox.setText(recordCursor.getString(recordCursor.getColumnIndex("title")));
            }
            else{
                titleBox.setVisibility(View.GONE);
            }

            if (!recordCursor.getString(recordCursor.getColumnIndex("notes_begin")).isEmpty()) {
                notes_beginBox.setText(recordCursor.getString(recordCursor.getColumnIndex("notes_begin")));
            }
            else{
                notes_beginBox.setVisibility(View.GONE);
            }

            if (!recordCursor.getString(recordCursor.getColumnIndex("d_begin")).isEmpty()) {
                d_beginBox.setText(
                        ToDoCardActivity.dateNumberToABC(recordCursor.getString(recordCursor.getColumnIndex("d_begin")))
                );
                d_begin = recordCursor.getString(recordCursor.getColumnIndex("d_begin"));
                // A stored value missing from the preset list is appended with the suffix " дн."
                // so the lookup below finds it. For "5", the pair "5 дн."/"5" is added at the end.
                if (aRememberValuesId.indexOf(String.valueOf(recordCursor.getString(recordCursor.getColumnIndex("remember_value")))) <0){
                    aRememberValues.add(recordCursor.getString(recordCursor.getColumnIndex("remember_value")) + " дн.");
                    aRememberValuesId.add(String.valueOf(recordCursor.getString(recordCursor.getColumnIndex("remember_value"))));
                }
                if (!recordCursor.getString(recordCursor.getColumnIndex("remember_value")).isEmpty()) {
                    // For "7", remember_value becomes 7 and the label shown is the one paired with
                    // "7" (rs_1_week).
                    remember_value = BaseActivity.getIntFromString(String.valueOf(recordCursor.getString(recordCursor.getColumnIndex("remember_value"))));
                    String rememberString = aRememberValues.get(aRememberValuesId.indexOf(String.valueOf(recordCursor.getString(recordCursor.getColumnIndex("remember_value")))))
                            .toString();
                    remember_valueBox.setText(rememberString);
                }
                else{
                    // An empty stored value shows the first label, the "no reminder" entry.
                    remember_valueBox.setText(aRememberValues.get(0).toString());
                }
            }
            else{
                block_d_begin.setVisibility(View.GONE);
                block_remember.setVisibility(View.GONE);
            }

            if (recordCursor.getInt(recordCursor.getColumnIndex("probeg_begin"))>0) {
                // "%,d" groups digits using the default locale, so 120000 shows as "120,000" or
                // similar, followed by the distance unit in small text.
                probeg_beginBox.setText(Html.fromHtml(String.format("%,d", recordCursor.getInt(recordCursor.getColumnIndex("probeg_begin"))) + "<small> " + toDoCardActivity.getResources().getString(R.string.rs_ei_distance) + "</small>"));
            }
            else{
                block_probeg_begin.setVisibility(View.GONE);
            }

            if (!recordCursor.getString(recordCursor.getColumnIndex("d_end")).isEmpty()) {
                String d_endStr = ToDoCardActivity.dateNumberToABC(recordCursor.getString(recordCursor.getColumnIndex("d_end")));
                Integer monthGone = 0;
                try {
                    // d_end is parsed as "yyyy/MM/dd"; if parsing fails, monthGone stays 0 and no
                    // age suffix is added.
                    Date dt = (new SimpleDateFormat("yyyy/MM/dd")).parse(recordCursor.getString(recordCursor.getColumnIndex("d_end")));
                    Calendar c = Calendar.getInstance();
                    c.setTime(new Date());
                    // Months are counted as year*12 + month, so the day of month is ignored. For
                    // example, month 5 of year Y minus month 3 of year Y-2 is 26 months.
                    Integer monthStart = c.get(Calendar.YEAR)*12 + c.get(Calendar.MONTH);

                    c.setTime(dt);
                    monthGone = monthStart - (c.get(Calendar.YEAR)*12 + c.get(Calendar.MONTH));

                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // Only a date in a past calendar month gets the "(...)" suffix; the current month
                // or a later one shows the date alone.
                if (monthGone > 0){
                    d_endStr = d_endStr + " (";
                    if (monthGone < 12) {
                        d_endStr = d_endStr + monthGone.toString() + " <small>" + toDoCardActivity.getResources().getString(R.string.rs_ei_month) + "</small>";
                    }
                    else{
                        // Integer division gives whole years: 26 months becomes 2 years and 2
                        // months, and 24 months becomes "2" plus the year word only. The same
                        // rs_ei_year_1_4 word is used for every year count.
                        Integer monthYears = (int)Math.floor(monthGone /  12);
                        Integer monthMonth = monthGone - (monthYears * 12);
                        if (monthMonth > 0){
                            d_endStr = d_endStr + monthYears.toString() + " <small>" + toDoCardActivity.getResources().getString(R.string.rs_ei_year_1_4) + "</small>" + " " + monthMonth.toString() + " <small>" + toDoCardActivity.getResources().getString(R.string.rs_ei_month) + "</small>";
                        }
                        else{
                            d_endStr = d_endStr + monthYears.toString() + " <small>" + toDoCardActivity.getResources().getString(R.string.rs_ei_year_1_4) + "</small>";
                        }
                    }
                    d_endStr = d_endStr + ")";
                }
                d_endBox.setText(Html.fromHtml(d_endStr));
                existSolvedBlock = true;
            }
            else{
                block_d_end.setVisibility(View.GONE);
            }

            if (recordCursor.getInt(recordCursor.getColumnIndex("probeg_end"))>0) {
                String probeg_endStr = String.format("%,d", recordCursor.getInt(recordCursor.getColumnIndex("probeg_end"))) + "<small> " + toDoCardActivity.getResources().getString(R.string.rs_ei_distance) + "</small>";
                // The distance since the job is added only when the activity knows a current
                // mileage above 0. For example, 125000 now minus 120000 at the end gives "(5,000
                // …)".
                if (toDoCardActivity.currentProbeg > 0 ){
                        Integer probeg2Now = toDoCardActivity.currentProbeg - recordCursor.getInt(recordCursor.getColumnIndex("probeg_end"));
                        probeg_endStr = probeg_endStr + " (";
                        probeg_endStr = probeg_endStr + String.format("%,d", probeg2Now) + " <small>" + toDoCardActivity.getResources().getString(R.string.rs_ei_distance) + "</small>";
                        probeg_endStr = probeg_endStr + ")";
                }
                probeg_endBox.setText(Html.fromHtml(probeg_endStr));
                existSolvedBlock = true;
            }
            else{
                block_probeg_end.setVisibility(View.GONE);
            }

            if (!recordCursor.getString(recordCursor.getColumnIndex("notes_end")).isEmpty()) {
                notes_endBox.setText(recordCursor.getString(recordCursor.getColumnIndex("notes_end")));
                existSolvedBlock = true;
            }
            else{
                notes_endBox.setVisibility(View.GONE);
            }

            // The "solved" header stays only if a date, a mileage or notes for the end were shown.
            if (!existSolvedBlock){
                block_solved.setVisibility(View.GONE);
            }

            // existWork and existPart decide label_alert, while existWorkBlock and existPartsBlock
            // decide the section headers.
            Boolean  existWork  = false;
            Boolean  existPart  = false;

            if (recordCursor.getInt(recordCursor.getColumnIndex("cost_work"))>0) {
                cost_workBox.setText(String.format("%,d", recordCursor.getInt(recordCursor.getColumnIndex("cost_work"))));
                existWork  = true;
                existWorkBlock = true;
            }
            else{
                block_cost_work.setVisibility(View.GONE);
            }

            // The contractor only affects its own row; it does not set any of the work flags.
            if (!recordCursor.getString(recordCursor.getColumnIndex("contractor")).isEmpty()) {
                contractorBox.setText(recordCursor.getString(recordCursor.getColumnIndex("contractor")));
            }
            else{
                block_contractor.setVisibility(View.GONE);
            }
            if (!existWorkBlock){
                block_work.setVisibility(View.GONE);
            }

            if (recordCursor.getInt(recordCursor.getColumnIndex("cost_material"))>0) {
                cost_materialBox.setText(String.format("%,d", recordCursor.getInt(recordCursor.getColumnIndex("cost_material"))));
                existPart  = true;
                existPartsBlock  = true;
            }
            else{
                block_cost_material.setVisibility(View.GONE);
            }

            // A seller counts as part data just like a material cost above 0.
            if (!recordCursor.getString(recordCursor.getColumnIndex("seller")).isEmpty()) {
                existPartsBlock = true;
                existPart  = true;
                sellerBox.setText(recordCursor.getString(recordCursor.getColumnIndex("seller")));
            }
            else{
                block_seller.setVisibility(View.GONE);
            }
            if (!existPartsBlock){
                block_parts.setVisibility(View.GONE);
            }

            // The alert label appears when there is a work cost, a material cost or a seller.
            if (existWork || existPart)
            {
                label_alert.setVisibility(View.VISIBLE);
            }
            // These five views are hidden whatever the flags above decided.
            block_work.setVisibility(View.GONE);
            block_cost_work.setVisibility(View.GONE);
            block_parts.setVisibility(View.GONE);
            block_cost_material.setVisibility(View.GONE);
            block_seller.setVisibility(View.GONE);
            recordCursor.close();

        }
    }


    /**
     * Fills the preset reminder choices as label and id pairs: 0 for "no reminder", then 1, 2, 3,
     * 7 and 14.
     */
    public void getRememberValuesList(){
        aRememberValues.clear();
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

    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        if (requestCode == REQUEST_CODE_PHOTO) {

            // The camera has written to newfilename, which was set in the btnPhoto handler before
            // the capture started.
            String strSQL = "update todo set photo_count = photo_count+1 where _id = "+ Integer.toString(idRecord);
            db.execSQL(strSQL);
            Intent updIntent1 = new Intent(getActivity(), ToDoCardActivity.class);
            updIntent1.putExtra("id", (long)idRecord);
            startActivity(updIntent1);
        }
        if (requestCode == GALLERY_REQUEST){
            // A cancelled pick does nothing.
            if (resultCode == Activity.RESULT_OK) {
                String pathPhoto = Environment.getExternalStorageDirectory().getPath() + "/AutoLog_docs/docs/"+ id_car.toString() +"/todo/";
                File dirDocs = new File(pathPhoto);
                if (!dirDocs.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    dirDocs.mkdirs();
                }
                final Calendar c = Calendar.getInstance();
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
                String timestamp = df.format(c.getTime());
                // Same naming as camera photos, "<id>_<timestamp>.jpg", so imageFilter lists the
                // copy.
                String name = Integer.toString(idRecord) + "_" + timestamp+ ".jpg";
                newfilename = pathPhoto+name;
                File newfile = new File(newfilename);
                Uri selectedimage = imageReturnedIntent.getData(); //здесь возвращается путь до картинки

                // Utils.getRealPathFromURI turns the content Uri into a file path so the image can
                // be copied as a File.
                File srcFile= new File(Utils.getRealPathFromURI(selectedimage, getActivity()));

                try {
                    // photo_count is raised only when the copy does not throw; the activity is
                    // started either way.
                    Utils.myCopyFile(srcFile, newfile);
                    String strSQL = "update todo set photo_count = photo_count+1 where _id = "+ Integer.toString(idRecord);
                    db.execSQL(strSQL);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Intent updIntent = new Intent(getActivity(), ToDoCardActivity.class);
                updIntent.putExtra("id", (long)idRecord);
                startActivity(updIntent);
            }
        }

        if (requestCode == CHOOSE_FILE_REQUESTCODE && resultCode == Activity.RESULT_OK)
        {
            // Without returned data, there is no Uri to copy from, so nothing happens.
            if (imageReturnedIntent != null)
            {
                String pathDoc = Environment.getExternalStorageDirectory().getPath() + "/AutoLog_docs/docs/"+ id_car.toString() +"/todo/";
                File dirDocs = new File(pathDoc);
                if (!dirDocs.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    dirDocs.mkdirs();
                }
                Uri selectedfile = imageReturnedIntent.getData();
                // Keeps the file's own name behind the record prefix: "invoice.pdf" for record 42
                // becomes "42_invoice.pdf", which docFilter lists as a document.
                String name = idRecord + "_" + Utils.getFileNameFromURI(selectedfile, getActivity());
                newfilename = pathDoc+name;
                File newfile = new File(newfilename);

                try {
                    // The content is read through the content resolver stream, so no file path is
                    // needed for the source.
                    Utils.myCopyFileFromUri( getActivity().getContentResolver().openInputStream( selectedfile), newfile);
                    String strSQL = "update todo set photo_count = photo_count+1 where _id = "+ Integer.toString(idRecord);
                    db.execSQL(strSQL);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                Intent updIntent = new Intent(getActivity(), ToDoCardActivity.class);
                updIntent.putExtra("id", (long)idRecord);
                startActivity(updIntent);
            }
        }
    }

    /**
     * Binds each image file to a gallery_item row: a Picasso thumbnail that opens the image in a
     * viewer, and a delete button with confirmation.
     */
    class ImageAdapter extends ArrayAdapter<File> {

        LayoutInflater mInflater;
        Picasso mPicasso;

        //инициализация адаптера
        public ImageAdapter(Context context, File[] files) {

            //передаем на вход конструктора контекст приложения(context),
            //ресурс отображения элемента списка и массив файлов.
            super(context, R.layout.gallery_item, files);
            //создание инфлейтера для чтения XML разметки отображения
            mInflater = LayoutInflater.from(context);
            //получение picasso объекта для обработки изображений
            mPicasso = Picasso.get();
        }

        //получение отображения отдельного элемента
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused; only new rows are inflated.
            if (convertView==null){
                //инфлейтинг разметки отображения элемента
                convertView = mInflater.inflate(R.layout.gallery_item, parent, false);
            }
            ImageView imageView = (ImageView)convertView.findViewById(R.id.imageView);

            // Listeners are attached on every bind, so a recycled row always acts on its current
            // position.
            imageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The image file's Uri is handed to any app that can view images.
                    Uri path = Uri.fromFile(getItem(position));
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                    viewIntent.setType("image/*");
                    viewIntent.setDataAndType(path, "image/*");
                    startActivity(viewIntent);
                }
            });

            //получение изображения с использованием Picasso
            mPicasso
                    .load(getItem(position))
                    .resizeDimen(R.dimen.image_size, R.dimen.image_size)
                    .centerInside()
                    .into(imageView);

            ImageButton btnDelete = (ImageButton)convertView.findViewById(R.id.imageDelete);
            btnDelete.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    new AlertDialog.Builder(getContext())
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(getResources().getString(R.string.rs_confirm_delete_photo)
                                            + "\n" + getItem(position).getName()
                            )
                            .setPositiveButton(getResources().getString(R.string.rs_yes),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {

                                            String strSQL = "update todo set photo_count = photo_count-1 where _id = "+ Integer.toString(idRecord);
                                            db.execSQL(strSQL);
                                            getItem(position).delete();
                                            Intent updIntent = new Intent(getContext(), ToDoCardActivity.class);
                                            updIntent.putExtra("id", (long)idRecord);
                                            startActivity(updIntent);

                                        }
                                    })
                            .setNegativeButton(getResources().getString(R.string.rs_no), null)
                            .show();
                }
            });

            //возвращение отображения элемента списка
            return convertView;
        }
    }
}
