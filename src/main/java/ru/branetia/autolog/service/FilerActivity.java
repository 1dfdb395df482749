package ru.branetia.autolog.service;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import ru.branetia.autolog.BaseActivity;
import ru.branetia.autolog.R;

/**
 * Lists the external storage tree so the user can pick a backup file to restore.
 */
public class FilerActivity extends BaseActivity {

    FilerListAdapter adapter;
    ArrayList<FilerItemInterface> items;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filer);
        setTitle(getResources().getString(R.string.rs_restoring_from_backup));

        items = readSDCard();
        adapter = new FilerListAdapter(this, items);
        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parform, View v, int position, long id) {
                adapter.clickOnItem(position);
            }
        });

        // Autoclick on the Download folder
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.hierarchyArray.get(i).item.getTitle().contains("Download")) {adapter.clickOnItem(i);break;}
        }


    }

    private ArrayList<FilerItemInterface> readSDCard () {
        FilerItem tree = new FilerItem(Environment.getExternalStorageDirectory());
        ArrayList<FilerItemInterface> list = tree.getChilds();
        return list;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_filer, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            Intent intent = new Intent(getApplicationContext(), RestoreActivity.class);
            startActivity(intent);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
