/*
 * Shows one fuel fill as a page of FuelsCardActivity. onCreate maps the page position to a record
 * id through the activity's static aRecords. onCreateView fills the field blocks from a joined
 * query in getFieldsFromDatabase, then scans the car's folder on external storage for names
 * starting with "<id>_". It splits those files into an image list and a document table and writes
 * their total into fuels.photo_count. The camera, gallery and file buttons add files with that
 * prefix and raise photo_count in onActivityResult, while the delete buttons remove a file and
 * lower it. After each change a new FuelsCardActivity is started at this record, which recounts
 * from disk.
 */
package ru.branetia.autolog.fuels;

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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import ru.branetia.autolog.BaseActivity;
import ru.branetia.autolog.DatabaseHelper;
import ru.branetia.autolog.R;
import ru.branetia.autolog.Utils;

/**
 * Card page for one fuel fill, shown as one page of FuelsCardActivity. It shows the fill's fields
 * and lists the photos and documents stored for it under AutoLog_docs/docs/<id_car>/fuels/.
 */
public class FuelsCardPageFragment extends Fragment {
    int pageNumber;
    static final String ARGUMENT_PAGE_NUMBER = "arg_page_number";

    /**
     * Id of the fuels row this page shows. Every attachment name and every photo_count update is
     * keyed by it.
     */
    int idRecord;

    LinearLayout block_card;
    RelativeLayout block_d_fuel;
    RelativeLayout block_car;
    RelativeLayout block_azs;
    RelativeLayout block_t_fuel;
    RelativeLayout block_v_fuel;
    RelativeLayout block_level_fuel;
    RelativeLayout block_price;
    RelativeLayout block_cost;
    RelativeLayout block_account;
    RelativeLayout block_bonus;
    RelativeLayout block_probeg;
    RelativeLayout block_consum_fact;
    RelativeLayout block_consum_comp;
    RelativeLayout block_speed;

    TextView d_fuelBox;
    TextView carBox;
    TextView azsBox;
    TextView t_fuelBox;
    TextView v_fuelBox;
    TextView level_fuelBox;
    TextView priceBox;
    TextView costBox;
    TextView accountBox;
    TextView bonusBox;
    TextView probegBox;
    TextView consum_factBox;
    TextView consum_compBox;
    TextView speedBox;
    TextView label_notes;
    TextView notesBox;

    Button btnUpdate;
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
     * Request codes that tell the camera, gallery and file picks apart in onActivityResult.
     */
    final int REQUEST_CODE_PHOTO = 1;
    static final int GALLERY_REQUEST = 2;
    static final int CHOOSE_FILE_REQUESTCODE = 3;
    /**
     * Full path of the file made by the latest camera, gallery or document action.
     */
    String newfilename;

    /**
     * File names (not paths) of the record's non-image attachments.
     */
    ArrayList aDocs = new ArrayList();
    /**
     * Stays 1 unless the record has id_car above 1; the storage folder is built from it.
     */
    Integer id_car = 1;

    /**
     * Host activity, set in onCreate. It is used to retitle the drawer and as the context for
     * resolving gallery Uris.
     */
    FuelsCardActivity fuelsCardActivity;

    /**
     * Pages are made through this factory so the position lives in the arguments bundle, which
     * survives when the pager recreates the fragment.
     */
    static FuelsCardPageFragment newInstance(int page) {
        FuelsCardPageFragment pageFragment = new FuelsCardPageFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(ARGUMENT_PAGE_NUMBER, page);
        pageFragment.setArguments(arguments);
        return pageFragment;
    }

    /**
     * Empty public constructor, needed for the framework to recreate the fragment. All page state
     * comes from the arguments.
     */
    public FuelsCardPageFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageNumber = getArguments().getInt(ARGUMENT_PAGE_NUMBER);
        // The page number is an index into FuelsCardActivity.aRecords.
        idRecord = (Integer) FuelsCardActivity.aRecords.get(pageNumber);
        // The cast only succeeds when the host is FuelsCardActivity. By onCreate the fragment is
        // attached, so getContext returns that host.
        fuelsCardActivity = (FuelsCardActivity) getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fuels_card, null);

        // открываем подключение
        sqlHelper = new DatabaseHelper(getActivity());
        // Writable because onCreateView and the click handlers update photo_count through this
        // handle.
        db = sqlHelper.getWritableDatabase();

        block_card = (LinearLayout) view.findViewById(R.id.card);
        block_d_fuel = (RelativeLayout) view.findViewById(R.id.block_d_fuel);
        d_fuelBox = (TextView) view.findViewById(R.id.d_fuel);
        block_car = (RelativeLayout) view.findViewById(R.id.block_car);
        carBox = (TextView) view.findViewById(R.id.car);
        block_azs = (RelativeLayout) view.findViewById(R.id.block_azs);
        azsBox = (TextView) view.findViewById(R.id.azs);
        block_t_fuel = (RelativeLayout) view.findViewById(R.id.block_t_fuel);
        t_fuelBox = (TextView) view.findViewById(R.id.t_fuel);
        block_v_fuel = (RelativeLayout) view.findViewById(R.id.block_v_fuel);
        v_fuelBox = (TextView) view.findViewById(R.id.v_fuel);
        block_level_fuel = (RelativeLayout) view.findViewById(R.id.block_level_fuel);
        level_fuelBox = (TextView) view.findViewById(R.id.level_fuel);
        block_price = (RelativeLayout) view.findViewById(R.id.block_price);
        priceBox = (TextView) view.findViewById(R.id.price);
        block_cost = (RelativeLayout) view.findViewById(R.id.block_cost);
        costBox = (TextView) view.findViewById(R.id.cost);
        block_account = (RelativeLayout) view.findViewById(R.id.block_account);
        accountBox = (TextView) view.findViewById(R.id.account);
        block_bonus = (RelativeLayout) view.findViewById(R.id.block_bonus);
        bonusBox = (TextView) view.findViewById(R.id.bonus);
        block_probeg = (RelativeLayout) view.findViewById(R.id.block_probeg);
        probegBox = (TextView) view.findViewById(R.id.probeg);
        block_consum_fact = (RelativeLayout) view.findViewById(R.id.block_consum_fact);
        consum_factBox = (TextView) view.findViewById(R.id.consum_fact);
        block_consum_comp = (RelativeLayout) view.findViewById(R.id.block_consum_comp);
        consum_compBox = (TextView) view.findViewById(R.id.consum_comp);
        block_speed = (RelativeLayout) view.findViewById(R.id.block_speed);
        speedBox = (TextView) view.findViewById(R.id.speed);
        label_notes = (TextView) view.findViewById(R.id.label_notes);
        notesBox = (TextView) view.findViewById(R.id.notes);

        // Must run before any folder path below is built. It sets id_car from the record, and
        // every attachment folder sits under that car's id.
        getFieldsFromDatabase(idRecord);

        // btnPhoto **************************************************************************
        btnPhoto = (Button) view.findViewById(R.id.btnPhoto);
        btnPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // формируем путь к папке хранения файла
                String directory_path = Environment.getExternalStorageDirectory().getPath() + "/AutoLog_docs/docs/" + id_car.toString() + "/fuels/";
                File file = new File(directory_path);
                if (!file.exists()) {
                    file.mkdirs();
                }
                // формируем имя файла с учетом текущего времени
                Calendar calendar = Calendar.getInstance();
                String timestamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(calendar.getTime());
                // The "<id>_" prefix ties the file to this record.
                String filename = Integer.toString(idRecord) + "_" + timestamp + ".jpg";
                // For record 17 the name has the form 17_yyyy-MM-dd_HH-mm-ss.jpg, so the image
                // filter picks it up on the next load.
                newfilename = directory_path + filename;
                File photo = new File(newfilename);
                Uri uri = Uri.fromFile(photo);
                Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera app writes the picture to this file Uri. The result intent's data is
                // never read in onActivityResult.
                takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                startActivityForResult(takePhotoIntent, REQUEST_CODE_PHOTO);
            }
        });

        // заполняем блок миниатюр, если записи являются изображениями **********************
        mLvImages = (ListView) view.findViewById(R.id.lvImages);
        FilenameFilter jpgFilter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                // Example for record 17: "17_a.PNG" passes because the extension is compared in
                // lower case. "17_notes.pdf" fails on its extension, and "170_a.jpg" fails because
                // the underscore is part of the prefix.
                if (name.startsWith(Integer.toString(idRecord) + "_")) {
                    String[] extensions = {".jpg", ".jpeg", ".png", ".gif"};
                    int dotIndex = name.lastIndexOf(".");
                    String fileExt = dotIndex >= 0 ? name.toLowerCase().substring(dotIndex) : "";
                    if (Arrays.asList(extensions).contains(fileExt)) {
                        return true;
                    }
                }
                return false;
            }
        };
        // A relative path, resolved against external storage below. It is the same folder the
        // camera button writes into, built after id_car is known.
        String directory_path = "AutoLog_docs/docs/" + id_car.toString() + "/fuels/";
        File imagePlace = new File(Environment.getExternalStorageDirectory(), directory_path);
        // listFiles returns null when the folder does not exist yet, and the null check treats
        // that as no images.
        File[] fuelImages = imagePlace.listFiles(jpgFilter);
        Boolean hasImages = false;
        if (fuelImages != null && fuelImages.length > 0) {
            ImageAdapter adapter = new ImageAdapter(getContext(), fuelImages);
            mLvImages.setAdapter(adapter);
            int photoCount = 0 + fuelImages.length;

            // photo_count is rebuilt from the files on disk every time the view is created.
            String sqlGoPhotoCount = "update fuels set photo_count = " + photoCount + " where _id = " + Integer.toString(idRecord);
            db.execSQL(sqlGoPhotoCount);
            hasImages = true;

            // высота списка - по числу изображений
            float imageSize = getResources().getDimension(R.dimen.image_size);
            // Height in pixels is one row per image, plus 200 when there is more than one. For
            // example, 3 images at an image_size of 150 px give 450 + 200 = 650.
            int listHeight = (int) (photoCount * imageSize);
            if (fuelImages.length > 1) {
                listHeight += 200;
            }
            mLvImages.getLayoutParams().height = listHeight;
        } else {
            // A zero height collapses the empty list. photo_count starts from 0 because the folder
            // holds no images for this record.
            mLvImages.getLayoutParams().height = 0;
            String sqlGoPhotoCount = "update fuels set photo_count = 0 where _id = " + Integer.toString(idRecord);
            db.execSQL(sqlGoPhotoCount);
        }

        // формируем блок для отображения списка документов, если таковые имеются ****************
        block_contentTable = (LinearLayout) view.findViewById(R.id.block_contentTable);
        contentTable = (TableLayout) view.findViewById(R.id.contentTable);
        // Same folder as the images. Only the filter differs.
        File docsPlace = new File(Environment.getExternalStorageDirectory(), directory_path);
        // The complement of jpgFilter: same "<id>_" prefix, any extension that is not an image.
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

        File[] fuelDocs = docsPlace.listFiles(docFilter);

        if (fuelDocs != null && fuelDocs.length > 0) {
            for (int p = 0; p < fuelDocs.length; p++) {
                // Only names are kept. The click handlers rebuild the full path from the folder
                // and the name.
                aDocs.add(fuelDocs[p].getName());
            }
            // images plus documents
            String sqlGoPhotoCount = "update fuels set photo_count = photo_count +" + fuelDocs.length + " where _id = " + Integer.toString(idRecord);
            // Adds to the image count written above. For example, 2 images and 3 documents leave
            // photo_count at 5. With no images the earlier branch already wrote 0, so the result
            // is the document count.
            db.execSQL(sqlGoPhotoCount);
        } else {
            // With images, photo_count already holds their count and must not be reset here.
            if (!hasImages) {
                String sqlGoPhotoCount = "update fuels set photo_count = 0 where _id = " + Integer.toString(idRecord);
                db.execSQL(sqlGoPhotoCount);
            }
            block_contentTable.setVisibility(View.GONE);
        }

        for (int i = 0; i < aDocs.size(); i++) {
            final String docName = aDocs.get(i).toString();
            // The "<id>_" prefix is stripped for display only.
            final String docNameForUser = docName.replaceFirst(Integer.toString(idRecord) + "_", "");
            // One row per document: a name that opens the file when tapped, and a delete button.
            TableRow row = new TableRow(getActivity());

            TextView title = new TextView(getActivity());
            title.setTextAppearance(getActivity(), android.R.style.TextAppearance_Medium);
            title.setPadding(20, 20, 20, 5);
            title.setText(docNameForUser);
            title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String path = Environment.getExternalStorageDirectory().getPath() + "/AutoLog_docs/docs/" + id_car.toString() + "/fuels/";
                    // The file is found by its full prefixed name, not the shortened name shown to
                    // the user.
                    File file = new File(path + docName);
                    try {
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
                    new AlertDialog.Builder(getActivity())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(getResources().getString(R.string.rs_confirm_delete))
                        .setMessage("\n" + docNameForUser)
                        .setPositiveButton(getResources().getString(R.string.rs_yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String path = Environment.getExternalStorageDirectory().getPath() + "/AutoLog_docs/docs/" + id_car.toString() + "/fuels/";
                                File file = new File(path + docName);
                                // The file is removed first and photo_count is then lowered by
                                // one. The restarted card rewrites the count from the files on
                                // disk anyway.
                                file.delete();

                                String sqlGoPhotoCount = "update fuels set photo_count = photo_count-1 where _id = " + Integer.toString(idRecord);
                                db.execSQL(sqlGoPhotoCount);

                                // обновили страницу
                                Intent intent = new Intent(getActivity().getBaseContext(), FuelsCardActivity.class);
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
                // Only images are offered. The result is handled under GALLERY_REQUEST.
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

                // A second, custom pick action is tried too. When some app resolves it, it leads
                // the chooser and the generic ACTION_GET_CONTENT request is offered beside it
                // through EXTRA_INITIAL_INTENTS.
                Intent intent2 = new Intent("com.sec.android.app.myfiles.PICK_DATA");
                intent2.putExtra("CONTENT_TYPE", "*/*");
                intent2.addCategory(Intent.CATEGORY_DEFAULT);

                Intent chooserIntent;
                if (getActivity().getPackageManager().resolveActivity(intent2, 0) != null) {
                    chooserIntent = Intent.createChooser(intent2, "Open file");
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { intent1 });
                } else {
                    // Otherwise the chooser wraps only the generic openable-content request.
                    chooserIntent = Intent.createChooser(intent1, "Open file");
                }

                try {
                    startActivityForResult(chooserIntent, CHOOSE_FILE_REQUESTCODE);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getActivity().getApplicationContext(), "No suitable File Manager was found.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Изменить
        btnUpdate = (Button) view.findViewById(R.id.btnUpdate);
        btnUpdate.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), FuelsEditActivity.class);
                // The id goes out as a long, as with the other "id" extras this fragment sends.
                intent.putExtra("id", (long) idRecord);
                startActivity(intent);
            }
        });

        return view;
    }

    /**
     * Fills the card from the fill with the given id and hides every block whose value is empty
     * or zero. Nothing happens for an id of 0 or below.
     */
    public void getFieldsFromDatabase(Integer idRecord) {
        // The parameter shadows the field of the same name; onCreateView passes the field in.
        if (idRecord > 0) {
            // Columns are named one by one: fuels still has the old text columns car and azs,
            // which would clash with the joined names.
            String sql = "select fuels.id_car" +
                    ", ifnull(scars.name,'') as car_name" +
                    ", ifnull(scars.v_tank,0) as v_tank" +
                    ", ifnull(sbrands.name,'') as brand_name" +
                    ", ifnull(sazs.name,'') as azs_name" +
                    ", ifnull(fuels.d_fuel,'') as d_fuel" +
                    ", ifnull(fuels.t_fuel,'') as t_fuel" +
                    ", ifnull(fuels.v_fuel,'') as v_fuel" +
                    ", ifnull(fuels.level_fuel,0) as level_fuel" +
                    ", ifnull(fuels.price,'') as price" +
                    ", ifnull(fuels.cost,'') as cost" +
                    ", ifnull(fuels.account,'') as account" +
                    ", ifnull(fuels.bonus,'') as bonus" +
                    ", ifnull(fuels.probeg,'') as probeg" +
                    ", ifnull(fuels.consum_fact,'') as consum_fact" +
                    ", ifnull(fuels.consum_comp,'') as consum_comp" +
                    ", ifnull(fuels.speed,'') as speed" +
                    ", ifnull(fuels.notes,'') as notes" +
                    " from fuels" +
                    " LEFT JOIN scars ON fuels.id_car=scars._id" +
                    " LEFT JOIN sbrands ON fuels.id_brand=sbrands._id" +
                    " LEFT JOIN sazs ON fuels.id_azs=sazs._id" +
                    " WHERE fuels._id=" + idRecord;
            // Every text column is wrapped in ifnull to '', so the isEmpty calls below never see
            // null. v_tank and level_fuel default to 0 instead.
            recordCursor = db.rawQuery(sql, null);
            // The record must exist; reading an empty cursor below throws.
            recordCursor.moveToFirst();

            // дата и время
            String d_fuel = recordCursor.getString(recordCursor.getColumnIndex("d_fuel"));
            // A value shorter than 10 characters, including the '' from ifnull, hides the date
            // block. The first 10 characters go to dateNumberToABC, and a value of exactly 10
            // characters shows no time.
            if (d_fuel.length() >= 10) {
                String sTime = "";
                // A 16-character value is "yyyy/MM/dd HH:mm".
                if (d_fuel.length() == 16) {
                    sTime = d_fuel.substring(11, 16);
                }
                d_fuelBox.setText(Html.fromHtml(
                        "<b>" + FuelsCardActivity.dateNumberToABC(d_fuel.substring(0, 10)) + "</b> "
                                + "<small>" + sTime + "</small>"));
            } else {
                block_d_fuel.setVisibility(View.GONE);
            }

            // авто
            if (recordCursor.getInt(recordCursor.getColumnIndex("id_car")) > 1) {
                id_car = recordCursor.getInt(recordCursor.getColumnIndex("id_car"));
                carBox.setText(recordCursor.getString(recordCursor.getColumnIndex("car_name")));
                // Retitles the host's second drawer item with this car's name. Each page built
                // does this, so the last page built sets the title.
                fuelsCardActivity.navigationView.getMenu().getItem(1).setTitle(recordCursor.getString(recordCursor.getColumnIndex("car_name")));
            } else {
                block_car.setVisibility(View.GONE);
            }

            // бренд и АЗС
            String azs = (recordCursor.getString(recordCursor.getColumnIndex("brand_name")) + " "
                    + recordCursor.getString(recordCursor.getColumnIndex("azs_name"))).trim();
            if (!azs.isEmpty()) {
                azsBox.setText(azs);
            } else {
                block_azs.setVisibility(View.GONE);
            }

            // вид топлива
            if (!recordCursor.getString(recordCursor.getColumnIndex("t_fuel")).isEmpty()) {
                t_fuelBox.setText(recordCursor.getString(recordCursor.getColumnIndex("t_fuel")));
            } else {
                block_t_fuel.setVisibility(View.GONE);
            }

            // уровень топлива после заправки (доля бака), 1 - полный бак
            float levelFuel = recordCursor.getFloat(recordCursor.getColumnIndex("level_fuel"));

            // заправлено, "*" - до полного бака (как в списке)
            float vFuel = BaseActivity.getFloatFromString(recordCursor.getString(recordCursor.getColumnIndex("v_fuel")));
            // Volumes use Locale.ENGLISH, so the decimal mark is always a dot: 40.5 shows as
            // 40.50. A level of exactly 1 adds the "*".
            if (vFuel > 0) {
                v_fuelBox.setText(Html.fromHtml(
                        String.format(Locale.ENGLISH, "%.2f", vFuel) + (levelFuel == (float) 1 ? "*" : "") +
                                "<small> " + getResources().getString(R.string.rs_ei_volume) + "</small>"));
            } else {
                block_v_fuel.setVisibility(View.GONE);
            }

            // уровень: литры по объему бака и доля (как в FuelsEditActivity)
            if (levelFuel > 0) {
                int vTank = recordCursor.getInt(recordCursor.getColumnIndex("v_tank"));
                String fulltank_expl = getResources().getString(R.string.rs_full);
                // Any level other than exactly 1 shows as a fraction with three decimals in place
                // of rs_full.
                if (levelFuel != (float) 1) {
                    fulltank_expl = String.format(Locale.ENGLISH, "%.3f", levelFuel);
                }
                String v = "--.--";
                if (vTank > 0) {
                    // Litres are truncated: a 60 l tank at 0.333 gives 19.98, shown as 19. A tank
                    // volume of 0 shows the --.-- placeholder.
                    v = String.valueOf((int) (vTank * levelFuel));
                }
                level_fuelBox.setText(Html.fromHtml(v + "<small> " + getResources().getString(R.string.rs_ei_volume) + "</small> <small>(" + fulltank_expl + ")</small>"));
            } else {
                block_level_fuel.setVisibility(View.GONE);
            }

            // цена
            float price = BaseActivity.getFloatFromString(recordCursor.getString(recordCursor.getColumnIndex("price")));
            if (price > 0) {
                priceBox.setText(Html.fromHtml(
                        String.format(Locale.ENGLISH, "%.2f", price) +
                                "<small> " + getResources().getString(R.string.rs_ei_currency_per_volume_fuels) + "</small>"));
            } else {
                block_price.setVisibility(View.GONE);
            }

            // сумма
            float cost = BaseActivity.getFloatFromString(recordCursor.getString(recordCursor.getColumnIndex("cost")));
            if (cost > 0) {
                // Unlike the other figures, cost and mileage use the device's default locale with
                // digit grouping. Under an English locale, 1234.5 shows as 1,234.50.
                costBox.setText(Html.fromHtml(
                        "<b>" + String.format("%,.2f", cost) + "</b>" +
                                "<small> " + getResources().getString(R.string.rs_ei_currency) + "</small>"));
            } else {
                block_cost.setVisibility(View.GONE);
            }

            // счет
            if (!recordCursor.getString(recordCursor.getColumnIndex("account")).isEmpty()) {
                accountBox.setText(recordCursor.getString(recordCursor.getColumnIndex("account")));
            } else {
                block_account.setVisibility(View.GONE);
            }

            // бонусы
            float bonus = BaseActivity.getFloatFromString(recordCursor.getString(recordCursor.getColumnIndex("bonus")));
            if (bonus > 0) {
                bonusBox.setText(String.format(Locale.ENGLISH, "%.2f", bonus));
            } else {
                block_bonus.setVisibility(View.GONE);
            }

            // пробег
            int probeg = BaseActivity.getIntFromString(recordCursor.getString(recordCursor.getColumnIndex("probeg")));
            if (probeg > 0) {
                // Under an English locale, 123456 shows as 123,456.
                probegBox.setText(Html.fromHtml(
                        String.format("%,d", probeg) +
                                "<small> " + getResources().getString(R.string.rs_ei_distance) + "</small>"));
            } else {
                block_probeg.setVisibility(View.GONE);
            }

            // расход фактический
            float consumFact = BaseActivity.getFloatFromString(recordCursor.getString(recordCursor.getColumnIndex("consum_fact")));
            if (consumFact > 0) {
                consum_factBox.setText(Html.fromHtml(
                        String.format(Locale.ENGLISH, "%.2f", consumFact) +
                                "<small> " + getResources().getString(R.string.rs_ei_volume_per_distance_fuels) + "</small>"));
            } else {
                block_consum_fact.setVisibility(View.GONE);
            }

            // расход по бортовому компьютеру
            float consumComp = BaseActivity.getFloatFromString(recordCursor.getString(recordCursor.getColumnIndex("consum_comp")));
            if (consumComp > 0) {
                consum_compBox.setText(Html.fromHtml(
                        String.format(Locale.ENGLISH, "%.2f", consumComp) +
                                "<small> " + getResources().getString(R.string.rs_ei_volume_per_distance_fuels) + "</small>"));
            } else {
                block_consum_comp.setVisibility(View.GONE);
            }

            // средняя скорость
            int speed = BaseActivity.getIntFromString(recordCursor.getString(recordCursor.getColumnIndex("speed")));
            if (speed > 0) {
                speedBox.setText(Html.fromHtml(
                        String.valueOf(speed) +
                                "<small> " + getResources().getString(R.string.rs_ei_speed) + "</small>"));
            } else {
                block_speed.setVisibility(View.GONE);
            }

            // примечание
            if (!recordCursor.getString(recordCursor.getColumnIndex("notes")).isEmpty()) {
                // Both the label and the text are hidden when notes are empty, not just the value.
                notesBox.setText(recordCursor.getString(recordCursor.getColumnIndex("notes")));
            } else {
                label_notes.setVisibility(View.GONE);
                notesBox.setVisibility(View.GONE);
            }

            // The cursor is closed only on this path. Ids of 0 or below never open one.
            recordCursor.close();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_PHOTO) {
            // Counted on any return from the camera; the next card load recounts from disk.
            String sqlGoPhotoCount = "update fuels set photo_count = photo_count+1 where _id = " + Integer.toString(idRecord);
            db.execSQL(sqlGoPhotoCount);
            // обновили страницу
            Intent intent = new Intent(getActivity(), FuelsCardActivity.class);
            intent.putExtra("id", Long.valueOf(idRecord));
            startActivity(intent);
        }

        if (requestCode == GALLERY_REQUEST) {
            // A cancelled pick does nothing here: no count change and no restart, unlike the
            // camera branch.
            if (resultCode == Activity.RESULT_OK) {
                String directory_path = Environment.getExternalStorageDirectory().getPath() + "/AutoLog_docs/docs/" + id_car.toString() + "/fuels/";
                File file = new File(directory_path);
                if (!file.exists()) {
                    file.mkdirs();
                }
                Calendar calendar = Calendar.getInstance();
                String timestamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(calendar.getTime());
                // The copy always gets a .jpg name, whatever format the picked image has.
                String filename = Integer.toString(idRecord) + "_" + timestamp + ".jpg";
                newfilename = directory_path + filename;
                File photo = new File(newfilename);

                Uri originalUri = data.getData();
                String original_path = Utils.getRealPathFromURI(originalUri, fuelsCardActivity);
                File original = new File(original_path);
                try {
                    // The copy reads the picked file by path. photo_count rises only if the copy
                    // succeeds, yet the card is restarted either way.
                    Utils.myCopyFile(original, photo);
                    String sqlGoPhotoCount = "update fuels set photo_count = photo_count+1 where _id = " + Integer.toString(idRecord);
                    db.execSQL(sqlGoPhotoCount);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // обновили страницу
                Intent intent = new Intent(getActivity(), FuelsCardActivity.class);
                intent.putExtra("id", Long.valueOf(idRecord));
                startActivity(intent);
            }
        }

        if (requestCode == CHOOSE_FILE_REQUESTCODE) {
            if (resultCode == Activity.RESULT_OK) {
                // Only a successful pick with a result intent is handled; otherwise nothing
                // changes.
                if (data != null) {
                    String directory_path = Environment.getExternalStorageDirectory().getPath() + "/AutoLog_docs/docs/" + id_car.toString() + "/fuels/";
                    File file = new File(directory_path);
                    if (!file.exists()) {
                        file.mkdirs();
                    }

                    Uri originalUri = data.getData();
                    // The document keeps its display name behind the "<id>_" prefix, for example
                    // 17_invoice.pdf. A picked image file therefore shows in the image list after
                    // reload, because the filters go by extension.
                    String filename = idRecord + "_" + Utils.getFileNameFromURI(originalUri, getActivity());
                    newfilename = directory_path + filename;
                    File target = new File(newfilename);

                    try {
                        // The file is read through the content resolver, not by path, so Uris with
                        // no file behind them still work.
                        InputStream inputStream = getActivity().getContentResolver().openInputStream(originalUri);
                        Utils.myCopyFileFromUri(inputStream, target);
                        String sqlGoPhotoCount = "update fuels set photo_count = photo_count+1 where _id = " + Integer.toString(idRecord);
                        db.execSQL(sqlGoPhotoCount);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // обновили страницу
                    Intent intent = new Intent(getActivity(), FuelsCardActivity.class);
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

        public ImageAdapter(Context context, File[] files) {
            super(context, R.layout.gallery_item, files);
            mInflater = LayoutInflater.from(context);
            // Picasso.get returns the shared instance. It loads each thumbnail off the main
            // thread.
            mPicasso = Picasso.get();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so both listeners are set again on every call and always refer to
            // the current position.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.gallery_item, parent, false);
            }
            ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the full image in a viewer app through a file Uri. setDataAndType
                    // replaces the type set on the line before.
                    Uri uri = Uri.fromFile(getItem(position));
                    Intent intent_pic = new Intent(Intent.ACTION_VIEW);
                    intent_pic.setType("image/*");
                    intent_pic.setDataAndType(uri, "image/*");
                    startActivity(intent_pic);
                }
            });

            // Thumbnails are scaled to fit an image_size square and keep their aspect ratio.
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
                                // Here the count is lowered before the file is deleted, the
                                // reverse order of the document handler. The restarted card
                                // rewrites the count from disk.
                                String sqlGoPhotoCount = "update fuels set photo_count = photo_count-1 where _id = " + Integer.toString(idRecord);
                                db.execSQL(sqlGoPhotoCount);

                                getItem(position).delete();

                                Intent intent = new Intent(getContext(), FuelsCardActivity.class);
                                intent.putExtra("id", Long.valueOf(idRecord));
                                startActivity(intent);
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.rs_no), null)
                        .show();
                }
            });
            // The recycled or new row is returned with its image, viewer and delete listeners
            // bound to this position.
            return convertView;
        }
    }

}
