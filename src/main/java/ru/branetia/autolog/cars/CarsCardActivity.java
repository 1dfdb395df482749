/*
 * Shows one car's record, read from the scars table by the id passed in the launching intent,
 * together with the images and other documents stored in an external-storage folder named after
 * that id. onCreate sets up the drawer and stores the id in idForSaveFromMenu. It then lists the
 * folder twice with two filters: images go into the ImageAdapter list and all other files become
 * rows of contentTable. Finally it fills the text fields through getFieldsFromDatabase. The photo,
 * gallery and document buttons start other activities, and onActivityResult relaunches this card
 * with the same id so both lists are rebuilt; gallery and document results are first copied into
 * the folder under an "<id>_" name. Deleting a file relaunches the card the same way, and goHome
 * returns to MainActivity or CarsActivity depending on EXTRA_RET_TO.
 */
package ru.branetia.autolog.cars;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import ru.branetia.autolog.BaseActivity;
import ru.branetia.autolog.DatabaseHelper;
import ru.branetia.autolog.MainActivity;
import ru.branetia.autolog.Nav;
import ru.branetia.autolog.R;
import ru.branetia.autolog.Utils;

public class CarsCardActivity extends BaseActivity  implements  NavigationView.OnNavigationItemSelectedListener {
    /**
     * Extra key read by goHome: the value "MainActivity" sends the user back to MainActivity, and
     * any other value or no value sends them to CarsActivity.
     */
    public static final String EXTRA_RET_TO = "ru.branetia.autolog.ret_to";
    String ret_to = "";
    DatabaseHelper sqlHelper;
    /**
     * Kept so that anonymous listeners can pass this activity as the context to Utils.openFileExt.
     */
    CarsCardActivity carsCardActivity;
    SQLiteDatabase db;
    Cursor recordCursor;
    TextView nameBox, gosnumberBox, vinBox, d_vipuskBox, v_tankBox, d_carBox, probeg_buyBox, cost_car_beginBox, n_certificateBox, d_certificateBox, label_notes, notesBox;
    TextView vin_lenBox;
    Button btnSend, btnPhoto, btnGallery, btnDoc, btnUpdate, btnCheckTickets;
    LinearLayout block_card, block_contentTable;
    RelativeLayout block_vin_len;
    NavigationView navigationView;

    ListView mLvImages;
    TableLayout contentTable;
    /**
     * Absolute path of the most recent target file built by the photo button or by
     * onActivityResult.
     */
    String newfilename;
    /**
     * Request codes that onActivityResult compares against to tell the photo, gallery and document
     * results apart.
     */
    final int REQUEST_CODE_PHOTO = 1;
    static final int GALLERY_REQUEST = 2;
    static final int CHOOSE_FILE_REQUESTCODE = 3;
    /**
     * Raw list of document file names (Strings), filled in onCreate from the folder listing; each
     * entry becomes one row of contentTable.
     */
    ArrayList aDocs = new ArrayList();
    /**
     * Id of the car on show, 0 when none was passed. It names the storage folder and the file-name
     * prefix, and it is the id put back into every relaunch of this card.
     */
    Long idForSaveFromMenu = new Long(0);

    /**
     * The intent built here carries only ret_to and no "id" extra, so the card opens with id 0 and
     * getFieldsFromDatabase fills nothing.
     */
    public static Intent newIntent(Context packageContext, String ret_to) {
        Intent i = new Intent(packageContext, CarsCardActivity.class);
        i.putExtra(EXTRA_RET_TO, ret_to);
        return i;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cars_card);
        setTitle(getResources().getString(R.string.rs_automobile));
        carsCardActivity = this;

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        navigationView = findViewById(R.id.nav_view);
        // The drawer's second menu item (index 1) gets a right-side image view;
        // getFieldsFromDatabase later retitles this same item with the car's name when the id is
        // above 1.
        MenuItem itemSelectCar = navigationView.getMenu().getItem(1);
        itemSelectCar.setActionView(R.layout.menu_right_image);
        navigationView.setNavigationItemSelectedListener(this);

        // получаем id автомобиля из Intent (если его нет - 0)
        Bundle extras = getIntent().getExtras();
        // Bundle.getLong returns 0 for an absent key, so a missing "id" and a missing extras
        // bundle both give id 0.
        Long idGet = extras != null ? extras.getLong("id") : 0;
        idForSaveFromMenu = idGet;

        // подключаемся к БД
        sqlHelper = new DatabaseHelper(getApplicationContext());
        // The database stays open while the activity runs and is closed in goHome.
        db = sqlHelper.getWritableDatabase();
        block_card = findViewById(R.id.card);
        nameBox = findViewById(R.id.name);
        gosnumberBox = findViewById(R.id.gosnumber);
        vinBox = findViewById(R.id.vin);
        block_vin_len = findViewById(R.id.block_vin_len);
        vin_lenBox = findViewById(R.id.vin_len);
        d_vipuskBox = findViewById(R.id.d_vipusk);
        v_tankBox = findViewById(R.id.v_tank);
        d_carBox = findViewById(R.id.d_car);
        probeg_buyBox = findViewById(R.id.probeg_buy);
        cost_car_beginBox = findViewById(R.id.cost_car_begin);
        n_certificateBox = findViewById(R.id.n_certificate);
        d_certificateBox = findViewById(R.id.d_certificate);
        label_notes = findViewById(R.id.label_notes);
        notesBox = findViewById(R.id.notes);

        btnSend = findViewById(R.id.btnSend);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                sendCarInfo();
            }
        });

        btnPhoto = findViewById(R.id.btnPhoto);
        btnPhoto.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Target folder is <external storage>/AutoLog_docs/docs/<id>/, for example
                // .../AutoLog_docs/docs/5/ for car 5; mkdirs also creates any missing parent
                // folders.
                String extDir = Environment.getExternalStorageDirectory().getPath();
                String targetPath = extDir + "/AutoLog_docs/docs/";
                String targetPathCars = targetPath + Long.toString(idForSaveFromMenu) + "/";
                File dir = new File(targetPathCars);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                Calendar now = Calendar.getInstance();
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
                String timestamp = formatter.format(now.getTime());
                // File names take the form "<id>_<timestamp>.jpg". The "<id>_" prefix is what both
                // listing filters in onCreate match on, so a photo taken here shows up after the
                // relaunch.
                String newfile = Long.toString(idForSaveFromMenu) + "_" + timestamp + ".jpg";
                newfilename = targetPathCars + newfile;
                File createfile = new File(newfilename);
                Uri uri = Uri.fromFile(createfile);
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                startActivityForResult(takePictureIntent, REQUEST_CODE_PHOTO);
            }
        });

        mLvImages = findViewById(R.id.lvImages);
        // фильтр
        FilenameFilter filter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                if (name.startsWith(idForSaveFromMenu.toString() + "_")) {
                    // список расширений
                    final String[] okFileExts = new String[]{".jpg", ".jpeg", ".png", ".gif"};
                    String lowercaseName = name.toLowerCase();
                    int dotIndex = lowercaseName.lastIndexOf(".");
                    // A name with no dot gets an empty extension, which matches none of the image
                    // types.
                    lowercaseName = dotIndex >= 0 ? lowercaseName.substring(dotIndex) : "";
                    for (String ext : okFileExts) {
                        if (lowercaseName.equals(ext)) {
                            return true;
                        }
                    }
                }
                return false;
            }
        };
        File files_path = Environment.getExternalStorageDirectory();
        String carDocsDir = "AutoLog_docs/docs/" + idForSaveFromMenu.toString() + "/";
        // listFiles returns null when the folder does not exist or is not a directory; the check
        // below handles that case the same as an empty folder.
        File[] listItems = new File(files_path, carDocsDir).listFiles(filter);
        if ( listItems != null && listItems.length > 0 ) {
            // создаем адаптер ImageAdapter
            ImageAdapter adapter = new ImageAdapter(this, listItems);
            // присваиваем адаптер списку
            mLvImages.setAdapter(adapter);
            // The list height is set from the item count rather than from its content: count times
            // the image_size dimension in pixels, plus 200 when there is more than one item. For
            // example, 3 items at 300 px give 900 + 200 = 1100.
            int totalHeight;
            int listItemsLength;
            listItemsLength = listItems.length;
            totalHeight = (int) (listItemsLength * getResources().getDimension(R.dimen.image_size));
            if (listItemsLength > 1) {
                totalHeight = totalHeight + 200;
            }
            ViewGroup.LayoutParams parLvParams = mLvImages.getLayoutParams();
            // The height is written into the list's existing LayoutParams object.
            parLvParams.height = totalHeight;
        }
        else {
            ViewGroup.LayoutParams parLvParams = mLvImages.getLayoutParams();
            // With no images the list collapses to zero height.
            parLvParams.height = 0;
        }

        block_contentTable = findViewById(R.id.block_contentTable);
        contentTable = findViewById(R.id.contentTable);
        // фильтр для документов
        FilenameFilter filter_docs = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                if (name.startsWith(idForSaveFromMenu.toString() + "_")) {
                    // список расширений
                    final String[] okFileExts = new String[]{".jpg", ".jpeg", ".png", ".gif"};
                    String lowercaseName = name.toLowerCase();
                    int dotIndex = lowercaseName.lastIndexOf(".");
                    lowercaseName = dotIndex >= 0 ? lowercaseName.substring(dotIndex) : "";
                    if (!Arrays.asList(okFileExts).contains(lowercaseName)) { // документ - не картинка
                        return true;
                    }
                }
                return false;
            }
        };
        File files_path_docs = Environment.getExternalStorageDirectory();
        String carDocsDirForDocs = "AutoLog_docs/docs/" + idForSaveFromMenu.toString() + "/";
        File[] listItems_docs = new File(files_path_docs, carDocsDirForDocs).listFiles(filter_docs);

        if ( listItems_docs != null && listItems_docs.length > 0 ) {
            for (int i = 0; i < listItems_docs.length; i++) {
                aDocs.add(listItems_docs[i].getName());
            }
        } //if
        else {
            // With no documents the whole table block is hidden.
            block_contentTable.setVisibility(View.GONE);
        }

        TableLayout.LayoutParams rowLp = new TableLayout.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        rowLp.setMargins(0, 0, 0, 0);

        // теперь - создание строк таблицы документов
        for (int i = 0; i < aDocs.size(); i++) {
            final String docName = aDocs.get(i).toString();
            // The display name drops the first "<id>_": for car 5, "5_insurance.pdf" becomes
            // "insurance.pdf". replaceFirst treats its pattern as a regex, but digits and
            // underscore have no special meaning there, so the match is literal.
            final String docNameForUser = docName.replaceFirst(idForSaveFromMenu.toString() + "_", "");
            TableRow rowDocItem = new TableRow(this);

            TextView txtDocName = new TextView(this);
            txtDocName.setTextAppearance(this, android.R.style.TextAppearance_Medium);
            txtDocName.setPadding(20, 20, 20, 5);
            txtDocName.setText(docNameForUser);
            txtDocName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String extDir = Environment.getExternalStorageDirectory().getPath();
                    String targetPath = extDir + "/AutoLog_docs/docs/";
                    String targetPathCars = targetPath + Long.toString(idForSaveFromMenu) + "/";
                        // The full path is rebuilt from the car id and the stored file name, which
                        // still carries the prefix.
                        File docFile = new File(targetPathCars + docName);

                    try {
                        // Any exception from opening the file is printed and ignored, and the card
                        // stays as it is.
                        Utils.openFileExt(docFile,carsCardActivity);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            txtDocName.setMaxLines(2);
            rowDocItem.addView(txtDocName);

            ImageButton imgbtnDel = new ImageButton(this);
            imgbtnDel.setPadding(20, 20, 20, 5);
            imgbtnDel.setImageResource(android.R.drawable.ic_delete);
            imgbtnDel.setBackgroundColor(Color.TRANSPARENT);
            imgbtnDel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View vBtnDel) {
                    final AlertDialog.Builder dlgAlert2 = new AlertDialog.Builder(CarsCardActivity.this);

                    dlgAlert2.setIcon(android.R.drawable.ic_dialog_alert);

                    dlgAlert2.setTitle(getResources().getString(R.string.rs_confirm_delete));
                    // The confirmation message shows the name without the id prefix.
                    dlgAlert2.setMessage("\n" + docNameForUser);

                    dlgAlert2.setPositiveButton(
                            getResources().getString(R.string.rs_yes),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // удалить документ и заново открыть карточку авто
                                    String extDir = Environment.getExternalStorageDirectory().getPath();
                                    String targetPath = extDir + "/AutoLog_docs/docs/";
                                    String targetPathCars = targetPath + Long.toString(idForSaveFromMenu) + "/";

                                    // The file is deleted and a new card is started with the same
                                    // id, so both folder listings are read again. The result of
                                    // delete is not checked, and this instance is not finished
                                    // here.
                                    File file = new File(targetPathCars + docName);
                                    file.delete();
                                    Intent startActivityIntent = new Intent(getBaseContext(), CarsCardActivity.class);
                                    startActivityIntent.putExtra("id", idForSaveFromMenu);
                                    startActivity(startActivityIntent);
                                }
                            }
                    );
                    // A null listener means "No" only dismisses the dialog.
                    dlgAlert2.setNegativeButton(
                            getResources().getString(R.string.rs_no),
                            null
                    );
                    dlgAlert2.create().show();
                }
            });
            rowDocItem.addView(imgbtnDel);
            contentTable.addView(rowDocItem);

        }

        btnGallery = findViewById(R.id.btnGallery);
        btnGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picked image comes back to onActivityResult under GALLERY_REQUEST and is
                // copied into the car's folder there.
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                photoPickerIntent.setType("image/*");
                startActivityForResult(photoPickerIntent, GALLERY_REQUEST);
            }
        });

        btnDoc = findViewById(R.id.btnDoc);
        btnDoc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Choose file to load into contentTable
                Intent chooseFile;
                Intent intent;

                // This chooser base intent asks for any openable content of any type.
                chooseFile = new Intent(Intent.ACTION_GET_CONTENT);
                chooseFile.setType("*/*");
                chooseFile.addCategory(Intent.CATEGORY_OPENABLE);

                Intent rootChooser = new Intent("com.sec.android.app.myfiles.PICK_DATA");
                rootChooser.putExtra("CONTENT_TYPE", "*/*");
                rootChooser.addCategory(Intent.CATEGORY_DEFAULT);

                // If some app handles the other file-manager pick action, the chooser is built
                // around that action and the GET_CONTENT intent is added as an extra initial
                // choice, so both are offered. Otherwise only GET_CONTENT is offered.
                if (getPackageManager().resolveActivity(rootChooser, 0) != null) {
                    intent = Intent.createChooser(rootChooser, "Open file");
                    intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{chooseFile});
                } else {
                    intent = Intent.createChooser(chooseFile, "Open file");
                }

                try {
                    startActivityForResult(intent, CHOOSE_FILE_REQUESTCODE);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getApplicationContext(), "No suitable File Manager was found.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        btnUpdate = findViewById(R.id.btnUpdate);
        // Final copy of the id, captured by the edit button's listener; it holds the same value as
        // idForSaveFromMenu.
        final long finalCarId = idGet;
        btnUpdate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //Перейти к активности - редактирование авто
                Intent startActivityIntent = new Intent(getBaseContext(), CarsEditActivity.class);
                startActivityIntent.putExtra("id", finalCarId);
                startActivity(startActivityIntent);
            }
        });

        // The fields are filled after navigationView has been found, because getFieldsFromDatabase
        // may retitle one of its menu items.
        getFieldsFromDatabase(idGet);

        btnCheckTickets = findViewById(R.id.btnCheckTickets);
        btnCheckTickets.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the gos number and certificate number as currently displayed, plus the
                // caller tag "CarCard".
                checkTickets(gosnumberBox.getText().toString(),n_certificateBox.getText().toString(),"CarCard");
            }
        });

    } // public void onCreate(Bundle savedInstanceState) {

    /**
     * Does nothing for id 0 or below, which leaves the layout's default texts in place.
     */
    public void getFieldsFromDatabase(Long id) {
        if (id > 0) {
            // Вернуть запись автомобиля: все поля таблицы scars из записи id
            // (!) Возможно, найденная запись не одна - выбираем только первую
            recordCursor = db.rawQuery("select * from scars WHERE _id=" + id, null);
            // moveToFirst puts the cursor on the first matching row, and every getter below reads
            // that row.
            recordCursor.moveToFirst();

            nameBox.setText(recordCursor.getString(recordCursor.getColumnIndex("name")));
            // Only ids above 1 retitle the drawer item; for id 1 the item keeps its menu-file
            // title.
            if (id > 1) {
                MenuItem itemSelectCar = navigationView.getMenu().getItem(1);
                itemSelectCar.setTitle(recordCursor.getString(recordCursor.getColumnIndex("name")));
            }
            gosnumberBox.setText(recordCursor.getString(recordCursor.getColumnIndex("gosnumber")));
            vinBox.setText(recordCursor.getString(recordCursor.getColumnIndex("vin")));
            // Shows the trimmed VIN length in brackets, for example "( 17 <rs_vin_len text> )". A
            // blank VIN hides the whole length block.
            if (!vinBox.getText().toString().trim().isEmpty()) {
                vin_lenBox.setText("( " + String.valueOf(vinBox.getText().toString().trim().length()) + " "+ getResources().getString(R.string.rs_vin_len) + " )");
            }
            else {
                block_vin_len.setVisibility(View.GONE);
            }
            d_vipuskBox.setText(recordCursor.getString(recordCursor.getColumnIndex("d_vipusk")));
            v_tankBox.setText(String.valueOf(recordCursor.getInt(recordCursor.getColumnIndex("v_tank"))));
            // "%,d" groups thousands using the default locale's separator, so 123456 shows as
            // "123,456" in an English locale.
            probeg_buyBox.setText(String.format("%,d",recordCursor.getInt(recordCursor.getColumnIndex("probeg_buy"))));
            d_carBox.setText(dateNumberToABC(recordCursor.getString(recordCursor.getColumnIndex("d_car"))));
            // The cost is read as text and converted by getIntFromString before the same grouped
            // formatting is applied.
            Integer cost_car_beginInt = getIntFromString(recordCursor.getString(recordCursor.getColumnIndex("cost_car_begin")));
            cost_car_beginBox.setText(String.format("%,d",cost_car_beginInt));
            n_certificateBox.setText(recordCursor.getString(recordCursor.getColumnIndex("n_certificate")));
            d_certificateBox.setText(dateNumberToABC(recordCursor.getString(recordCursor.getColumnIndex("d_certificate"))));
            // Non-empty notes are shown; empty notes hide both the label and the text view.
            if ((!(recordCursor.getString(recordCursor.getColumnIndex("notes")).isEmpty()))) {
                notesBox.setText(recordCursor.getString(recordCursor.getColumnIndex("notes")));
            } else {
                label_notes.setVisibility(View.GONE);
                notesBox.setVisibility(View.GONE);
            }
            // The cursor is closed only after every column has been read.
            recordCursor.close();
        } // id>0
    } // getFieldsFromDatabase

    /**
     * Closes the database before leaving, then starts the target activity without finishing this
     * one.
     */
    public void goHome() {
        db.close();
        //Перейти к выбору авто
        ret_to = getIntent().getStringExtra(EXTRA_RET_TO);
        // The null check comes first, so a missing extra falls through to CarsActivity.
        if ((ret_to != null) && (ret_to.equals("MainActivity"))) {
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(intent);
        } else {
            Intent startActivityIntent = new Intent(this, CarsActivity.class);
            startActivity(startActivityIntent);
        }
    } // goHome

    /**
     * Builds a three-line text from the values currently displayed: the name, the gos number and
     * the VIN. It passes the text as "sms_body" to a VIEW intent of type vnd.android-dir/mms-sms,
     * started as a new task.
     */
    void sendCarInfo() { // SEND name, gosnumber, vin (в SMS-приложение)
        String nameBoxText, gosnumberBoxText, vinBoxText, sms_body;
        nameBoxText = nameBox.getText().toString();
        gosnumberBoxText = gosnumberBox.getText().toString();
        vinBoxText = vinBox.getText().toString();
        Intent sendsms = new Intent(Intent.ACTION_VIEW).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sms_body = nameBoxText + "\n" + gosnumberBoxText + "\n" + vinBoxText;
        sendsms.putExtra("sms_body", sms_body);
        // This repeats the action already given to the constructor.
        sendsms.setAction(Intent.ACTION_VIEW);
        sendsms.setType("vnd.android-dir/mms-sms");
        try {
            startActivity(sendsms);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getBaseContext(), getResources().getString(R.string.rs_sms_app_notfound), Toast.LENGTH_LONG).show();
            ex.printStackTrace();
        }

    } // sendCarInfo

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // show menu from file
        getMenuInflater().inflate(R.menu.menu_cars_card, menu);
        // add menu
        int groupId = 1;
        // These three items are added in code after the inflated menu. Their ids 1, 2 and 3 are
        // the literal numbers that onOptionsItemSelected checks.
        menu.add(groupId, 1, 1, getResources().getString(R.string.rs_select_this_car));
        menu.add(groupId, 2, 2, getResources().getString(R.string.rs_update_delete));
        menu.add(groupId, 3, 3, getResources().getString(R.string.rs_send_vin_gosnumber));
        return true;
    } // onCreateOptionsMenu

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item leads back through goHome.
        if (id == R.id.action_settings) {
            goHome();
            return true;
        }

        // "Select this car" hands the car id, cast to int, to clearCarPrefs along with the
        // preferences editor. commit writes the change synchronously, so it is stored before
        // MainActivity starts.
        if (id == 1) {
            SharedPreferences.Editor editor = getSharedPreferences(
                    getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit();
            clearCarPrefs(editor, (int) this.idForSaveFromMenu.longValue());
            editor.commit();

            Intent startActivityIntent = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(startActivityIntent);
            return true;
        }

        // This branch opens the editor but does not return, so control passes on to the checks
        // below and then to the superclass.
        if (id == 2) {
            Intent startActivityIntent = new Intent(getBaseContext(), CarsEditActivity.class);
            startActivityIntent.putExtra("id", this.idForSaveFromMenu);
            startActivity(startActivityIntent);
        }
        if (id == 3) {
           sendCarInfo();
            return true;
        }
        return super.onOptionsItemSelected(item);
    } // onOptionsItemSelected

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back first closes an open drawer; only a second back press leaves through goHome.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            goHome();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        Nav nav = new Nav();
        // Exit finishes this activity and every activity below it in the same task. It is handled
        // before any delegation to Nav.
        if (id == R.id.nav_exit) {
            finishAffinity();
            return true;
        }

        nav.navigationItemSelected(id, this);

        return true;
    } // public boolean onNavigationItemSelected(MenuItem item)

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The camera result relaunches the card whatever the result code, so an image the camera
        // wrote to the EXTRA_OUTPUT path shows up in the new listing.
        if (requestCode == REQUEST_CODE_PHOTO) {
            Intent startActivityIntent = new Intent(getBaseContext(), CarsCardActivity.class);
            startActivityIntent.putExtra("id", idForSaveFromMenu);
            startActivity(startActivityIntent);
        }
        // The picked gallery image is copied into the car's folder under a new
        // "<id>_<timestamp>.jpg" name, always with .jpg whatever the source format. The source
        // path comes from Utils.getRealPathFromURI.
        if (requestCode == GALLERY_REQUEST && (resultCode == RESULT_OK)) {
            String extDir = Environment.getExternalStorageDirectory().getPath();
            String targetPath = extDir + "/AutoLog_docs/docs/";
            String targetPathCars = targetPath + Long.toString(idForSaveFromMenu) + "/";
            File dir = new File(targetPathCars);
            if(!dir.exists())
                dir.mkdirs();

            Calendar now = Calendar.getInstance();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
            String timestamp = formatter.format(now.getTime());
            String newfile = Long.toString(idForSaveFromMenu) + "_" + timestamp + ".jpg";
            newfilename = targetPathCars + newfile;
            File newfilePath = new File(newfilename);

            //  save picture from gallery to app storage /docs/idcar
            Uri selectedImage = data.getData();
            File myFilePath= new File(Utils.getRealPathFromURI(selectedImage, this));

            try {
                // A copy failure is only printed; the card is relaunched anyway and simply won't
                // list the missing file.
                Utils.myCopyFile(myFilePath, newfilePath);
            } catch (IOException e) {
                e.printStackTrace();
            }

            Intent startActivityIntent = new Intent(getBaseContext(), CarsCardActivity.class);
            startActivityIntent.putExtra("id", idForSaveFromMenu);
            startActivity(startActivityIntent);
        }

        // Unlike the gallery branch, this branch also requires a non-null result intent.
        if (requestCode == CHOOSE_FILE_REQUESTCODE && (resultCode == RESULT_OK) && data != null) {
            String extDir = Environment.getExternalStorageDirectory().getPath();
            String targetPath = extDir + "/AutoLog_docs/docs/";
            String targetPathCars = targetPath + Long.toString(idForSaveFromMenu) + "/";
            File dir = new File(targetPathCars);
            if(!dir.exists())
                dir.mkdirs();
            Uri uri = data.getData();
            // The picked file's name is used, with this car's id prefix added, so that the document
            // filter will list it. A file picked again with the same name is written over the
            // existing copy.
            String fileName = Long.toString(idForSaveFromMenu) + "_" +  Utils.getFileNameFromURI(uri, this);
            newfilename = targetPathCars + fileName;
            File newfilePath = new File(newfilename);

            try {
                // openInputStream can throw FileNotFoundException, which is an IOException and is
                // caught below along with copy errors.
                Utils.myCopyFileFromUri(getContentResolver().openInputStream(uri),newfilePath);
            } catch (IOException e) {
                e.printStackTrace();
            }

            Intent startActivityIntent = new Intent(getBaseContext(), CarsCardActivity.class);
            startActivityIntent.putExtra("id", idForSaveFromMenu);
            startActivity(startActivityIntent);
        }
    } // onActivityResult

    /**
     * Adapter for the image list, with one gallery_item row per image file. As an inner class it
     * can start activities and read idForSaveFromMenu.
     */
    class ImageAdapter extends ArrayAdapter<File> {

        LayoutInflater mInflater;
        Picasso mPicasso;

        public ImageAdapter(Context context, File[] objects) {
            super(context, R.layout.gallery_item, objects);
            mInflater = LayoutInflater.from(context);
            // Picasso.get returns the library's shared instance.
            mPicasso = Picasso.get();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View view;
            // A recycled row view is reused when one is passed in; otherwise a new row is
            // inflated.
            if (convertView == null) {
                view = mInflater.inflate(R.layout.gallery_item, parent, false);
            } else {
                view = convertView;
            }
            final ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
            // A fresh listener is set on every bind, so a recycled view always opens the file at
            // its current position.
            imageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View imageView) {
                    Uri uri = Uri.fromFile(getItem(position));
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setType("image/*");
                    intent.setDataAndType(uri, "image/*");
                    startActivity(intent);
                }
            });
            // использует библиотеку Picasso
            mPicasso.load(getItem(position)).resizeDimen(R.dimen.image_size, R.dimen.image_size).centerInside().into(imageView);
            ImageButton imageDel = (ImageButton)view.findViewById(R.id.imageDelete);
            imageDel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View vBtnDel) {
                    final AlertDialog.Builder dlgAlert2 = new AlertDialog.Builder(CarsCardActivity.this);

                    dlgAlert2.setIcon(android.R.drawable.ic_dialog_alert);

                    // The title shows the full file name, including the id prefix.
                    dlgAlert2.setTitle(getResources().getString(R.string.rs_confirm_delete_photo) + "\n" + getItem(position).getName());

                    dlgAlert2.setPositiveButton(
                            getResources().getString(R.string.rs_yes),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Deletes the image file and relaunches the card with the same
                                    // id, so the list is rebuilt without it.
                                    getItem(position).delete();
                                    Intent startActivityIntent = new Intent(getBaseContext(), CarsCardActivity.class);
                                    startActivityIntent.putExtra("id", idForSaveFromMenu);
                                    startActivity(startActivityIntent);
                                }
                            }
                    );
                    dlgAlert2.setNegativeButton(
                            getResources().getString(R.string.rs_no),
                            null
                    );
                    dlgAlert2.create().show();
                }
            });

            return view;
        }
    } // ImageAdapter

}
