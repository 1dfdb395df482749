/*
 * Recalculates the actual fuel consumption of one car's refuel records and stores it in
 * fuels.consum_fact, the value FuelsAdapter shows. calcConsum reads the tank volume, then walks
 * the car's fuel rows in d_fuel text order while tracking the last anchor row, one whose fuel
 * level and mileage are both positive. For each row it writes the anchor's values, the current
 * values and the fuel added since the anchor into a temporary table. Two SQL updates then compute
 * litres used and litres per 100 distance units, and a third copies the result back into fuels.
 */
package ru.branetia.autolog.fuels;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ru.branetia.autolog.DatabaseHelper;

public class FuelsConsumUpdate {
    // database
    DatabaseHelper sqlHelper;
    SQLiteDatabase db;
    Cursor recordCursor;
    // car
    private Integer id_car =1;


    public FuelsConsumUpdate() {
    }

    public FuelsConsumUpdate(Integer id_car) {
        this.id_car = id_car;
    }

    /**
     * Opens its own writable connection and closes it at the end; the temporary table belongs to
     * that connection.
     */
    public void calcConsum(Activity activity) {
        // определение переменных

        // константы
        Float stNoCheckFuel = -1f;
        Integer stNoCheckProbeg = -1;

        // расчетные данные
        Float v_temp = 0f;
        // Both anchors start at -1, so rows before the first anchor get fuel_beg and probeg_beg of
        // -1 and are excluded from the consumption update.
        Float v_fuel = stNoCheckFuel;
        Float v_fuel_add = 0f;
        Integer v_tank = 0; // объем бака автомобиля
        Integer p_fuel = stNoCheckProbeg;

        sqlHelper = new DatabaseHelper(activity);
        db = sqlHelper.getWritableDatabase();

        /*-------------- получение запросов ----------------*/
        recordCursor = db.rawQuery("SELECT v_tank FROM scars WHERE _id =" + id_car, null);
        if (recordCursor != null && recordCursor.getCount() > 0) {
            recordCursor.moveToFirst();
            v_tank = recordCursor.getInt( recordCursor.getColumnIndex("v_tank") );
        }
        // If the car is missing, v_tank stays 0, every computed fuel_curr is 0, and no row becomes
        // an anchor.
        recordCursor.close();

        /*-------------- temporary table fuels_temp ----------------*/
        String sql = "";
        // Dropping first guarantees the table starts empty.
        sql = "DROP TABLE IF EXISTS fuels_temp";
        db.execSQL(sql);
        sql = "CREATE TEMPORARY TABLE fuels_temp (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "d_fuel TEXT DEFAULT \"\"," +
                "fuel_beg NUMERIC DEFAULT 0," +
                "fuel_curr NUMERIC DEFAULT 0," +
                "fuel_add NUMERIC DEFAULT 0.00," +
                "probeg_beg INTEGER DEFAULT 0," +
                "probeg_curr NUMERIC DEFAULT 0," +
                "consum NUMERIC DEFAULT 0," +
                "consum100 NUMERIC DEFAULT 0.00" +
                ");";
        db.execSQL(sql);

        recordCursor = db.rawQuery("SELECT _id, d_fuel, probeg, v_fuel, level_fuel FROM fuels WHERE id_car =" + id_car + " ORDER BY d_fuel", null);
        if (recordCursor != null && recordCursor.getCount() > 0) {

            ContentValues contentValues = new ContentValues();
            Integer p_fuel_curr = 0;
            Float v_fuel_curr = 0f;
            recordCursor.moveToFirst();
            while (!recordCursor.isAfterLast()) {
                contentValues.clear();

                contentValues.put("_id", recordCursor.getInt( recordCursor.getColumnIndex("_id") ));
                contentValues.put("d_fuel",recordCursor.getString( recordCursor.getColumnIndex("d_fuel") ));

                // пробег
                p_fuel_curr = recordCursor.getInt( recordCursor.getColumnIndex("probeg") );
                // Once an anchor exists, a row with mileage 0 is written as -1 so it is skipped;
                // otherwise the raw mileage is stored.
                if (!(p_fuel > 0) || p_fuel_curr != 0) {
                    // пробег в предыдущей записи еще не определен (<0) или текущий пробег задан (не 0) ( перезапись текущего )
                    contentValues.put("probeg_curr", p_fuel_curr);
                } else {
                    // пробег в предыдущей записи > 0, текущий пробег еще не определен (equals 0) ( перезапись пробега предыдущей позиции )
                    contentValues.put("probeg_curr", stNoCheckProbeg);
                }
                contentValues.put("probeg_beg", p_fuel);

                // высчитываем сколько ещё добавили топлива
                v_temp = recordCursor.getFloat( recordCursor.getColumnIndex("v_fuel") );
                // Accumulates the volume added since the last anchor, including this row.
                v_fuel_add = v_fuel_add + v_temp;
                contentValues.put("fuel_add", v_fuel_add);

                // считаем объем по уровню топлива
                v_fuel_curr = (float)((int) (recordCursor.getFloat( recordCursor.getColumnIndex("level_fuel") ) * v_tank));
                if (!(v_fuel > 0) || v_fuel_curr != 0) {
                    // топлива в предыдущей записи еще не определен (<0) или текущий объем задан (не 0) ( перезапись текущего )
                    contentValues.put("fuel_curr", v_fuel_curr);
                } else {
                    // топлива в предыдущей записи > 0, текущий объем еще не определен (equals 0) ( перезапись топлива предыдущей позиции )
                    contentValues.put("fuel_curr", stNoCheckFuel);
                }
                contentValues.put("fuel_beg", v_fuel);

                // Only a row with both a positive level and positive mileage becomes the new
                // anchor, and the added-fuel total restarts after this row's total has been
                // stored.
                if (v_fuel_curr > 0 && p_fuel_curr > 0) v_fuel = v_fuel_curr;
                if (p_fuel_curr > 0 && v_fuel_curr > 0) p_fuel = p_fuel_curr;

                // при известных объеме и пробеге обнуляем переменную доп. топлива
                if (v_fuel_curr > 0 && p_fuel_curr > 0) v_fuel_add = 0f;

                db.insert("fuels_temp", null, contentValues);
                recordCursor.moveToNext();
            }
        }
        recordCursor.close();

        // Fuel used = fuel at anchor minus (fuel now minus fuel added), e.g. 40 − (30 − 25) = 35.
        String sqlUpdate = "update fuels_temp set consum = (fuel_beg - (fuel_curr - fuel_add)) where probeg_beg > -1 and probeg_curr > -1 and fuel_beg > -1 and fuel_curr > -1;";
        db.execSQL(sqlUpdate);

        // The probeg_beg != probeg_curr filter prevents division by zero; for example 35 over 500
        // gives 7.00. Rows skipped by the previous update keep consum 0 and therefore get 0 here.
        sqlUpdate = "update fuels_temp set consum100 = (consum * 100.00/ (probeg_curr - probeg_beg)) where probeg_beg != probeg_curr;";
        db.execSQL(sqlUpdate);


        recordCursor.close();
        // update fuels
        sqlUpdate = "update fuels \n" +
                " set consum_fact = (select consum100*1.00 FROM fuels_temp where fuels._id = fuels_temp._id) \n" +
                " where _id = (select fuels_temp._id FROM fuels_temp  where fuels._id = fuels_temp._id)";
        db.execSQL(sqlUpdate);

        db.close();
    }

}
