/*
 * Lists contractor rows from the "scontractors" table in a RecyclerView, inside a toolbar and
 * navigation-drawer frame. onCreate wires the drawer, the add button and the list, opens a
 * writable database, and then calls setContractorsAdapter. That method loads rows through
 * SelectAllContractors, which maps each cursor row with cursorToContractors, and hands the list to
 * ContractorsAdapter. The db field must be assigned before setContractorsAdapter runs, because the
 * query reads through it. The add button and the runtime menu item with id 1 both open
 * ContractorsEditActivity without an "id" extra.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;

import ru.branetia.autolog.BaseActivity;
import ru.branetia.autolog.DatabaseHelper;
import ru.branetia.autolog.MainActivity;
import ru.branetia.autolog.Nav;
import ru.branetia.autolog.R;

public class ContractorsActivity extends BaseActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    Button btnAdd;
    NavigationView navigationView;

    DatabaseHelper sqlHelper;
    /**
     * Opened in onCreate and read by SelectAllContractors, so it must be set before any query
     * runs.
     */
    SQLiteDatabase db;

    RecyclerView recyclerView;
    /**
     * The exact list handed to the adapter, which keeps this reference rather than a copy.
     */
    ArrayList<Contractors> contractorsArrayList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contractors);
        setTitle(getResources().getString(R.string.rs_contractors));

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        // Gives the second drawer item (index 1) an extra right-hand view; a drawer menu with
        // fewer than two items would throw IndexOutOfBoundsException here.
        navigationView.getMenu().getItem(1).setActionView(R.layout.menu_right_image);
        navigationView.setNavigationItemSelectedListener(this);

        btnAdd = findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the editor with no "id" extra, unlike the card and dialog paths, which
                // pass one.
                Intent intent = new Intent(getApplicationContext(), ContractorsEditActivity.class);
                startActivity(intent);
            }
        });

        recyclerView = findViewById(R.id.recyclerview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        sqlHelper = new DatabaseHelper(getApplicationContext());
        db = sqlHelper.getWritableDatabase();

        // The list is built only here, so it reflects the table as it was when the activity was
        // created.
        setContractorsAdapter();

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_contractors, menu);
        // Adds an item in group 1 with id 1 and order 1; onOptionsItemSelected matches that
        // literal id 1 to open the editor.
        menu.add(1, 1, 1 , getResources().getString(R.string.rs_add));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Integer id = item.getItemId();
        if (id == R.id.action_settings) {
            // The settings item goes to MainActivity instead of opening a settings screen.
            startActivity(new Intent(getApplicationContext(), MainActivity.class));
            return true;
        }
        if (id == 1) {
            startActivity(new Intent(getApplicationContext(), ContractorsEditActivity.class));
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
            // With the drawer closed, Back starts MainActivity instead of calling
            // super.onBackPressed().
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(intent);
        }
    }

    private void setContractorsAdapter() {
        contractorsArrayList = SelectAllContractors();
        ContractorsAdapter contractorsAdapter = new ContractorsAdapter(contractorsArrayList, this);
        recyclerView.setAdapter(contractorsAdapter);
    }

    /**
     * Returns only rows whose _id is above 1, so rows with _id 0 or 1 are never listed. They are
     * sorted by lower(name), so "bravo" and "Alpha" come out as Alpha, then bravo. An empty result
     * makes moveToFirst return false and yields an empty list.
     */
    public ArrayList<Contractors> SelectAllContractors() {
        String[] FieldList ={"_id", "name", "phone", "address"};
        Cursor cursor = db.query("scontractors", FieldList, "_id > 1", null, null, null, "lower(name)");
        ArrayList<Contractors> contractorsArrayList = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                contractorsArrayList.add(cursorToContractors(cursor));
            } while (cursor.moveToNext());
        }
        return contractorsArrayList;
    }

    /**
     * The _id column is read as a long and cast to int, so values above Integer.MAX_VALUE would
     * wrap. getColumnIndexOrThrow cannot fail here because SelectAllContractors requests all four
     * columns.
     */
    private Contractors cursorToContractors(Cursor cursor) {
        Contractors contractors = new Contractors();
        contractors.setId((int) cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
        contractors.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
        contractors.setPhone(cursor.getString(cursor.getColumnIndexOrThrow("phone")));
        contractors.setAddress(cursor.getString(cursor.getColumnIndexOrThrow("address")));
        return contractors;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        Nav nav = new Nav();
        // Exit calls finishAffinity, which finishes this activity and those below it with the same
        // affinity; every other item is delegated to Nav.
        if (id == R.id.nav_exit) {
            finishAffinity();
            return true;
        }
        nav.navigationItemSelected(id, this);
        // Returns true for every item, so the tapped item is shown as selected.
        return true;
    }

}
