/*
 * Creates and migrates the SQLite database behind the fuel log, which holds fuel records, cars,
 * stations and brands, insurances, oil operations, to-do items, expenses, incomes and the
 * contractors they share. onCreate builds the fuel, car, brand and station tables directly, with
 * their final link columns, and then calls most of the step methods onUpgrade uses, so a fresh
 * install and an upgraded database share nearly the same shape. onUpgrade moves a local version
 * counter through a chain of if blocks, and each block applies one step and advances the counter,
 * so an old database receives every later step in order. Many steps depend on tables or columns
 * made by earlier ones, so the call order matters. The Context stored by the constructor supplies
 * localized seed names, the preferences file written during creation and some upgrades, and
 * indirectly the external storage paths used by two steps.
 */
package ru.branetia.autolog;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Only the fuels table has name constants. Every other table and column is addressed by literal
 * names inside the SQL strings.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	/**
	 * SQLiteOpenHelper compares this number with the version stored in the database file and calls
	 * onUpgrade(old, 31) when the stored version is lower. A new schema step needs this value
	 * raised, a block appended to onUpgrade and, for fresh installs, a call in onCreate.
	 */
	public static final int SCHEMA = 31;
	public static final String TABLE = "fuels";
	public static final String COLUMN_ID = "_id";
	/**
	 * onCreate spells this column as the literal "car" instead of using the constant, so renaming
	 * the constant alone would not rename the column.
	 */
	public static final String COLUMN_CAR = "car";
	public static final String COLUMN_T_FUEL = "t_fuel";
	public static final String COLUMN_D_FUEL = "d_fuel";
	public static final String COLUMN_AZS = "azs";
	public static final String COLUMN_COST = "cost";
	public static final String COLUMN_V_FUEL = "v_fuel";
	public static final String COLUMN_PRICE = "price";
	public static final String COLUMN_ACCOUNT = "account";
	public static final String COLUMN_BONUS = "bonus";
	public static final String COLUMN_PROBEG = "probeg";
	public static final String COLUMN_CONSUM_FACT = "consum_fact";
	public static final String COLUMN_CONSUM_COMP = "consum_comp";
	public static final String COLUMN_SPEED = "speed";
	/**
	 * This is stored as an integer flag that defaults to 0; update18_to_19 copies it into the
	 * newer level_fuel column.
	 */
	public static final String COLUMN_IS_FULLTANK = "is_fulltank";

	private static final String DATABASE_NAME = "autolog.db";
	/**
	 * The helper keeps this for reading string resources and SharedPreferences inside onCreate and
	 * onUpgrade, which run when the database is first opened, not during construction.
	 */
	private Context appContext;

    public DatabaseHelper(Context context){
    	// Passing a null factory selects the default cursor factory. Creating the helper does not
    	// open the file; opening happens on the first getWritableDatabase or getReadableDatabase
    	// call.
    	super(context, DATABASE_NAME, null, SCHEMA);
    	
    	// This is assigned after super, but the callbacks that read it only fire on the first
    	// open, after the constructor has returned.
    	appContext = context;
    }
	/**
	 * Runs once, when no database file exists. The base fuels table already carries id_car,
	 * id_brand and id_azs, which older installs gain in the 1-to-2 and 2-to-3 upgrades.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

		//основной блок
		db.execSQL("CREATE TABLE " + TABLE + " ("
	                + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "car TEXT DEFAULT \"\","
	                + COLUMN_T_FUEL + " TEXT DEFAULT \"\","
	                + COLUMN_D_FUEL + " TEXT DEFAULT \"\","
	                + COLUMN_AZS + " TEXT DEFAULT \"\","
	                + COLUMN_V_FUEL + " TEXT DEFAULT \"\","
	                + COLUMN_IS_FULLTANK + " INTEGER DEFAULT 0,"
	                + COLUMN_PRICE + " TEXT DEFAULT \"\","
	                + COLUMN_COST + " TEXT DEFAULT \"\","
	                + COLUMN_ACCOUNT + " TEXT DEFAULT \"\","
	                + COLUMN_BONUS + " TEXT DEFAULT \"\","
	                + COLUMN_PROBEG + " TEXT DEFAULT \"\","
	                + COLUMN_CONSUM_FACT + " TEXT DEFAULT \"\","
	                + COLUMN_CONSUM_COMP + " TEXT DEFAULT \"\","
	                + COLUMN_SPEED + " TEXT DEFAULT \"\","
	                + "id_car" + " integer default 1,"
	                + "id_brand" + " integer default 1,"
	                + "id_azs" + " integer default 1);");

		// These index names match the column names. Indexes added by later steps use
		// table-prefixed names, so the names do not collide.
		db.execSQL("CREATE INDEX 'd_fuel' ON '" + TABLE + "' ('d_fuel');");
		db.execSQL("CREATE INDEX 'id_car' ON '" + TABLE + "' ('id_car');");
		db.execSQL("CREATE INDEX 'id_brand' ON '" + TABLE + "' ('id_brand');");
		db.execSQL("CREATE INDEX 'id_azs' ON '" + TABLE + "' ('id_azs');");

		// Car row 1 is the "all cars" entry and row 2 is the user's own car. Fuel rows default to
		// id_car 1 until the app assigns them.
		db.execSQL("CREATE TABLE scars (_id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT DEFAULT \"\",gosnumber TEXT DEFAULT \"\", vin TEXT DEFAULT \"\");");
		db.execSQL("CREATE INDEX 'name' ON 'scars' ('name');");
		db.execSQL("INSERT INTO `scars` (_id,name,gosnumber,vin) VALUES (1,'" + appContext.getResources().getString(R.string.rs_all_cars) + "','','');");
		db.execSQL("INSERT INTO `scars` (_id,name,gosnumber,vin) VALUES (2,'" + appContext.getResources().getString(R.string.rs_my_car) + "','','');");

		// Brand row 1 has a blank name and acts as "none", matching the default of 1 on every
		// id_brand column. Rows 2 to 8 are localized brand names with fixed ids.
		db.execSQL("CREATE TABLE sbrands (_id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT DEFAULT \"\");");
		db.execSQL("CREATE INDEX 'sbrands_name' ON 'sbrands' ('name');");
		db.execSQL("INSERT INTO `sbrands` (_id,name) VALUES " +
						"(1,''),\n" +
						"(2,'" + appContext.getResources().getString(R.string.dbs_bp) + "'),\n" +
						"(3,'" + appContext.getResources().getString(R.string.dbs_gazprom) + "'),\n" +
						"(4,'" + appContext.getResources().getString(R.string.dbs_lukoil) + "'),\n" +
						"(5,'" + appContext.getResources().getString(R.string.dbs_neste) + "'),\n" +
						"(6,'" + appContext.getResources().getString(R.string.dbs_rosneft) + "'),\n" +
						"(7,'" + appContext.getResources().getString(R.string.dbs_tnk) + "'),\n" +
						"(8,'" + appContext.getResources().getString(R.string.dbs_shell) + "');");

		// Station row 1 is the blank placeholder referenced by the default id_azs 1. This table
		// has no name1 column; only the 2-to-3 upgrade creates name1 for its matching pass.
		db.execSQL("CREATE TABLE sazs (_id INTEGER PRIMARY KEY AUTOINCREMENT,id_brand integer default 1,name TEXT DEFAULT \"\",adr TEXT DEFAULT \"\" );");
		db.execSQL("CREATE INDEX 'sazs_id_brand' ON 'sazs' ('id_brand');");
		db.execSQL("CREATE INDEX 'sazs_name' ON 'sazs' ('name');");
		db.execSQL("INSERT INTO `sazs` (_id,id_brand,name,adr) VALUES (1,1,'','');");

		//страховки
		createInsurances(db);

		//масла
		createOils(db);

		//фискальник азс
		createFN(db);

		//дела
		createToDo(db);
		updateToDo_8_to_9(db);
		updateToDo10_to_11(db);

		// This gives the blank priority row sort key 100 so that it sorts after the real
		// priorities.
		update11_to_12(db);

		createConsums(db);

		// This step needs sinsurance_companies from createInsurances and scontractors from
		// createOils, and it drops the former. It must therefore run after both.
		update13_to_14(db);

		addCarInfo(db);

		createFNContractors(db);

		addCarNotes(db);

		update17_to_18(db);

		update18_to_19(db);

		// The incomes table must exist before update22_to_23, which adds photo_count to it.
		update19_to_20(db);

		update20_to_21(db);

		update21_to_22(db);

		update22_to_23(db);

		// Even on a fresh install, this scans external storage for document folders of cars 1 and
		// 2. It counts any files it finds under the old AutoLog/docs path.
		update23_to_24(db);

		update24_to_25(db);

		// The 25-to-26 and 26-to-27 steps are not called here. Fresh installs write their own
		// backup defaults below, and there is no old folder to rename. update9_to_10 and
		// updateOils_5_to_6 are also skipped because car row 2 was inserted directly and oils is
		// empty.
		update27_to_28(db);

		update28_to_29(db);

		update29_to_30(db);

		update30_to_31(db);

		//тут пихаем то что надо сразу при создании базы после обновлений

		//выбираем автомобиль - собственную машину
		//сохраняем его в настройках что бы в последсвтии не выполнять запрос
		SharedPreferences sharedPref = appContext.getSharedPreferences(
				appContext.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
		// Storing id_car 2 selects the own car created above as the current car.
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt("id_car",2);

		Calendar cal = Calendar.getInstance();

		// These are the same backup keys that autoBackupSetting25_to_26 writes. A fresh install
		// records the current date as the last backup and run dates, while the upgrade path writes
		// a fixed early date.
		editor.putInt("autobackup_period",1);
		editor.putBoolean("autobackup_to_device",true); //на устройство
		editor.putBoolean("autobackup_to_cloud",true); //в облако
		editor.putBoolean("autobackup_save_photos",true); //вместе с фотками
		editor.putBoolean("autobackap_enabled",true); //включено
		editor.putString("autobackup_last_date",new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime())); //дата последнего бэкапа
		editor.putString("autobackup_last_exec_date",new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime())); //дата запуска

		// commit writes to disk synchronously before onCreate returns. Its boolean result is not
		// checked.
		editor.commit();
	}

	/**
	 * The database passed in is already inside the framework's upgrade transaction, so a step that
	 * throws rolls back the schema changes made so far. The preference and folder steps are not
	 * part of that rollback.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The blocks are separate ifs rather than else-ifs, so after one block advances the
		// counter, the next block also matches. For example, oldVersion 28 runs the 28-to-29 step,
		// then the 29-to-30 step, then the 30-to-31 step.
		int version = oldVersion;

		// Version 1 stored the car only as free text in fuels.car. This block introduces the scars
		// table and the id_car link.
		if (version == 1) {

			db.execSQL("alter table " + TABLE + " add column id_car integer default 1;");

			// Existing rows point at car row 1 until the name match below reassigns them.
			db.execSQL("update " + TABLE + " set id_car = 1;");

			db.execSQL("CREATE INDEX 'd_fuel' ON '" + TABLE + "' ('d_fuel');");
			db.execSQL("CREATE INDEX 'id_car' ON '" + TABLE + "' ('id_car');");

			db.execSQL("CREATE TABLE scars (_id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT DEFAULT \"\",gosnumber TEXT DEFAULT \"\", vin TEXT DEFAULT \"\");");
			db.execSQL("CREATE INDEX 'name' ON 'scars' ('name');");

			db.execSQL("INSERT INTO `scars` (_id,name,gosnumber,vin) VALUES (1,'" + appContext.getResources().getString(R.string.rs_all_cars) + "','','');");

			ContentValues record = new ContentValues();
			// The condition car > ' ' skips empty names, and GROUP BY yields each distinct name
			// once. The names are inserted after row 1, so two names "A" and "B" receive ids 2 and
			// 3.
			Cursor cur_cars = db.rawQuery("SELECT car from " + TABLE + " WHERE car > ' ' GROUP BY car", null);

			if (cur_cars!=null) {
				if (cur_cars.getCount() > 0) {

					cur_cars.moveToFirst();

					while (!cur_cars.isAfterLast()) {

						record.clear();

						record.put("name", cur_cars.getString(cur_cars.getColumnIndex("car")));

						db.insert("scars", null, record);

						cur_cars.moveToNext();
					}

				}
			}
			cur_cars.close();

			// Each fuel row with a non-empty car gets the id of the car row with the same name.
			// Names were deduplicated, so the subquery finds one row. Rows with an empty car keep
			// id 1.
			db.execSQL("update " + TABLE + " set id_car = (select scars._id from scars where scars.name=" + TABLE + ".car) where " + TABLE + ".car!=\"\";");

			version = 2;
		}

		// Version 2 kept the station as one free-text field. This block splits it into a station
		// table and a brand table and links fuels to both.
		if (version == 2) {

			db.execSQL("alter table " + TABLE + " add column id_brand integer default 1;");
			db.execSQL("alter table " + TABLE + " add column id_azs integer default 1;");

			db.execSQL("CREATE INDEX 'id_brand' ON '" + TABLE + "' ('id_brand');");
			db.execSQL("CREATE INDEX 'id_azs' ON '" + TABLE + "' ('id_azs');");

			db.execSQL("DROP TABLE IF EXISTS sazs");
			// name1 keeps the original free text of each station so that fuel rows can be matched
			// back to it after name and adr are rewritten.
			db.execSQL("CREATE TABLE sazs (_id INTEGER PRIMARY KEY AUTOINCREMENT,id_brand integer default 1,name TEXT DEFAULT \"\",name1 TEXT DEFAULT \"\",adr TEXT DEFAULT \"\" );");
			db.execSQL("CREATE INDEX 'sazs_id_brand' ON 'sazs' ('id_brand');");
			db.execSQL("CREATE INDEX 'sazs_name' ON 'sazs' ('name');");
			db.execSQL("INSERT INTO `sazs` (_id,id_brand,name,adr) VALUES (1,1,'','');");

			ContentValues record = new ContentValues();
			Cursor cur_azs = db.rawQuery("SELECT azs from " + TABLE + " WHERE azs > ' ' GROUP BY azs", null);

			if (cur_azs!=null) {

				if (cur_azs.getCount() > 0) {

					cur_azs.moveToFirst();

					while (!cur_azs.isAfterLast()) {

						String adrname=cur_azs.getString(cur_azs.getColumnIndex("azs"));
						// The first space-separated token is kept as a brand candidate in adr, and
						// the remainder becomes the station name. For example, "X Main st 5" gives
						// adr "X" and name "Main st 5". A single-word value "X" gives adr "X" and
						// an empty name.
						String[] adr=adrname.split(" ");
						// replaceFirst takes its first argument as a regular expression, not as
						// literal text.
						String name=adrname.replaceFirst(adr[0], "");

						record.clear();

						record.put("name", name.trim());
						record.put("name1", cur_azs.getString(cur_azs.getColumnIndex("azs")));
						record.put("adr", adr[0]);

						db.insert("sazs", null, record);

						cur_azs.moveToNext();
					}

				}

			}

			cur_azs.close();

			db.execSQL("DROP TABLE IF EXISTS sbrands");
			db.execSQL("CREATE TABLE sbrands (_id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT DEFAULT \"\");");
			db.execSQL("CREATE INDEX 'sbrands_name' ON 'sbrands' ('name');");
			db.execSQL("INSERT INTO `sbrands` (_id,name) VALUES (1,'');");

			// Each distinct non-blank first token becomes one brand row. The ids start at 2
			// because the blank row 1 was inserted just before.
			cur_azs = db.rawQuery("SELECT * from sazs WHERE adr > ' ' GROUP BY adr", null);

			if (cur_azs!=null) {

				if (cur_azs.getCount() > 0) {

					cur_azs.moveToFirst();

					while (!cur_azs.isAfterLast()) {

						record.clear();

						record.put("name", cur_azs.getString(cur_azs.getColumnIndex("adr")));

						db.insert("sbrands", null, record);

						cur_azs.moveToNext();
					}

				}

			}

			cur_azs.close();

			//переносим отредастированные первые части в таблицу азс в адр
			db.execSQL("update sazs set id_brand = (select sbrands._id from sbrands where sbrands.name=sazs.adr) where _id!=1;");
			db.execSQL("update sazs set adr = '';");

			// Fuel rows are linked through name1. A row whose azs is empty matches the placeholder
			// station, whose name1 is also empty, and gets ids 1 and 1. A row that matches no
			// name1 gets NULL, because the subquery returns no row.
			db.execSQL("update " + TABLE + " set id_brand = (select sazs.id_brand from sazs where sazs.name1=" + TABLE + ".azs);");
			db.execSQL("update " + TABLE + " set id_azs = (select sazs._id from sazs where sazs.name1=" + TABLE + ".azs);");

			version = 3;

		}

		// Steps 3 through 8 create whole new tables (insurances, oils, fiscal numbers, to-do) or
		// reshape oil data. The to-do status and priority lookups arrive in the 8-to-9 step.
		if (version == 3) {

			//страховки
			createInsurances(db);

			version = 4;
		}

		if (version == 4) {

			//масла
			createOils(db);

			version = 5;
		}

		if (version == 5) {

			//масла 2
			updateOils_5_to_6(db);

			version = 6;
		}

		if (version == 6) {

			//фискальник азс
			createFN(db);

			version = 7;
		}

		if (version == 7) {

			//дела
			createToDo(db);

			version = 8;
		}

		if (version == 8) {

			//дела
			updateToDo_8_to_9(db);

			version = 9;
		}

		// This adds the own-car row only when no named cars exist. See update9_to_10.
		if (version == 9) {

			//собственная машина
			update9_to_10(db);

			version = 10;
		}

		if (version == 10) {

			//дела
			updateToDo10_to_11(db);

			version = 11;
		}

		if (version == 11) {

			//дела
			update11_to_12(db);

			version = 12;
		}

		if (version == 12) {

			//расходы
			createConsums(db);

			version = 13;
		}

		if (version == 13) {

			//расходы
			update13_to_14(db);

			version = 14;
		}

		if (version == 14) {

			//данные авто
			addCarInfo(db);

			version = 15;
		}

		if (version == 15) {

			//фнс
			createFNContractors(db);

			version = 16;
		}

		if (version == 16) {

			//addCarNotes
			addCarNotes(db);

			version = 17;
		}

		if (version == 17) {
			//update17_to_18
			update17_to_18(db);

			version = 18;
		}

		if (version == 18) {
			//update18_to_19
			update18_to_19(db);

			version = 19;
		}

		if (version == 19) {
			//update19_to_20
			update19_to_20(db);

			version = 20;
		}

		if (version == 20) {
			update20_to_21(db);

			version = 21;
		}

		if (version == 21) {
			update21_to_22(db);

			version = 22;
		}

		if (version == 22) {
			update22_to_23(db);

			version = 23;
		}

		if (version == 23) {
			update23_to_24(db);

			version = 24;
		}

		if (version == 24) {
			update24_to_25(db);

			version = 25;
		}

		// This step and the next touch preferences and files only. They do not change the database
		// schema.
		if (version == 25) {
			autoBackupSetting25_to_26();

			version = 26;
		}

		if (version == 26) {
			renameAppDir26_to_27();

			version = 27;
		}

		//add remember_value
		if (version == 27) {
			update27_to_28(db);

			version = 28;
		}

		//add is_expanded to todo
		if (version == 28) {
			update28_to_29(db);

			version = 29;
		}

		//update29_to_30
		if (version == 29) {
			update29_to_30(db);

			version = 30;
		}

		//update30_to_31
		if (version == 30) {
			// The last block does not advance version because nothing after it reads the counter.
			// A later step would need version set to 31 here before its own block.
			update30_to_31(db);
		}

	}

	/**
	 * The tables are dropped and recreated, so running this on a database that already holds
	 * insurance data erases that data. insurances is created with remember_value already in place.
	 * Type row 1 and company row 1 are blank placeholders for the default ids of 1.
	 */
	public void createInsurances(SQLiteDatabase db) {

		db.execSQL("DROP TABLE IF EXISTS insurances");
		// is_actual has no declared type, so SQLite gives it no type affinity. It still defaults
		// to 1.
		db.execSQL("CREATE TABLE insurances (_id INTEGER PRIMARY KEY AUTOINCREMENT,num_polis TEXT DEFAULT \"\",d_polis TEXT DEFAULT \"\",is_actual default 1,d_begin TEXT DEFAULT \"\",d_end TEXT DEFAULT \"\",object_type INTEGER DEFAULT 1,object_name TEXT DEFAULT \"\",id_object INTEGER DEFAULT 1,id_insurance INTEGER DEFAULT 1,id_company INTEGER DEFAULT 1,cost TEXT DEFAULT \"\",num_of_pay INTEGER DEFAULT 1,cost_year TEXT DEFAULT \"\",cost_begin TEXT DEFAULT \"\",cost_end TEXT DEFAULT \"\",notes TEXT DEFAULT \"\",franchise TEXT DEFAULT \"\",conditions TEXT DEFAULT \"\",contacts TEXT DEFAULT \"\",remember_value TEXT DEFAULT \"\");");
		db.execSQL("CREATE INDEX 'insurances_id_object' ON 'insurances' ('id_object');");
		db.execSQL("CREATE INDEX 'insurances_id_insurance' ON 'insurances' ('id_insurance');");
		db.execSQL("CREATE INDEX 'insurances_id_company' ON 'insurances' ('id_company');");
		db.execSQL("CREATE INDEX 'insurances_d_end' ON 'insurances' ('d_end');");

		db.execSQL("DROP TABLE IF EXISTS sinsurance_companies");
		db.execSQL("CREATE TABLE sinsurance_companies (_id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT DEFAULT \"\");");
		db.execSQL("CREATE INDEX 'sinsurance_companies_name' ON 'sinsurance_companies' ('name');");
		db.execSQL("INSERT INTO `sinsurance_companies` (_id,name) VALUES (1,'');");

		db.execSQL("DROP TABLE IF EXISTS sinsurance");
		db.execSQL("CREATE TABLE sinsurance (_id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT DEFAULT \"\");");
		db.execSQL("CREATE INDEX 'sinsurance_name' ON 'sinsurance' ('name');");
		db.execSQL("INSERT INTO `sinsurance` (_id,name) VALUES (1,'');");
		// After the explicit row 1, autoincrement assigns these three localized types ids 2, 3 and
		// 4, in that order.
		db.execSQL("INSERT INTO `sinsurance` (name) VALUES ('" + appContext.getResources().getString(R.string.dbs_dosago) + "');");
		db.execSQL("INSERT INTO `sinsurance` (name) VALUES ('" + appContext.getResources().getString(R.string.dbs_kasko) + "');");
		db.execSQL("INSERT INTO `sinsurance` (name) VALUES ('" + appContext.getResources().getString(R.string.dbs_osago) + "');");

	}

	/**
	 * Besides oils, this creates scontractors, the contractor list that the expense, to-do and
	 * insurance steps later write into or point at. Row 1 is the blank default.
	 */
	public void createOils(SQLiteDatabase db) {

		db.execSQL("DROP TABLE IF EXISTS oils");
		db.execSQL("CREATE TABLE oils (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"d_operation TEXT DEFAULT \"\"," +
				"operation TEXT DEFAULT \"\"," +
				"id_car INTEGER DEFAULT 1," +
				"v_add TEXT DEFAULT \"\"," +
				"probeg TEXT DEFAULT \"\"," +
				"probeg_delta TEXT DEFAULT \"\"," +
				"probeg_next TEXT DEFAULT \"\"," +
				"probeg_prev TEXT DEFAULT \"\"," +
				"month_delta TEXT DEFAULT \"\"," +
				"month_next TEXT DEFAULT \"\"," +
				"month_prev TEXT DEFAULT \"\"," +
				"level_begin TEXT DEFAULT \"\"," +
				"level_end TEXT DEFAULT \"\"," +
				"id_contractor INTEGER DEFAULT 1," +
				"oil_name TEXT DEFAULT \"\"," +
				"oil_code TEXT DEFAULT \"\");");

		db.execSQL("CREATE INDEX 'oils_d_operation' ON 'oils' ('d_operation');");
		db.execSQL("CREATE INDEX 'oils_id_car' ON 'oils' ('id_car');");
		db.execSQL("CREATE INDEX 'oils_id_contractor' ON 'oils' ('id_contractor');");
		db.execSQL("CREATE INDEX 'oils_operation' ON 'oils' ('operation');");

		db.execSQL("DROP TABLE IF EXISTS scontractors");
		db.execSQL("CREATE TABLE scontractors (_id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT DEFAULT \"\");");
		db.execSQL("CREATE INDEX 'scontractors_name' ON 'scontractors' ('name');");
		db.execSQL("INSERT INTO `scontractors` (_id,name) VALUES (1,'');");

	}

	/**
	 * The match uses the current localized text of the control operation, so only rows whose
	 * operation text equals that string move their value from level_begin to level_end.
	 */
	public void updateOils_5_to_6(SQLiteDatabase db) {

		db.execSQL("update oils set level_end=level_begin, level_begin=\"\" where operation=\"" + appContext.getResources().getString(R.string.rs_control) + "\"");

	}

	/**
	 * The unique index on name makes an insert with a name already in the table fail with a
	 * constraint error, so each name maps to one station id. id_azs defaults to 0, not 1.
	 */
	public void createFN(SQLiteDatabase db) {

		db.execSQL("DROP TABLE IF EXISTS sazs_fn");
		db.execSQL("CREATE TABLE sazs_fn (_id INTEGER PRIMARY KEY AUTOINCREMENT,id_azs integer default 0,name TEXT DEFAULT \"\");");
		db.execSQL("CREATE INDEX 'sazs_fn_id_azs' ON 'sazs_fn' ('id_azs');");
		db.execSQL("CREATE UNIQUE INDEX 'sazs_fn_name' ON 'sazs_fn' ('name');");

	}

	/**
	 * Status and priority start here as free text. updateToDo_8_to_9 adds id-based lookups next to
	 * them.
	 */
	public void createToDo(SQLiteDatabase db) {

		db.execSQL("DROP TABLE IF EXISTS todo");
		db.execSQL("CREATE TABLE todo (_id INTEGER PRIMARY KEY AUTOINCREMENT,id_car INTEGER DEFAULT 1,title TEXT DEFAULT \"\",status TEXT DEFAULT \"\",prioritet TEXT DEFAULT \"\",d_begin TEXT DEFAULT \"\",probeg_begin TEXT DEFAULT \"\",notes_begin TEXT DEFAULT \"\",d_end TEXT DEFAULT \"\",probeg_end TEXT DEFAULT \"\",cost_work TEXT DEFAULT \"\",cost_material TEXT DEFAULT \"\",cost TEXT DEFAULT \"\",id_contractor INTEGER DEFAULT 1,id_seller INTEGER DEFAULT 1,notes_end TEXT DEFAULT \"\");");

		db.execSQL("CREATE INDEX 'todo_id_car' ON 'todo' ('id_car');");
		db.execSQL("CREATE INDEX 'todo_d_begin' ON 'todo' ('d_begin');");
		db.execSQL("CREATE INDEX 'todo_d_end' ON 'todo' ('d_end');");
		db.execSQL("CREATE INDEX 'todo_status' ON 'todo' ('status');");
		db.execSQL("CREATE INDEX 'todo_prioritet' ON 'todo' ('prioritet');");
		db.execSQL("CREATE INDEX 'todo_probeg_begin' ON 'todo' ('probeg_begin');");
		db.execSQL("CREATE INDEX 'todo_probeg_end' ON 'todo' ('probeg_end');");
		db.execSQL("CREATE INDEX 'todo_id_contractor' ON 'todo' ('id_contractor');");
		db.execSQL("CREATE INDEX 'todo_id_seller' ON 'todo' ('id_seller');");
	}

	public void updateToDo_8_to_9(SQLiteDatabase db) {

		// The new link columns default to 1, the blank entry in each lookup table.
		db.execSQL("alter table todo add column id_status integer default 1;");
		db.execSQL("alter table todo add column id_prioritet integer default 1;");

		db.execSQL("CREATE INDEX 'todo_id_status' ON 'todo' ('id_status');");
		db.execSQL("CREATE INDEX 'todo_id_prioritet' ON 'todo' ('id_prioritet');");

		db.execSQL("DROP TABLE IF EXISTS stodo_status");
		db.execSQL("CREATE TABLE stodo_status (_id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT DEFAULT \"\",nsort INTEGER DEFAULT 1);");
		db.execSQL("CREATE INDEX 'stodo_status_nsort' ON 'stodo_status' ('nsort');");

		// The nsort values equal the ids, so sorting by nsort keeps the order blank, waiting,
		// processing, finished.
		db.execSQL("INSERT INTO 'stodo_status' (_id,name,nsort) VALUES (1,'',1);");
		db.execSQL("INSERT INTO 'stodo_status' (_id,name,nsort) VALUES (2,'" + appContext.getResources().getString(R.string.dbs_waiting) + "',2);");
		db.execSQL("INSERT INTO 'stodo_status' (_id,name,nsort) VALUES (3,'" + appContext.getResources().getString(R.string.dbs_processing) + "',3);");
		db.execSQL("INSERT INTO 'stodo_status' (_id,name,nsort) VALUES (4,'" + appContext.getResources().getString(R.string.dbs_finished) + "',4);");

		// Rows whose status text equals one of the localized names get the matching id. Any other
		// text stays at 1.
		db.execSQL("update todo set id_status=2 where status=\"" + appContext.getResources().getString(R.string.dbs_waiting) + "\"");
		db.execSQL("update todo set id_status=3 where status=\"" + appContext.getResources().getString(R.string.dbs_processing) + "\"");
		db.execSQL("update todo set id_status=4 where status=\"" + appContext.getResources().getString(R.string.dbs_finished) + "\"");


		db.execSQL("DROP TABLE IF EXISTS stodo_prioritet");
		db.execSQL("CREATE TABLE stodo_prioritet (_id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT DEFAULT \"\",nsort INTEGER DEFAULT 1);");

		db.execSQL("CREATE INDEX 'stodo_prioritet_nsort' ON 'stodo_prioritet' ('nsort');");

		db.execSQL("INSERT INTO 'stodo_prioritet' (_id,name,nsort) VALUES (1,'',1);");
		db.execSQL("INSERT INTO 'stodo_prioritet' (_id,name,nsort) VALUES (2,'" + appContext.getResources().getString(R.string.dbs_quickly) + "',2);");
		db.execSQL("INSERT INTO 'stodo_prioritet' (_id,name,nsort) VALUES (3,'" + appContext.getResources().getString(R.string.dbs_high) + "',3);");
		db.execSQL("INSERT INTO 'stodo_prioritet' (_id,name,nsort) VALUES (4,'" + appContext.getResources().getString(R.string.dbs_avg) + "',4);");
		db.execSQL("INSERT INTO 'stodo_prioritet' (_id,name,nsort) VALUES (5,'" + appContext.getResources().getString(R.string.dbs_low) + "',5);");

		// Existing priorities are matched against the dbs_update_* strings, which are separate
		// resources from the names inserted above. Rows that match none of them keep id 1.
		db.execSQL("update todo set id_prioritet=2 where prioritet=\"" + appContext.getResources().getString(R.string.dbs_update_quickly) + "\"");
		db.execSQL("update todo set id_prioritet=3 where prioritet=\"" + appContext.getResources().getString(R.string.dbs_update_high) + "\"");
		db.execSQL("update todo set id_prioritet=4 where prioritet=\"" + appContext.getResources().getString(R.string.dbs_update_avg) + "\"");
		db.execSQL("update todo set id_prioritet=5 where prioritet=\"" + appContext.getResources().getString(R.string.dbs_update_low) + "\"");

	}

	/**
	 * A count of exactly one means the scars table holds only the "all cars" row, because the
	 * 1-to-2 step found no car names. If the user already has named cars, the method changes
	 * nothing.
	 */
	public void update9_to_10(SQLiteDatabase db) {

		Cursor cur = db.rawQuery("SELECT * from scars", null);
		if (cur!=null) {

			if (cur.getCount() == 1) {

				//добавляем собственную машину
				db.execSQL("INSERT INTO `scars` (_id,name,gosnumber,vin) VALUES (2,'" + appContext.getResources().getString(R.string.rs_my_car) + "','','');");

				//все записи переносим на собственную машину
				db.execSQL("update fuels set id_car = 2;");
				//страховка
				db.execSQL("update insurances  set id_object = 2 where object_type=1;");
				db.execSQL("update oils set id_car = 2;");
				db.execSQL("update todo set id_car = 2;");

				//выбираем автомобиль - собственную машину
				SharedPreferences sharedPref = appContext.getSharedPreferences(
						appContext.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPref.edit();
				// This selects the new own car as the current car. It mirrors the preference that
				// onCreate writes.
				editor.putInt("id_car", 2);
				editor.commit();

			}
		}
		cur.close();

	}

	public void updateToDo10_to_11(SQLiteDatabase db) {

		// Priority 2 is deleted and its items move to 3, so no to-do item points at a missing
		// priority row.
		db.execSQL("DELETE FROM 'stodo_prioritet' WHERE _id=2;");
		db.execSQL("update todo set id_prioritet=3 where id_prioritet=2;");

	}

	public void update11_to_12(SQLiteDatabase db) {

		// With nsort 100, the blank priority sorts after rows 3 to 5, whose nsort values are 3 to
		// 5.
		db.execSQL("update stodo_prioritet set nsort=100 where _id=1");

	}

	/**
	 * probeg and cost are INTEGER here, while most other tables keep them as TEXT. Group ids run 1
	 * and 3 to 15, leaving 2 unused. Subgroup 3 is tagged with type 'oil'.
	 */
	public void createConsums(SQLiteDatabase db) {

		db.execSQL("DROP TABLE IF EXISTS consums;");
		db.execSQL("CREATE TABLE consums(\n" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
				"id_car INTEGER DEFAULT 1,\n" +
				"id_group INTEGER DEFAULT 1,\n" +
				"id_subgroup INTEGER DEFAULT 1,\n" +
				"id_contractor INTEGER DEFAULT 1,\n" +
				"d_consum TEXT DEFAULT \"\",\n" +
				"notes TEXT DEFAULT \"\",\n" +
				"probeg INTEGER DEFAULT 0,\n" +
				"cost INTEGER DEFAULT 0,\n" +
				"account TEXT DEFAULT \"\"\n" +
				");");

		db.execSQL("DROP TABLE IF EXISTS sconsum_groups;");
		db.execSQL("CREATE TABLE sconsum_groups (\n" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
				"name TEXT DEFAULT \"\",\n" +
				"type TEXT DEFAULT \"\",\n" +
				"nsort  INTEGER DEFAULT 0,\n" +
				"is_actual INTEGER DEFAULT 1\n" +
				");");

		db.execSQL("DROP TABLE IF EXISTS sconsum_subgroups;\n");
		db.execSQL("CREATE TABLE sconsum_subgroups (\n" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
				"id_group INTEGER DEFAULT 1,\n" +
				"name TEXT DEFAULT \"\",\n" +
				"type TEXT DEFAULT \"\",\n" +
				"nsort  INTEGER DEFAULT 0,\n" +
				"is_actual INTEGER DEFAULT 1\n" +
				");");

		db.execSQL("INSERT INTO `sconsum_groups` \n" +
				"(_id,name) VALUES\n" +
				"(1,''),\n" +
				"(3,'" + appContext.getResources().getString(R.string.dbs_reglament) + "'),\n" +
				"(4,'" + appContext.getResources().getString(R.string.dbs_repair) + "'),\n" +
				"(5,'" + appContext.getResources().getString(R.string.dbs_parts) + "'),\n" +
				"(6,'" + appContext.getResources().getString(R.string.dbs_washing) + "'),\n" +
				"(7,'" + appContext.getResources().getString(R.string.dbs_parking) + "'),\n" +
				"(8,'" + appContext.getResources().getString(R.string.dbs_toll_roads) + "'),\n" +
				"(9,'" + appContext.getResources().getString(R.string.dbs_wheels) + "'),\n" +
				"(10,'" + appContext.getResources().getString(R.string.dbs_fines) + "'),\n" +
				"(11,'" + appContext.getResources().getString(R.string.dbs_insurances) + "'),\n" +
				"(12,'" + appContext.getResources().getString(R.string.dbs_taxes) + "'),\n" +
				"(13,'" + appContext.getResources().getString(R.string.dbs_credit) + "'),\n" +
				"(14,'" + appContext.getResources().getString(R.string.dbs_tuning) + "'),\n" +
				"(15,'" + appContext.getResources().getString(R.string.dbs_other_consums) + "');");

		db.execSQL("INSERT INTO `sconsum_subgroups` \n" +
				"(_id,id_group,name,type) VALUES\n" +
				"(1,1,'',''),\n" +
				"(2,3,'" + appContext.getResources().getString(R.string.dbs_reglament_full) + "',''),\n" +
				"(3,3,'" + appContext.getResources().getString(R.string.dbs_engine_oil) + "','oil');");

		//перекидываем ремонт
		db.execSQL("insert into consums (\n" +
				"id_car,\n" +
				"d_consum,\n" +
				"notes,\n" +
				"probeg,\n" +
				"id_contractor,\n" +
				"cost\n" +
				")\n" +
				"SELECT\n" +
				"id_car,\n" +
				"d_end as d_consum,\n" +
				"title || ' ' || notes_begin ||  ' ' || notes_end as notes,\n" +
				"probeg_end as probeg,\n" +
				"id_contractor,\n" +
				"cost_work as cost\n" +
				"from todo\n" +
				"where cost_work > 0;\n");

		//перекидываем стоимость запчастей
		db.execSQL("insert into consums (\n" +
				"id_car,\n" +
				"d_consum,\n" +
				"id_group,\n" +
				"notes,\n" +
				"probeg,\n" +
				"id_contractor,\n" +
				"cost\n" +
				")\n" +
				"SELECT \n" +
				"id_car,\n" +
				"d_end as d_consum,\n" +
				"5 as id_group,\n" +
				"title || ' ' || notes_begin || ' ' || notes_end as notes,\n" +
				"probeg_end as probeg,\n" +
				"id_seller,\n" +
				"cost_material as cost\n" +
				"FROM todo\n" +
				"where cost_material > 0;");

	}

	/**
	 * This moves insurance companies into scontractors. Each insurance row's id_company is
	 * temporarily rewritten to the negated new contractor id so that a later pass cannot match an
	 * already-moved row. For example, company 2 becomes contractor 5, so its rows become -5. If
	 * company 5 then becomes contractor 7, only rows still at 5 become -7. The final update flips
	 * all negative values to positive.
	 */
	public void update13_to_14(SQLiteDatabase db) {

		//пополняем список расходов
		db.execSQL("INSERT INTO `sconsum_groups` \n" +
				"(_id,name) VALUES\n" +
				"(16,'Расходники');");

		//добавляем индексы в расходы
		db.execSQL("CREATE INDEX 'consums_d_consum' ON 'consums' ('d_consum');");
		db.execSQL("CREATE INDEX 'consums_id_car' ON 'consums' ('id_car');");
		db.execSQL("CREATE INDEX 'consums_id_group' ON 'consums' ('id_group');");
		db.execSQL("CREATE INDEX 'consums_id_subgroup' ON 'consums' ('id_subgroup');");
		db.execSQL("CREATE INDEX 'consums_id_contractor' ON 'consums' ('id_contractor');");
		db.execSQL("CREATE INDEX 'consums_probeg' ON 'consums' ('probeg');");
		//сортировки
		db.execSQL("CREATE INDEX 'sconsum_groups_name' ON 'sconsum_groups' ('name');");
		db.execSQL("CREATE INDEX 'sconsum_subgroups_name' ON 'sconsum_subgroups' ('name');");

		//перекидываем список страховых компаний в контрагентов
		ContentValues record = new ContentValues();

		// The condition _id > 1 skips the blank company. Insurances that point at 1 keep 1, which
		// is also the blank row in scontractors.
		Cursor cur = db.rawQuery("SELECT * FROM sinsurance_companies WHERE _id > 1", null);
		if (cur!=null) {

			if (cur.getCount() > 0) {

				cur.moveToFirst();

				while (!cur.isAfterLast()) {
					Integer _id = cur.getInt(cur.getColumnIndex("_id"));
					String name = cur.getString(cur.getColumnIndex("name"));

					record.clear();

					record.put("name", name.trim());

					// db.insert returns the autoincrement id of the new contractor row, which is
					// then negated in the update below.
					Long id_contractor = db.insert("scontractors", null, record);
					db.execSQL("update insurances set id_company=" + (-id_contractor) + " where id_company=" + _id + ";");
					cur.moveToNext();
				}
			}

		}
		cur.close();

		db.execSQL("update insurances set id_company=-id_company where id_company<0;");

		// After the ids are rewritten, insurances.id_company refers to scontractors, so the old
		// company table is dropped.
		db.execSQL("DROP TABLE IF EXISTS sinsurance_companies");

	}

	public void addCarInfo(SQLiteDatabase db) {

		db.execSQL("alter table scars add column d_car TEXT DEFAULT \"\";");//Дата авто
		db.execSQL("alter table scars add column d_vipusk TEXT DEFAULT \"\";");//Дата выпуска авто
		db.execSQL("alter table scars add column cost_car_begin TEXT DEFAULT \"\";");//начальная стоимость авто.

		db.execSQL("alter table scars add column d_certificate TEXT DEFAULT \"\";");//серия св-ва ТС
		db.execSQL("alter table scars add column n_certificate TEXT DEFAULT \"\";");//номер св-ва ТС

	}

	public void createFNContractors(SQLiteDatabase db) {

		db.execSQL("DROP TABLE IF EXISTS scontractors_fn");
		db.execSQL("CREATE TABLE scontractors_fn (_id INTEGER PRIMARY KEY AUTOINCREMENT,id_contractor integer default 0,name TEXT DEFAULT \"\");");

		db.execSQL("CREATE INDEX 'scontractors_fn_id_contractor' ON 'scontractors_fn' ('id_contractor');");
		db.execSQL("CREATE UNIQUE INDEX 'scontractors_fn_name' ON 'scontractors_fn' ('name');");

	}

	public void addCarNotes(SQLiteDatabase db) {

		db.execSQL("alter table scars add column notes TEXT DEFAULT \"\";"); //заметки по авто

	}

	/**
	 * Besides adding the contact columns, this resets the contractor and seller links of every
	 * to-do item to the blank row 1.
	 */
	public void update17_to_18(SQLiteDatabase db) {

		db.execSQL("alter table scontractors add column phone TEXT DEFAULT \"\";");
		db.execSQL("alter table scontractors add column address TEXT DEFAULT \"\";");
		db.execSQL("alter table scontractors add column notes TEXT DEFAULT \"\";");

		db.execSQL("update todo set id_contractor=1,id_seller=1;");

	}

	/**
	 * v_tank defaults to 0 for every existing car.
	 */
	public void update18_to_19(SQLiteDatabase db) {

		//велечина бака авто
		db.execSQL("alter table scars add column v_tank INTEGER DEFAULT 0;");

		//уровень бака при заправке
		db.execSQL("alter table fuels add column level_fuel NUMERIC DEFAULT 0.00;");

		//выставляем level_fuel из бывшего полного бака 0 или 1
		db.execSQL("update fuels set level_fuel = is_fulltank;");

	}

	/**
	 * Unlike the other tables, incomes defaults id_car to 2, the own car. The table is dropped
	 * first, so rerunning this step empties it.
	 */
	public void update19_to_20(SQLiteDatabase db) {

		//таблица доходов
		db.execSQL("DROP TABLE IF EXISTS incomes");
		db.execSQL("CREATE TABLE `incomes` (" +
				" `_id` INTEGER PRIMARY KEY AUTOINCREMENT," +
				" `id_car` INTEGER DEFAULT 2," +
				" `d_begin` TEXT DEFAULT \"\"," +
				" `probeg_begin` INTEGER DEFAULT 0," +
				" `level_fuel_begin` NUMERIC DEFAULT 0.00," +
				" `d_end` TEXT DEFAULT \"\"," +
				" `probeg_end` INTEGER DEFAULT 0," +
				" `level_fuel_end` NUMERIC DEFAULT 0.00," +
				" `cost` INTEGER DEFAULT 0," +
				" `id_client` INTEGER DEFAULT 1," +
				" `notes` TEXT DEFAULT \"\"," +
				" `v_fuel` NUMERIC DEFAULT 0.00" +
				" );");

		db.execSQL("CREATE INDEX `incomes_d_begin` ON `incomes` (" +
				"`d_begin` " +
				");");
		db.execSQL("CREATE INDEX `incomes_d_end` ON `incomes` (" +
				"`d_end` " +
				");");
		db.execSQL("CREATE INDEX `incomes_id_car` ON `incomes` (" +
				"`id_car` " +
				");");
		db.execSQL("CREATE INDEX `incomes_id_client` ON `incomes` (" +
				"`id_client` " +
				");");
		db.execSQL("CREATE INDEX `incomes_probeg_begin` ON `incomes` (" +
				"`probeg_begin` " +
				");");
		db.execSQL("CREATE INDEX `incomes_probeg_end` ON `incomes` (" +
				"`probeg_end` " +
				");");

	}

	public void update20_to_21(SQLiteDatabase db) {
		// автомобили добавляем одометр при покупке
		db.execSQL("alter table scars add column probeg_buy INTEGER DEFAULT 0;");

	}

	public void update21_to_22(SQLiteDatabase db) {
		// автомобили машина запас масла
		db.execSQL("alter table scars add column v_oil_range NUMERIC DEFAULT 1.00;");

	}

	//прикрепленные файлы
	public void update22_to_23(SQLiteDatabase db) {

		//colum photo_count
		db.execSQL("alter table consums add column photo_count INTEGER DEFAULT 0;");
		db.execSQL("alter table fuels add column photo_count INTEGER DEFAULT 0;");
		db.execSQL("alter table incomes add column photo_count INTEGER DEFAULT 0;");
		db.execSQL("alter table oils add column photo_count INTEGER DEFAULT 0;");
		db.execSQL("alter table todo add column photo_count INTEGER DEFAULT 0;");


	}

	//пересчитываем photo_count по списку файлов
	public void update23_to_24(SQLiteDatabase db) {

		//colum photo_count
		db.execSQL("update consums set photo_count = 0;");
		db.execSQL("update fuels set photo_count = 0;");
		db.execSQL("update incomes set photo_count = 0;");
		db.execSQL("update oils set photo_count = 0;");
		db.execSQL("update todo set photo_count = 0;");

		// - учитываем уже загруженные фоточки

		//каталоги документов
		String[] docsPaths={"consum","fuels","incomes","oils","todo"};
		// The two arrays are paired by index. Folder "consum" feeds table consums, and each of the
		// other folders shares its table's name.
		String[] tablePaths={"consums","fuels","incomes","oils","todo"};

		//перебираем все авто - для каждого проверяем существует ли папка с документами

		Cursor cur = db.rawQuery("SELECT * FROM scars", null);
		if (cur !=null) {
			if (cur.getCount() > 0) {

				cur.moveToFirst();
				while (!cur.isAfterLast()) {

					Integer v_id_car = cur.getInt(cur.getColumnIndex("_id"));

					//проходимся по 5 каталогам
					for (int i = 0; i < 5; i++) {

						String docsPath = docsPaths[i];
						String tablePath = tablePaths[i];

						// The path uses the folder name AutoLog, which renameAppDir26_to_27 later
						// renames. File.list returns null when the folder is missing, and the null
						// check skips that folder.
						File path = new File(Environment.getExternalStorageDirectory(), "AutoLog/docs/" + v_id_car.toString() + "/" + docsPath + "/");

						String[] files = path.list();

						if (files!=null) for (String file : files) {

							//по первой части имени - id_fuel открытой таблицы - вгоняем запись как "картинку"
							String[] id_file = file.split("_");

							// The id is bound as a parameter, while the table name comes only from
							// the fixed array above.
							db.execSQL("update " + tablePath + " set photo_count = photo_count+1 where _id = ?", new Object[]{id_file[0]});

						}
					}

					cur.moveToNext();
				}
			}
		}

		cur.close();

	}

	//добавляем нотеса по заправкам
	public void update24_to_25(SQLiteDatabase db) {
		db.execSQL("alter table fuels add column notes TEXT DEFAULT \"\";"); //заметки по заправкам

	}

	//добавляем умолчания для автобэкапа
	public void autoBackupSetting25_to_26() {
		SharedPreferences sharedPref = appContext.getSharedPreferences(
				appContext.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();

		editor.putInt("autobackup_period",1);
		editor.putBoolean("autobackup_to_device",true); //на устройство
		editor.putBoolean("autobackup_to_cloud",true); //в облако
		editor.putBoolean("autobackup_save_photos",true); //вместе с фотками
		editor.putBoolean("autobackap_enabled",true); //включено
		editor.putString("autobackup_last_date","2000-01-01"); //дата последнего бэкапа
		editor.putString("autobackup_last_exec_date","2000-01-01"); //дата запуска

		// Preferences are not part of the database transaction, so these values stay written even
		// if a later upgrade step fails.
		editor.commit();

	}

	//переименовываем папку для каталогов
	public void renameAppDir26_to_27() {

		String path = Environment.getExternalStorageDirectory().getPath();
		File folder = new File(path + "/AutoLog");
		if (folder.exists()) {
			folder.renameTo(new File(path + "/AutoLog_docs"));
		}

	}

	//добавляем remember_value в дела
	public void update27_to_28(SQLiteDatabase db) {
		db.execSQL("alter table todo add column remember_value TEXT DEFAULT \"\";");

	}

	//добавляем is_expanded для развернутых и свернутых дел
	public void update28_to_29(SQLiteDatabase db) {
		// The flag defaults to 0 for every existing item.
		db.execSQL("alter table todo add column is_expanded INTEGER DEFAULT 0;"); //развернуто ли дело

	}

	//добавляем колонку photo_count в страховки
	public void update29_to_30(SQLiteDatabase db) {
		db.execSQL("alter table insurances add column photo_count INTEGER DEFAULT 0;");

	}

	//добавляем колонку notes в масла
	public void update30_to_31(SQLiteDatabase db) {
		db.execSQL("alter table oils add column notes TEXT DEFAULT \"\";");

	}
}
