/*
 * Shows one record from the oils table as a read-only card and manages the photos and documents
 * attached to it, which are kept as files in a per-car folder on external storage. onCreate takes
 * the record id from the "id" extra and fills the views through getFieldsFromDatabase, which also
 * sets id_car; the folder path depends on id_car, so loading comes before any file listing. Files
 * whose names start with the record id and "_" are split into images, shown by ImageAdapter, and
 * other documents, shown as table rows, and their total is written into photo_count. Adding or
 * deleting an attachment changes photo_count and then opens this card again with the same id so
 * the lists are rebuilt from the folder. Back and the menu action return to OilsActivity.
 */
package ru.branetia.autolog.oils;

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
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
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
import java.util.List;
import java.util.Locale;

import ru.branetia.autolog.BaseActivity;
import ru.branetia.autolog.DatabaseHelper;
import ru.branetia.autolog.Nav;
import ru.branetia.autolog.R;
import ru.branetia.autolog.Utils;

/**
 * Activity that is also the drawer's item listener; its fields hold view references bound once in
 * onCreate plus the database handle shared by every click and result handler.
 */
public class OilsCardActivity extends BaseActivity
        implements NavigationView.OnNavigationItemSelectedListener{

    /**
     * Opened writable in onCreate and used by every handler for photo_count updates; goHome closes
     * it.
     */
    DatabaseHelper sqlHelper;
    SQLiteDatabase db;
    /**
     * Reused by both queries in getFieldsFromDatabase and closed after each one.
     */
    Cursor recordCursor;

    /**
     * Untyped list of document file names (non-image files with this record's prefix), filled in
     * onCreate and turned into table rows right after.
     */
    ArrayList aDocs = new ArrayList();

    /**
     * Value views of the card; the label_* views are captions that get retitled or hidden together
     * with their values.
     */
    TextView
        carBox
        ,d_operationBox
        ,label_d_operationBox
        ,operationBox
        ,v_addBox
        ,probegBox
        ,probeg_prevBox
        ,level_beginBox
        ,label_level_begin
        ,level_endBox
        ,label_level_end
        ,contractorBox
        ,oil_nameBox
        ,oil_codeBox
        ,notesBox
        ,label_notes
            ;

    ListView mLvImages;

    /**
     * Row containers that are set to GONE when their value is zero or empty, so the card shows
     * only filled fields.
     */
    RelativeLayout
            block_v_add
            ,block_probeg
            ,block_probeg_prev
            ,block_level_begin
            ,block_level_end
            ,block_contractor
            ,block_oil_name
            ,block_oil_code
            ;

    LinearLayout
            block_contentTable
            ,block_card



            ;

    Button btnUpdate, btnPhoto, btnGallery, btnDoc;
    /**
     * Request codes 1, 2 and 3 (with GALLERY_REQUEST and CHOOSE_FILE_REQUESTCODE) tell camera,
     * gallery and document results apart in onActivityResult.
     */
    final int REQUEST_CODE_PHOTO = 1;
    /**
     * Full target path of the most recent camera capture or copy.
     */
    String newfilename;

     static final int GALLERY_REQUEST = 2;
    static final int CHOOSE_FILE_REQUESTCODE = 3;

    /**
     * Record id from the intent extra, 0 when there is none; it is the file-name prefix, the key
     * of every photo_count update, and the id passed when the card reopens itself.
     */
    Long idForSaveFromMenu = new Long(0); //для передачи id
    TableLayout contentTable;


    NavigationView navigationView;
    /**
     * Reference to this activity so anonymous listeners can hand it to Utils.openFileExt.
     */
    OilsCardActivity oilsCardActivity;
    /**
     * Stays 1 until getFieldsFromDatabase reads the record; every folder path below is built from
     * its current value.
     */
    Integer id_car = 1; // от автомобиля зависит папка с фото и документами

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oils_card);
        setTitle(getResources().getString(R.string.rs_oils));
        oilsCardActivity = this;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        // The drawer item at index 1 gets a custom action view here; getFieldsFromDatabase later
        // replaces its title with the car name, so navigationView must be bound before loading.
        navigationView.getMenu().getItem(1).setActionView(R.layout.menu_right_image);
        navigationView.setNavigationItemSelectedListener(this);

        Bundle extras = getIntent().getExtras();
        // Defaults to 0; getLong also gives 0 when the key is absent, and getFieldsFromDatabase
        // loads nothing for a non-positive id, so the card then stays as laid out.
        Long starter_target_id=(long)0;
        if (extras != null) {
            starter_target_id =  extras.getLong("id");
        }
        idForSaveFromMenu = starter_target_id;

        sqlHelper = new DatabaseHelper(getApplicationContext());
        db = sqlHelper.getWritableDatabase();

        block_card = (LinearLayout) findViewById(R.id.card);
        
        carBox = (TextView) findViewById(R.id.car);

        label_d_operationBox = (TextView) findViewById(R.id.label_d_operation);

        d_operationBox = (TextView) findViewById(R.id.d_operation);
        operationBox = (TextView) findViewById(R.id.operation);

        block_v_add = (RelativeLayout) findViewById(R.id.block_v_add);
        v_addBox = (TextView) findViewById(R.id.v_add);
        
        block_probeg = (RelativeLayout) findViewById(R.id.block_probeg);
        probegBox = (TextView) findViewById(R.id.probeg);

        block_probeg_prev = (RelativeLayout) findViewById(R.id.block_probeg_prev);
        probeg_prevBox = (TextView) findViewById(R.id.probeg_prev);

        block_level_begin = (RelativeLayout) findViewById(R.id.block_level_begin);
        label_level_begin = (TextView) findViewById(R.id.label_level_begin);
        level_beginBox = (TextView) findViewById(R.id.level_begin);

        block_level_end = (RelativeLayout) findViewById(R.id.block_level_end);
        label_level_end = (TextView) findViewById(R.id.label_level_end);
        level_endBox = (TextView) findViewById(R.id.level_end);
        
        block_contractor = (RelativeLayout) findViewById(R.id.block_contractor);
        contractorBox = (TextView) findViewById(R.id.contractor);

        block_oil_name = (RelativeLayout) findViewById(R.id.block_oil_name);
        oil_nameBox = (TextView) findViewById(R.id.oil_name);
    
        block_oil_code = (RelativeLayout) findViewById(R.id.block_oil_code);
        oil_codeBox = (TextView) findViewById(R.id.oil_code);

        label_notes = (TextView) findViewById(R.id.label_notes);
        notesBox = (TextView) findViewById(R.id.notes);

        btnUpdate = (Button) findViewById(R.id.btnUpdate);
        // A final copy of the id is needed because the anonymous listener cannot capture the
        // non-final local.
        final long finalId = starter_target_id;
        btnUpdate.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                Intent intent=new Intent(getBaseContext(), OilsEditActivity.class);
                intent.putExtra("id",finalId);
                startActivity(intent);

            }
        });

        // Must run after all views are found and before the folder listings, because it sets
        // id_car, which selects the folder.
        getFieldsFromDatabase(starter_target_id);

        //----добавление фото----------------------
        btnPhoto = (Button) findViewById(R.id.btnPhoto);
        btnPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Folder layout is <external storage>/AutoLog_docs/docs/<id_car>/oils/; mkdirs
                // creates any missing parents.
                String path = Environment.getExternalStorageDirectory().getPath()
                        +"/AutoLog_docs/docs/"+id_car.toString()+"/oils/";
                File folder = new File(path);
                if (!folder.exists()) {
                    folder.mkdirs();
                }
                Calendar c = Calendar.getInstance();

                // The timestamp keeps names unique per second; for record 7 the name is "7_" plus
                // the yyyy-MM-dd_HH-mm-ss text plus ".jpg", so the prefix rule below picks it up.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
                String formattedDate = df.format(c.getTime());

                String filename = Long.toString(idForSaveFromMenu)+"_"+formattedDate+".jpg";
                newfilename = path+filename;

                File image = new File(newfilename);
                // The camera app is told to write the full image straight to this file, so the
                // result handler never reads image data from the returned intent.
                Uri uriSavedImage = Uri.fromFile(image);

                Intent imageIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                imageIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriSavedImage);

                startActivityForResult(imageIntent, REQUEST_CODE_PHOTO);
            }
        });

        //--- фото из галереи и просмотр уже добавленных ---------------
        mLvImages = (ListView) findViewById(R.id.lvImages);

        //-----------lvImages display-----------

        FilenameFilter imageFilter = new FilenameFilter() {
            // Accepts a name only if it starts with "<id>_" and its lower-cased suffix from the
            // last dot is one of the four image extensions; for id 7, "7_a.JPG" passes, "7_notes"
            // (no dot, empty suffix) fails, and "17_a.jpg" fails because it does not start with
            // "7_".
            public boolean accept(File dir, String name) {
                if(name.startsWith(idForSaveFromMenu.toString()+"_")) {
                    String[] validExtensions = new String[]{".jpg", ".jpeg", ".png", ".gif"};
                    String extensionTest = name.lastIndexOf(".") >= 0
                            ? name.toLowerCase().substring(name.lastIndexOf(".")) : "";
                    List<String> validExtensionsList = Arrays.asList(validExtensions);
                    if (validExtensionsList.contains(extensionTest)) {
                        return true;
                    }
                }
                return false;
            }

        };

        // listFiles returns null when the folder is missing or unreadable, which the check below
        // treats the same as an empty folder.
        File[] images = new File(Environment.getExternalStorageDirectory(), "AutoLog_docs/docs/"+ id_car.toString()+"/oils/").listFiles(imageFilter);
        Boolean isImages;
        if( images != null && images.length > 0 ) {
            ImageAdapter adapter = new ImageAdapter(this, images);
            mLvImages.setAdapter(adapter);

            isImages = true;
            // photo_count is overwritten with the image count here, and the document branch below
            // adds to it, so reopening the card always resets the counter from the files on disk.
            int lines = 0+images.length;
            String sql = "update oils set photo_count = " + lines + " where _id = "+idForSaveFromMenu.toString();
            db.execSQL(sql);
            // Height is the image count times the image_size dimension in pixels, plus 200 when
            // there is more than one; with a 100 px dimension, 3 images give 300 + 200 = 500.
            int newHeight = (int) (lines * getResources().getDimension(R.dimen.image_size));
            if(images.length>1) {
                newHeight = newHeight + 200;
            }
            mLvImages.getLayoutParams().height = newHeight;

        }
        else
        {
            // Zero height hides the list while keeping it in the layout.
            mLvImages.getLayoutParams().height = 0;
            isImages = false;
            String sql = "update oils set photo_count = 0 where _id = "+idForSaveFromMenu.toString();
            db.execSQL(sql);
        }


        //-----------gallery------------------
        btnGallery = (Button) findViewById(R.id.btnGallery);
        btnGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lets any app that handles image picking return a content URI, handled under
                // GALLERY_REQUEST.
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                photoPickerIntent.setType("image/*");
                startActivityForResult(photoPickerIntent, GALLERY_REQUEST);

            }
        });

        block_contentTable = (LinearLayout) findViewById(R.id.block_contentTable);
        contentTable =(TableLayout) findViewById(R.id.contentTable);

        //-----------docs display-----------
        FilenameFilter docsFilter = new FilenameFilter() {
            // Same prefix rule as the image filter with the extension test inverted, so every
            // prefixed file falls in exactly one of the two lists; a name without a dot counts as
            // a document.
            public boolean accept(File dir, String name) {
                if(name.startsWith(idForSaveFromMenu.toString()+"_")) {
                    String[] validExtensions = new String[]{".jpg", ".jpeg", ".png", ".gif"};
                    String extensionTest = name.lastIndexOf(".") >= 0
                            ? name.toLowerCase().substring(name.lastIndexOf(".")) : "";
                    List<String> validExtensionsList = Arrays.asList(validExtensions);
                    if (!validExtensionsList.contains(extensionTest)) {
                        return true;
                    }
                }
                return false;
            }

        };

        File[] docs = new File(Environment.getExternalStorageDirectory(), "AutoLog_docs/docs/"+ id_car.toString()+"/oils/").listFiles(docsFilter);
        if( docs != null && docs.length > 0 )
        {
            for(int i=0;i<docs.length;i++){
                aDocs.add(docs[i].getName());
            }
            // Adds the document count on top of the image count written above, so photo_count ends
            // as images plus documents.
            String sql = "update oils set photo_count = photo_count + "+docs.length+" where _id = "+idForSaveFromMenu.toString();
            db.execSQL(sql);

        }
        else
        {
            // With neither images nor documents the counter is set to zero again and the document
            // table is hidden.
            if(!isImages)
            {//если не нашлось и изображений
                String sql = "update oils set photo_count = 0 where _id = "+idForSaveFromMenu.toString();
                db.execSQL(sql);
            }
            block_contentTable.setVisibility(View.GONE);
        }

        TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 0, 0);
        for(int i=0; i<aDocs.size(); i++){
            final String docName = aDocs.get(i).toString();
            // Removes only the first "<id>_" so the user sees the picked name; for id 7,
            // "7_manual.pdf" shows as "manual.pdf".
            final String docNameForUser = docName.replaceFirst(idForSaveFromMenu.toString()+"_","");
            TableRow tableRow = new TableRow(this);

            TextView textViewDocName = new TextView(this);

            textViewDocName.setTextAppearance(this,android.R.style.TextAppearance_Medium);
            textViewDocName.setPadding(20, 20, 20, 5);
            textViewDocName.setText(docNameForUser);
            textViewDocName.setOnClickListener(new View.OnClickListener() {
                                                     public void onClick(View v) {
                                                         // The path is built at click time from the current
                                                         // id_car, not from a value captured when the row was
                                                         // made.
                                                         String path = Environment.getExternalStorageDirectory().getPath()
                                                                 +"/AutoLog_docs/docs/"+id_car.toString()+"/oils/"; // папка документов
                                                         File file = new File(path+docName); // путь к файлу
                                                         try {
                                                             // Any failure while opening is only printed to the
                                                             // log; the user sees nothing.
                                                             Utils.openFileExt(file,oilsCardActivity);
                                                         } catch (Exception e) {
                                                             e.printStackTrace();
                                                         }

                                                     }
                                                 }
            );
            textViewDocName.setMaxLines(2);
            tableRow.addView(textViewDocName);

            //кнопка удаления файла

            ImageButton imageButtonDeleteFile= new ImageButton(this);
            imageButtonDeleteFile.setPadding(20, 20, 20, 5);
            imageButtonDeleteFile.setImageResource(android.R.drawable.ic_delete);
            imageButtonDeleteFile.setBackgroundColor(Color.TRANSPARENT);
            imageButtonDeleteFile.setOnClickListener(new View.OnClickListener() {
                                                         public void onClick(View v) {
                                                             // Confirmation shows the prefix-free name; "no"
                                                             // passes a null listener, which just closes the
                                                             // dialog.
                                                             new AlertDialog.Builder(OilsCardActivity.this)
                                                                     .setIcon(android.R.drawable.ic_dialog_alert)
                                                                     .setTitle(getResources().getString(R.string.rs_confirm_delete))
                                                                     .setMessage("\n"+docNameForUser)
                                                                     .setPositiveButton(getResources().getString(R.string.rs_yes), new DialogInterface.OnClickListener() {
                                                                         public void onClick(DialogInterface dialog, int which) {
                                                                             String path = Environment.getExternalStorageDirectory().getPath()
                                                                                     +"/AutoLog_docs/docs/"+id_car.toString()+"/oils/"; // папка документов
                                                                             File file = new File(path+docName); // путь к docName
                                                                             // The file is removed and the counter lowered, then
                                                                             // the card is opened again with the same id so the
                                                                             // table is rebuilt from the folder and photo_count
                                                                             // is recounted.
                                                                             file.delete();
                                                                             String sql = "update oils set photo_count = photo_count-1 where _id = "+idForSaveFromMenu.toString();
                                                                             db.execSQL(sql);
                                                                             Intent intent=new Intent(getBaseContext(), OilsCardActivity.class);
                                                                             intent.putExtra("id",idForSaveFromMenu);
                                                                             startActivity(intent);

                                                                         }
                                                                     }).setNegativeButton(getResources().getString(R.string.rs_no), null)
                                                                     .show();
                                                         }
                                                     }
            );

            // Each row holds the clickable name on the left and its delete button on the right.
            tableRow.addView(imageButtonDeleteFile);

            contentTable.addView(tableRow);

        }

        //---/ просмотр уже добавленных ---------------

        btnDoc = (Button) findViewById(R.id.btnDoc);
        btnDoc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                /* let the user choose the file */
                Intent standartIntent = new Intent(Intent.ACTION_GET_CONTENT);
                standartIntent.setType("*/*");
                standartIntent.addCategory(Intent.CATEGORY_OPENABLE);
                // Samsung 'My Files' picker
                Intent samsungPrimaryIntent = new Intent("com.sec.android.app.myfiles.PICK_DATA");
                samsungPrimaryIntent.putExtra("CONTENT_TYPE", "*/*");
                samsungPrimaryIntent.addCategory(Intent.CATEGORY_DEFAULT);
                Intent chooserIntent;
                // When it resolves, the chooser leads with that action and offers the generic
                // picker as an extra initial option; otherwise the chooser holds only the generic
                // picker.
                if (getPackageManager().resolveActivity(samsungPrimaryIntent, 0) != null) {
                    // If 'My Files' is installed
                    chooserIntent = Intent.createChooser(samsungPrimaryIntent, "Open file");
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {standartIntent});
                } else {
                    chooserIntent = Intent.createChooser(standartIntent, "Open file");
                }

                // If no activity can handle the chooser, a short toast is shown instead of
                // crashing.
                try {
                    startActivityForResult(chooserIntent, CHOOSE_FILE_REQUESTCODE);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getApplicationContext(), "No suitable File Manager was found.", Toast.LENGTH_SHORT).show();
                }


            }
        });
    }


    /**
     * Loads record search_id with its car and contractor names into the card and hides rows whose
     * values are zero or empty; ids of zero or less leave the views untouched. It then looks for
     * the latest earlier oil change of the same car and, when both mileages are positive, shows
     * the mileage difference and the number of calendar months since then. It sets id_car, which
     * onCreate and the result handlers use for the folder path.
     */
    public void getFieldsFromDatabase(Long search_id) {
        if(search_id>0) {
            Integer lastProbeg=0;

            // The case expression gives an empty car name when id_car is 1 or less; LEFT JOINs
            // keep the row even when the car or contractor row is absent.
            recordCursor = db.rawQuery("select id_car,case when id_car > 1 then scars.name else \"\" end as car"
                    + ", d_operation,operation,v_add,probeg,level_begin,level_end,scontractors.name as contractor,oil_name,oil_code,oils.notes from oils "
                    + " LEFT JOIN scars ON oils.id_car=scars._id "
                    + " LEFT JOIN scontractors ON oils.id_contractor=scontractors._id "
                    +" where oils._id=" + search_id, null);

            // Reads the first row directly; the record is expected to exist for a positive id.
            recordCursor.moveToFirst();

            // This id_car is what all later folder paths use.
            id_car = recordCursor.getInt(recordCursor.getColumnIndex("id_car"));
            carBox.setText(recordCursor.getString(recordCursor.getColumnIndex("car")));
            if(id_car>1)
            {
                // Only real cars (id above 1) rename the drawer item at index 1.
                navigationView.getMenu().getItem(1).setTitle(recordCursor.getString(recordCursor.getColumnIndex("car")));
            }

            // Later code converts this displayed text back with dateABCToNumber and parses it as
            // dd/MM/yy, so both steps depend on the form shown here.
            d_operationBox.setText(dateNumberToABC(recordCursor.getString(recordCursor.getColumnIndex("d_operation"))));
            operationBox.setText(recordCursor.getString(recordCursor.getColumnIndex("operation")));

            // Added volume is shown only when positive; zero hides its row.
            if(recordCursor.getFloat(recordCursor.getColumnIndex("v_add"))>0) {
                v_addBox.setText(String.valueOf(recordCursor.getFloat(recordCursor.getColumnIndex("v_add"))));
            }
            else
            {
                block_v_add.setVisibility(View.GONE);
            }

            if(recordCursor.getInt(recordCursor.getColumnIndex("probeg"))>0) {
                lastProbeg = recordCursor.getInt(recordCursor.getColumnIndex("probeg"));

                // "%,d" groups thousands with the default locale's separator; 123456 becomes
                // "123,456" in an English locale.
                probegBox.setText(String.format("%,d",lastProbeg));
            }
            else
            {
                block_probeg.setVisibility(View.GONE);
            }


            // For a control operation the end-level caption is renamed to the plain level caption.
            if(recordCursor.getString(recordCursor.getColumnIndex("operation")).equals(getResources().getString(R.string.rs_control)) ) {
                label_level_end.setText(getResources().getString(R.string.rs_level));
            }

            if(!recordCursor.getString(recordCursor.getColumnIndex("level_begin")).isEmpty()) {
                level_beginBox.setText(recordCursor.getString(recordCursor.getColumnIndex("level_begin")));
            }
            else
            {
                block_level_begin.setVisibility(View.GONE);
            }


            if(!recordCursor.getString(recordCursor.getColumnIndex("level_end")).isEmpty()) {
                level_endBox.setText(recordCursor.getString(recordCursor.getColumnIndex("level_end")));
            }
            else
            {
                block_level_end.setVisibility(View.GONE);
            }


            if(!recordCursor.getString(recordCursor.getColumnIndex("contractor")).isEmpty()) {
                contractorBox.setText(recordCursor.getString(recordCursor.getColumnIndex("contractor")));
            }
            else
            {
                block_contractor.setVisibility(View.GONE);
            }

            if(!recordCursor.getString(recordCursor.getColumnIndex("oil_name")).isEmpty()) {
                oil_nameBox.setText(recordCursor.getString(recordCursor.getColumnIndex("oil_name")));
            }
            else
            {
                block_oil_name.setVisibility(View.GONE);
            }

            if(!recordCursor.getString(recordCursor.getColumnIndex("oil_code")).isEmpty()) {
                oil_codeBox.setText(recordCursor.getString(recordCursor.getColumnIndex("oil_code")));
            }
            else
            {
                block_oil_code.setVisibility(View.GONE);
            }

            // Notes toggle both caption and value, because they do not sit in a shared block
            // container.
            if(!recordCursor.getString(recordCursor.getColumnIndex("notes")).isEmpty()) {
                notesBox.setText(recordCursor.getString(recordCursor.getColumnIndex("notes")));
                label_notes.setVisibility(View.VISIBLE);
                notesBox.setVisibility(View.VISIBLE);
            }
            else
            {
                label_notes.setVisibility(View.GONE);
                notesBox.setVisibility(View.GONE);
            }


            recordCursor.close();

            // Stays hidden unless a usable earlier oil change is found below.
            block_probeg_prev.setVisibility(View.GONE);
            //поиск предыдущей замены масла
            recordCursor = db.rawQuery("select d_operation,probeg from oils "
                    + " where operation=\""+ getResources().getString(R.string.rs_change)+"\" and d_operation < \"" + dateABCToNumber(d_operationBox.getText().toString())
                    + "\" and id_car= " + id_car.toString()+" ORDER BY d_operation DESC LIMIT 0,1"
                    , null);
            if(recordCursor.moveToFirst())
            {
                // Both mileages must be positive; otherwise no difference is shown.
                if(recordCursor.getInt(recordCursor.getColumnIndex("probeg"))>0 && lastProbeg>0) {
                    // For example a current 60000 and a previous 50000 give 10000.
                    Integer probegDiff = lastProbeg - recordCursor.getInt(recordCursor.getColumnIndex("probeg"));
                    Integer monthDiff = 0;

                    // The previous date is parsed from its stored yyyy/MM/dd form, the current one
                    // from the displayed dd/MM/yy text.
                    SimpleDateFormat dateFormat1 = new SimpleDateFormat("yyyy/MM/dd");
                    SimpleDateFormat dateFormat2 = new SimpleDateFormat("dd/MM/yy", new Locale("RU"));
                    try {
                        Date prevDate = dateFormat1.parse(recordCursor.getString(recordCursor.getColumnIndex("d_operation")));
                        Date lastDate = dateFormat2.parse(d_operationBox.getText().toString());
                        Calendar prevCal = Calendar.getInstance();
                        prevCal.setTime(lastDate);

                        // Months are counted as year*12+month and ignore days; a November change
                        // followed by a February record of the next year gives 3.
                        monthDiff = prevCal.get(Calendar.YEAR) * 12 + prevCal.get(Calendar.MONTH);
                        prevCal.setTime(prevDate);
                        monthDiff -= prevCal.get(Calendar.YEAR) * 12 + prevCal.get(Calendar.MONTH);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    String stMonthDiff="";
                    // The suffix only appears for a positive difference, giving text like "10,000
                    // (3 <month unit>)".
                    if(monthDiff>0)
                    {
                        stMonthDiff=" (" + monthDiff.toString().concat(" " + getResources().getString(R.string.rs_ei_month)) + ")";
                    }

                    probeg_prevBox.setText(String.format("%,d",probegDiff)+stMonthDiff);
                    block_probeg_prev.setVisibility(View.VISIBLE);
                }
            }

            recordCursor.close();

        }
    }

    /**
     * Closes the shared database before opening the list, so this instance can no longer run
     * queries afterwards.
     */
    public void goHome(){
        //возврат к списку
        db.close();
        Intent intent=new Intent(this,OilsActivity.class);
        startActivity(intent);
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_oil_card, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The menu's action_settings item returns to the list rather than opening settings.
            goHome();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }



    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back first closes an open drawer and only otherwise leaves for the list.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            goHome();
        }
    }


    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        Nav nav = new Nav();
        if (id == R.id.nav_exit) {
            // Exit finishes every activity in this task below and including this one; other drawer
            // ids are routed through Nav.
            finishAffinity();
            return true;
        } else {
            nav.navigationItemSelected(id,this);
        }
        return true;
    }

    /**
     * Handles the three attachment flows; each one that runs ends by opening the card again with
     * the same id so the lists and photo_count are rebuilt from the folder.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == REQUEST_CODE_PHOTO) {

            // The camera was told to write to newfilename, so only the counter is raised here;
            // onCreate of the reopened card recounts it from the files anyway.
            String sql = "update oils set photo_count = photo_count+1 where _id = "+idForSaveFromMenu.toString();
            db.execSQL(sql);
            Intent newIntent = new Intent(getBaseContext(), OilsCardActivity.class);
            newIntent.putExtra("id", idForSaveFromMenu);
            startActivity(newIntent);
        }

        if(requestCode == GALLERY_REQUEST && resultCode == RESULT_OK) {

            // Same per-car folder as the capture flow, created if it does not exist yet.
            String path = Environment.getExternalStorageDirectory().getPath()
                    +"/AutoLog_docs/docs/"+id_car.toString()+"/oils/";
            File folder = new File(path);
            if (!folder.exists()) {
                folder.mkdirs();
            }
            Calendar c = Calendar.getInstance();
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
            String formattedDate = df.format(c.getTime());
            // The copy always gets a timestamped name ending in ".jpg", whatever the picked
            // image's own name is.
            String filename = Long.toString(idForSaveFromMenu)+"_"+formattedDate+".jpg";

            newfilename = path+filename;
            File newFile = new File(newfilename);

            Uri selectedImage = intent.getData();
            // The content URI is turned into a file path before copying. The document branch below
            // instead reads the content resolver stream.
            String fileSrc = Utils.getRealPathFromURI(selectedImage,this);
            File srcFile = new File(fileSrc);

            try {
                // On an IOException the counter is not raised, but the card still reopens.
                Utils.myCopyFile(srcFile,newFile);

                String sql = "update oils set photo_count = photo_count+1 where _id = "+idForSaveFromMenu.toString();
                db.execSQL(sql);

            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            Intent newIntent = new Intent(getBaseContext(), OilsCardActivity.class);
            newIntent.putExtra("id", idForSaveFromMenu);
            startActivity(newIntent);
        }


        // A null result intent is skipped here because the URI is read from it.
        if(requestCode == CHOOSE_FILE_REQUESTCODE && resultCode == RESULT_OK && null != intent)
        {
            String path = Environment.getExternalStorageDirectory().getPath()
                    +"/AutoLog_docs/docs/"+id_car.toString()+"/oils/";
            File folder = new File(path);
            if (!folder.exists()) {
                folder.mkdirs();
            }


            Uri selectedFileUri = intent.getData();
            // The picked file keeps its own name after the "<id>_" prefix; for id 7, "manual.pdf"
            // becomes "7_manual.pdf", and a picked file with an image extension will later appear
            // in the image list rather than the document table.
            String filename = idForSaveFromMenu+"_"+Utils.getFileNameFromURI(selectedFileUri, this);

            newfilename = path+filename;
            File newFile = new File(newfilename);

            try {
                // Content is read through the content resolver stream, so no file path for the URI
                // is needed.
                Utils.myCopyFileFromUri(getContentResolver().openInputStream(selectedFileUri),newFile);

                String sql = "update oils set photo_count = photo_count+1 where _id = "+idForSaveFromMenu.toString();
                db.execSQL(sql);

            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            Intent newIntent = new Intent(getBaseContext(), OilsCardActivity.class);
            newIntent.putExtra("id", idForSaveFromMenu);
            startActivity(newIntent);

        }

    }

    /**
     * Array adapter over the record's image files; each row shows a thumbnail loaded by Picasso,
     * opens the image in a viewer when tapped, and has a delete button that asks first, lowers
     * photo_count, deletes the file and reopens the card.
     */
    class ImageAdapter extends ArrayAdapter<File> {

        LayoutInflater mInflater;
        Picasso mPicasso;

        public ImageAdapter(Context context, File[] images) {
            super(context, R.layout.gallery_item, images);

            mInflater = LayoutInflater.from(context);
            // Picasso.get() returns the library's shared instance, so all rows use one image
            // cache.
            mPicasso = Picasso.get();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused and only newly needed ones are inflated.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.gallery_item, parent, false);
            }
            ImageView imageView = (ImageView)convertView.findViewById(R.id.imageView);

            // The listener is set again on every call so that a recycled view acts on the position
            // it now shows.
            imageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v)
                {
                    File imageFile = getItem(position); // путь к файлу
                    Uri imageUri = Uri.fromFile(imageFile);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setType("image/*");
                    intent.setDataAndType(imageUri, "image/*");
                    startActivity(intent);

                }
            });

            // Loads the file scaled to fit inside an image_size by image_size square, keeping its
            // aspect ratio.
            mPicasso
                    .load(getItem(position))
                    .resizeDimen(R.dimen.image_size, R.dimen.image_size)
                    .centerInside()
                    .into(imageView);
            //кнопочка удаления

            ImageButton imageButtonDeleteImg= (ImageButton) convertView.findViewById(R.id.imageDelete);

            imageButtonDeleteImg.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    new AlertDialog.Builder(OilsCardActivity.this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(getResources().getString(R.string.rs_confirm_delete_photo)+"\n"+getItem(position).getName())
                            .setPositiveButton(getResources().getString(R.string.rs_yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The counter is lowered before the file is removed; the
                                    // reopened card recounts from the folder either way.
                                    String sql = "update oils set photo_count = photo_count-1 where _id = "+idForSaveFromMenu.toString();
                                    db.execSQL(sql);
                                    getItem(position).delete();
                                    Intent intent=new Intent(getBaseContext(), OilsCardActivity.class);
                                    intent.putExtra("id",idForSaveFromMenu);
                                    startActivity(intent);

                                }
                            }).setNegativeButton(getResources().getString(R.string.rs_no), null)
                            .show();
                }
            });


            // The same row view, possibly recycled, is returned with fresh image and listeners.
            return convertView;
        }
    }

}
