/*
 * Shows one contractor, read from "scontractors" by the long "id" extra, and hides the phone
 * block, the address block or the notes label and text when that column is empty. The update
 * button opens ContractorsEditActivity with the same id. Back (with the drawer closed) and the
 * settings item both call goHome, which closes the database and starts ContractorsActivity.
 * Without an extra the id is 0, nothing is loaded and the layout keeps its default content.
 */
package ru.branetia.autolog.contractors;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.branetia.autolog.BaseActivity;
import ru.branetia.autolog.DatabaseHelper;
import ru.branetia.autolog.Nav;
import ru.branetia.autolog.R;

public class ContractorsCardActivity extends BaseActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    NavigationView navigationView;

    DatabaseHelper sqlHelper;
    SQLiteDatabase db;
    Cursor recordCursor;

    /**
     * Set from the "id" extra in onCreate.
     */
    Long idForSaveFromMenu = (long) 0;

    LinearLayout card;
    TextView nameBox, phoneBox, addressBox, notesBox, label_notes;
    RelativeLayout block_phone, block_address;
    Button btnUpdate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contractors_card);
        setTitle(getResources().getString(R.string.rs_contractor1));

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        navigationView.getMenu().getItem(1).setActionView(R.layout.menu_right_image);
        navigationView.setNavigationItemSelectedListener(this);

        Bundle bundle = getIntent().getExtras();
        // getLong returns 0 when the key is absent, and a missing bundle also gives 0, so either
        // case skips loading.
        long id = (bundle != null) ? bundle.getLong("id") : 0;
        idForSaveFromMenu = id;

        sqlHelper = new DatabaseHelper(getApplicationContext());
        db = sqlHelper.getWritableDatabase();

        card = findViewById(R.id.card);
        nameBox = findViewById(R.id.name);
        block_phone = findViewById(R.id.block_phone);
        phoneBox = findViewById(R.id.phone);
        block_address = findViewById(R.id.block_address);
        addressBox = findViewById(R.id.address);
        label_notes = findViewById(R.id.label_notes);
        notesBox = findViewById(R.id.notes);

        btnUpdate = findViewById(R.id.btnUpdate);
        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), ContractorsEditActivity.class);
                // The local id is effectively final, so the listener captures the value read from
                // the extra.
                intent.putExtra("id", id);
                startActivity(intent);

            }
        });

        // Called only after every view field is found, because getFieldsFromDatabase writes into
        // them; calling it earlier would throw NullPointerException.
        getFieldsFromDatabase(id);
    }

    public void getFieldsFromDatabase(Long id) {

        // Ids of 0 or below leave every view as the layout defines it.
        if (id > 0) {
            // The result of moveToFirst is not checked: if no row has this id, the first getString
            // throws CursorIndexOutOfBoundsException. The id is a long, so it is written straight
            // into the SQL text.
            recordCursor = db.rawQuery("select * from scontractors WHERE _id=" + id, null);
            recordCursor.moveToFirst();

            nameBox.setText(recordCursor.getString(recordCursor.getColumnIndex("name")));
            // The phone, address and notes columns must be non-null, because getString returns
            // null for SQL NULL and isEmpty would then throw.
            if (!recordCursor.getString(recordCursor.getColumnIndex("phone")).isEmpty())
                phoneBox.setText(recordCursor.getString(recordCursor.getColumnIndex("phone")));
            else
                block_phone.setVisibility(View.GONE);
            if (!recordCursor.getString(recordCursor.getColumnIndex("address")).isEmpty())
                addressBox.setText(recordCursor.getString(recordCursor.getColumnIndex("address")));
            else
                block_address.setVisibility(View.GONE);
            if (!recordCursor.getString(recordCursor.getColumnIndex("notes")).isEmpty()) {
                notesBox.setText(recordCursor.getString(recordCursor.getColumnIndex("notes")));
            } else {
                // Hides both the label and the value so no empty "notes" heading is left.
                label_notes.setVisibility(View.GONE);
                notesBox.setVisibility(View.GONE);
            }

            recordCursor.close();
        }
    }

    /**
     * Closes the database this activity opened, so db must not be used again by this instance.
     * ContractorsActivity then opens its own helper.
     */
    public void goHome()
    {
        db.close();
        Intent intent = new Intent(this, ContractorsActivity.class);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_contractors_card, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings item returns to the contractor list instead of opening settings.
        if (item.getItemId() == R.id.action_settings) {
            goHome();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            goHome();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        Nav nav = new Nav();
        if (id == R.id.nav_exit) {
            // Exit finishes this activity and those below it with the same affinity; every other
            // item is routed through Nav.
            finishAffinity();
            return true;
        }
        nav.navigationItemSelected(id, this);
        return true;
    }

}
