/*
 * Checks the first start on an empty database. The helper creates the schema at the current
 * version and seeds one car, _id 2, named by rs_my_car. That car is also stored as the chosen car
 * in preferences, and the home screen must then show its name.
 */
package ru.branetia.autolog;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void freshDatabaseIsCreatedAndSeeded() {
        Context context = RuntimeEnvironment.getApplication();
        // The database is opened for the first time here, so the helper creates and seeds it and
        // the queries below see the seeded rows.
        SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();
        assertEquals(DatabaseHelper.SCHEMA, db.getVersion());
        Cursor cursor = db.rawQuery("SELECT name FROM scars WHERE _id=2", null);
        cursor.moveToFirst();
        assertEquals(context.getString(R.string.rs_my_car), cursor.getString(0));
        cursor.close();
        // The key defaults to 0 in this read, so getting 2 shows that seeding wrote the preference
        // rather than the default being returned.
        assertEquals(2, context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE).getInt("id_car", 0));
    }

    @Test
    public void appStartsOnTheHomeScreenWithTheSeededCar() {
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, "ru.branetia.autolog.com.squareup.picasso");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView tvCar = activity.findViewById(R.id.tvCar);
        assertEquals(activity.getString(R.string.rs_my_car), tvCar.getText().toString());
    }
}
