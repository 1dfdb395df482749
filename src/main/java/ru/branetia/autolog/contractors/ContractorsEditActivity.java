/*
 * Edits one contractor row in the scontractors table, or creates one when the intent carries no
 * "id" extra or an id of 0. onCreate opens a writable database, fills the four text boxes from the
 * row and wires the Delete, Save and Cancel buttons. Save inserts or updates and then calls
 * goHome, which closes the database and opens either the contractor card or the contractor list.
 * Delete first queries five other tables for rows that point at this contractor and only offers
 * deleteDialog when none exist. The id that goHome and deleteDialog use lives in
 * idForSaveFromMenu, which the save handler may overwrite.
 */
package ru.branetia.autolog.contractors;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.yandex.metrica.YandexMetrica;

import java.util.HashMap;
import java.util.Map;

import ru.branetia.autolog.BaseActivity;
import ru.branetia.autolog.DatabaseHelper;
import ru.branetia.autolog.R;

public class ContractorsEditActivity extends BaseActivity{
    EditText nameBox;
    EditText phoneBox;
    EditText addressBox;
    EditText notesBox;
    Button delButton;
    Button saveButton;
    Button cancelButton;
    /**
     * Starts at 0. When goHome runs, a value above 0 opens the card for that id and any other
     * value opens the list.
     */
    Long idForSaveFromMenu=0L;

    DatabaseHelper sqlHelper;
    SQLiteDatabase db;
    /**
     * Shared by the delete check and the initial load. Each rawQuery replaces the previous cursor.
     */
    Cursor recordCursor;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contractors_edit);
        setTitle(this.getResources().getString(R.string.rs_contractor1));

        sqlHelper = new DatabaseHelper(getApplicationContext());
        db = sqlHelper.getWritableDatabase();

        Bundle extras = getIntent().getExtras();
        // читаем параметры
        long id = 0;
        // With no extras, id stays 0 and the screen works as "new record". Bundle.getLong also
        // returns 0 when the "id" key is absent.
        if(extras!=null){
            id=extras.getLong("id");
        }
        // Holds the row id that goHome and deleteDialog work on. After an insert it is replaced
        // by the new row id, so goHome can open the card for the new record.
        idForSaveFromMenu=id;


        nameBox=(EditText) findViewById(R.id.name);
        phoneBox=(EditText) findViewById(R.id.phone);
        addressBox=(EditText) findViewById(R.id.address);
        notesBox=(EditText) findViewById(R.id.notes);

        delButton=(Button) findViewById(R.id.delete);
        // A final copy for the listeners. Unlike idForSaveFromMenu it never changes, so the save
        // handler chooses insert or update from the id the screen was opened with.
        final long idfinal=id;
        delButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Integer is_free = 1;

                //проверка по таблице consums
                recordCursor = db.rawQuery("select "+"_id"+" from "+"consums"+" where id_contractor="+String.valueOf(idfinal),null);
                if(recordCursor != null && recordCursor.getCount()>0) {is_free = 0;} // — запись занята
                recordCursor.close();
                //проверка по таблице insurances
                recordCursor = db.rawQuery("select "+"_id"+" from "+"insurances"+" where id_company="+String.valueOf(idfinal),null);
                if(recordCursor != null && recordCursor.getCount()>0) {is_free = 0;} // — запись занята
                recordCursor.close();
                //проверка по таблице oils
                recordCursor = db.rawQuery("select "+"_id"+" from "+"oils"+" where id_contractor="+String.valueOf(idfinal),null);
                if(recordCursor != null && recordCursor.getCount()>0) {is_free = 0;} // — запись занята
                //проверка по таблице todo
                recordCursor = db.rawQuery("select "+"_id"+" from "+"todo"+" where id_contractor="+String.valueOf(idfinal),null);
                if(recordCursor != null && recordCursor.getCount()>0) {is_free = 0;} // — запись занята
                //проверка по таблице incomes
                recordCursor = db.rawQuery("select "+"_id"+" from "+"incomes"+" where id_client="+String.valueOf(idfinal),null);
                if(recordCursor != null && recordCursor.getCount()>0) {is_free = 0;} // — запись занята
                recordCursor.close();

                // Confirmation is offered only when no table references the contractor. Otherwise
                // an alert with a single OK button is shown and nothing is deleted.
                if(is_free==1) {
                    deleteDialog();
                }else {
                    new AlertDialog.Builder(ContractorsEditActivity.this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(getResources().getString(R.string.rs_denied_delete_record))
                            .setMessage(getResources().getString(R.string.rs_delete_all_contractor_records))
                            .setPositiveButton(getResources().getString(R.string.rs_ok), null)
                            .show();
                }
            }
        });

        saveButton=(Button) findViewById(R.id.save);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Box text is stored exactly as typed, so an empty box stores an empty string
                // rather than NULL.
                ContentValues cv = new ContentValues();
                cv.put("name", nameBox.getText().toString());
                cv.put("phone", phoneBox.getText().toString());
                cv.put("address", addressBox.getText().toString());
                cv.put("notes", notesBox.getText().toString());
                // db.insert returns the new row id, or -1 on failure. A result of -1 is not above
                // 0, so goHome then opens the list instead of a card.
                if (idfinal == 0) {
                    //вызвано добавление новой записи
                    idForSaveFromMenu = db.insert("scontractors", null, cv);
                } else {
                    db.update("scontractors", cv, "_id" + "=" + String.valueOf(idfinal), null);
                }
                goHome();
            }
        });
        cancelButton=(Button) findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goHome();
            }
        });

        // Assumes the row exists, because moveToFirst is not checked. String.valueOf turns a NULL
        // column into the text "null" in the box.
        if(id!=0)
        {
            recordCursor = db.rawQuery("select * from "+"scontractors"+" where "+"_id"+"="+String.valueOf(id), null);
            recordCursor.moveToFirst();
            nameBox.setText(String.valueOf(recordCursor.getString(recordCursor.getColumnIndex("name"))));
            phoneBox.setText(String.valueOf(recordCursor.getString(recordCursor.getColumnIndex("phone"))));
            addressBox.setText(String.valueOf(recordCursor.getString(recordCursor.getColumnIndex("address"))));
            notesBox.setText(String.valueOf(recordCursor.getString(recordCursor.getColumnIndex("notes"))));
            recordCursor.close();

        }
        else
        {
            // добавляем запись
            delButton.setVisibility(View.GONE);
            // The event is reported only when a new record is being created and the
            // isYandexMetrica resource equals "yes". It is named after the class's simple name and
            // carries the key "Insert" with an empty value.
            if(this.getResources().getString(R.string.isYandexMetrica).equals("yes")) {
                Map<String, Object> eventParams = new HashMap<String, Object>();
                eventParams.put("Insert", "");
                YandexMetrica.reportEvent(this.getClass().getSimpleName(), eventParams);
            }

        }

    }

    /**
     * Closes the database before navigating, so no other handler here can use db after this call.
     * An existing record has an id above 0, so saving or cancelling it also lands on the card.
     * Only an unsaved new record, or a failed insert, goes to the list.
     */
    public void goHome() {
        db.close();
        if(idForSaveFromMenu>0) {
            //вызвано добавление новой записи
            //вызываем сразу вход в запись
            Intent intent = new Intent(this, ContractorsCardActivity.class);
            intent.putExtra("id", idForSaveFromMenu);
            startActivity(intent);
        }else{
            startActivity(new Intent(this,ContractorsActivity.class));
        }
    }

    /**
     * Deletes the row whose _id is idForSaveFromMenu, passed as a bound argument, and then opens
     * the contractor list. The No button just dismisses the dialog.
     */
    public void deleteDialog()
    {
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getResources().getString(R.string.rs_confirm_delete))
                .setPositiveButton(getResources().getString(R.string.rs_yes), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        db.delete("scontractors", "_id" + " = ?",
                                new String[] { String.valueOf(idForSaveFromMenu) });
                        Intent intent = new Intent(getApplicationContext(), ContractorsActivity.class);
                        startActivity(intent);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.rs_no), null).show();
    }

}
