/*
 * Keeps the app's car database on the device. On startup it checks for a readable copy in the
 * app's databases directory, lets SQLiteOpenHelper run its version upgrade on an existing file,
 * and copies a prebuilt database from the assets when none is usable. createDataBase drives that
 * flow through checkDataBase, copyDataBase and checkSize, and reports false when the copy cannot
 * be opened or its size differs from the asset. openDataBase then opens its own read-write handle,
 * held in mDataBase and returned by getDataBase until close releases it. onUpgrade either deletes
 * very old files so they are recopied, or rebuilds the Car and Setup tables and applies cumulative
 * row changes through DataBaseAdapter.CarTable.
 */
package ru.daltalia.nfsworldperfparts.database;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ru.daltalia.nfsworldperfparts.NFSWorldPerfParts;
import ru.daltalia.nfsworldperfparts.model.Car;

/**
 * The private constructor is called only from DataBaseHolder, so all callers share the one
 * instance returned by getInstance.
 */
public class DataBaseHelper
extends SQLiteOpenHelper {

	private static final String LOG_TAG = DataBaseHelper.class.getSimpleName();

	/**
	 * The file name is DB_NAME plus DB_EXTENSION, giving NFSWPerfParts.db. That one name is used
	 * for the asset, for the copy on the device and for deleteDatabase.
	 */
	private static final String DB_NAME = "NFSWPerfParts";
	private static final String DB_EXTENSION = ".db";
	/**
	 * SQLiteOpenHelper stores this number as the database's version. When a device file carries a
	 * lower number, opening it calls onUpgrade with that old number and 11. Any new migration step
	 * therefore needs this raised, together with a matching oldVersion block in onUpgrade.
	 */
	private static final int DB_VERSION = 11;

	/**
	 * The path is relative to the APK's assets root, so the prebuilt file is read from
	 * assets/Databases/NFSWPerfParts.db.
	 */
	private static final String ASSETS_DB_PATH = "Databases"
			+ File.separator;

	/**
	 * This is computed once, when the class is initialised. NFSWorldPerfParts.getPackageContext()
	 * must therefore already return a context by the first use of this class. The value ends with
	 * a separator (the app data directory followed by /databases/), and every path here appends
	 * the file name to it.
	 */
	private static final String DB_PATH = NFSWorldPerfParts.getPackageContext().getApplicationInfo().dataDir
			+ File.separator + "databases"
			+ File.separator;

	/**
	 * Holds the read-write handle opened by openDataBase, which is separate from the connection
	 * SQLiteOpenHelper manages itself. It is null before openDataBase and again after close.
	 */
	private SQLiteDatabase mDataBase = null;

	/**
	 * Passes no cursor factory and DB_VERSION. SQLiteOpenHelper opens nothing here, so onCreate
	 * and onUpgrade run only once getWritableDatabase or getReadableDatabase is called, as
	 * createDataBase does.
	 */
	private DataBaseHelper() {
		super(NFSWorldPerfParts.getPackageContext(), DB_NAME + DB_EXTENSION, null, DB_VERSION);
	}

	/**
	 * The first call loads DataBaseHolder, which runs the constructor; later calls return the same
	 * object.
	 */
	public static DataBaseHelper getInstance() {
		return DataBaseHolder.INSTANCE;
	}

	/**
	 * Makes sure a usable, up-to-date file exists, and returns false only when a copy was needed
	 * and failed. On first launch no file is found, the asset is copied, and the result is true if
	 * the copy opens and matches the asset size. A file at version 5 is migrated in onUpgrade and
	 * returns true with no copy. A file at version 1 is deleted in onUpgrade and then recopied.
	 * Call this before openDataBase so the file is present.
	 */
	public boolean createDataBase()
			throws IOException {
		// Records whether a readable file existed before any upgrade, because onUpgrade may delete
		// it.
		boolean dbExist = checkDataBase();
		// Opening an existing database lets onCreate()/onUpgrade() run
		if (dbExist) {
			SQLiteDatabase dummyDb = null;
			// An SQLException from the open or the upgrade is swallowed. The file then stays as it
			// is, and the second checkDataBase call below decides what happens next.
			try {
				dummyDb = getWritableDatabase();
				if (dummyDb != null) {
					dummyDb.close();
				}
			} catch (SQLException e) {
			}
		}
		// Set only on the copy path, so a file that passes the check below is reported as good
		// without any size test.
		boolean badDb = false;
		// Checked again rather than reusing dbExist. It is false both on first launch and after
		// onUpgrade has deleted an old file, and either case falls into the copy.
		if (!checkDataBase()) {
			// Opening through the helper creates the databases directory and an empty file under
			// this name, which runs onCreate. Closing it frees that connection before copyDataBase
			// overwrites the file.
			SQLiteDatabase dummyDb = getReadableDatabase();
			if (dummyDb != null) {
				dummyDb.close();
			}
			// A failed copy is only logged here; the checks that follow turn it into a false
			// result.
			try {
				copyDataBase();
				Log.i(LOG_TAG, "Database :: Copied");
			} catch (IOException e) {
				Log.e(LOG_TAG, "Database :: Not copied");
				Log.w(LOG_TAG, "Error copying Database >> "+e.toString());
			}
			// Even a failed copy can leave behind the empty file created above, and that file
			// opens fine. The size test is what catches it: its length differs from the asset's,
			// so it is deleted and the result is false.
			if (checkDataBase()) {
				if (!checkSize()) {
					badDb = true;
					deleteDataBase();
				}
			} else {
				// No readable file exists after the copy, so there is nothing to delete and the
				// result is false.
				badDb = true;
			}
		} else {
			NFSWorldPerfParts.logIfDebug(Log.INFO, LOG_TAG, "Database already exists >> dbVersion = "+Integer.toString(DB_VERSION));
		}
		
		return !badDb;
	}
	
	/**
	 * Treats the file as present only if it exists and also opens read-only. An SQLException while
	 * opening is swallowed, so a file that will not open counts as absent and createDataBase
	 * replaces it by copying. The test connection is closed at once.
	 */
	private boolean checkDataBase() {
		File dbFile = new File(DB_PATH+DB_NAME+DB_EXTENSION);
		if (dbFile.exists()) {
			SQLiteDatabase checkDb = null;
			try {
				checkDb = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
			} catch (SQLException e) {
			}
			if (checkDb != null) {
				checkDb.close();
				NFSWorldPerfParts.logIfDebug(Log.VERBOSE, "dbFile", dbFile.getPath()+" :: "+Boolean.toString(true));
				return true;
			}
		}
		NFSWorldPerfParts.logIfDebug(Log.VERBOSE, "dbFile", dbFile.getPath()+" :: "+false);
		return false;
	}
	
	/**
	 * Compares the device file's length in bytes with the asset's size, as reported by available()
	 * on a freshly opened stream. Returns false when the file is missing or is not a regular file.
	 * It also returns false when the asset cannot be opened, because dbSize then stays -1 and no
	 * file length is negative.
	 */
	private boolean checkSize() {
		File dbFile = new File(DB_PATH+DB_NAME+DB_EXTENSION);
		if (dbFile.exists() && dbFile.isFile()) {
			int dbSize = -1;
			String assetName = DataBaseHelper.ASSETS_DB_PATH+DataBaseHelper.DB_NAME+DataBaseHelper.DB_EXTENSION;
			InputStream assetStream = null;
			try {
				assetStream = NFSWorldPerfParts.getPackageContext().getAssets()
						 .open(assetName);
				dbSize = assetStream.available();
			} catch (IOException e) {
				Log.e(LOG_TAG, "Error loading Database from Assets >> assets/"+assetName);
				Log.w(LOG_TAG, e.toString());
			} finally {
				if (assetStream != null) {
					try {
						assetStream.close();
					} catch (IOException e) {
						;
					}
				}
			}
			// Only an exact match passes. A file even one byte shorter than the asset fails here,
			// and createDataBase then deletes it.
			if (dbFile.length() == dbSize) {
				return true;
			}
			Log.w("dbFile", dbFile.getPath()+" :: "+"Bad File Size");
		}
		
		return false;
	}

	/**
	 * Streams the asset into DB_PATH in 1024-byte chunks, replacing any file already there. Any
	 * IOException, such as a missing asset, propagates to createDataBase, which logs it.
	 */
	private void copyDataBase()
			throws IOException {
		// Creates the databases directory when it is missing, so the FileOutputStream below can
		// open its path.
		File dbDir = new File(DB_PATH);
		if (!dbDir.exists()) {
			dbDir.mkdirs();
		}

		InputStream mInput = NFSWorldPerfParts.getPackageContext().getAssets()
				 .open(ASSETS_DB_PATH+DB_NAME+DB_EXTENSION);
		OutputStream mOutput = new FileOutputStream(DB_PATH+DB_NAME+DB_EXTENSION);
		byte[] mBuffer = new byte[1024];
		int mLength;
		// read returns -1 at the end of the stream, which ends the loop. Each write passes only
		// the mLength bytes actually read, so a final partial chunk adds no stale bytes from the
		// previous read.
		while ((mLength = mInput.read(mBuffer))>0) {
			mOutput.write(mBuffer, 0, mLength);
		}
		mOutput.flush();
		mOutput.close();
		mInput.close();
	}

	/**
	 * Opens the copied file read-write into mDataBase, where getDataBase hands it out. It expects
	 * createDataBase to have put the file in place first.
	 */
	public boolean openDataBase()
			throws SQLException {
		String path = DB_PATH+DB_NAME+DB_EXTENSION;
		mDataBase = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
		NFSWorldPerfParts.logIfDebug(Log.VERBOSE, "dbFullPath", path);
		
		return mDataBase != null;
	}

	/**
	 * Context.deleteDatabase resolves the name inside the app's databases directory, the same file
	 * DB_PATH points to, and returns false if nothing was deleted. createDataBase uses it to drop
	 * a copy of the wrong size, and onUpgrade uses it to drop version-1 files.
	 */
	public boolean deleteDataBase()
			throws SQLException {
		return NFSWorldPerfParts.getPackageContext().deleteDatabase(DB_NAME+DB_EXTENSION);
	}

	/**
	 * Returns null until openDataBase succeeds, and again after close.
	 */
	public SQLiteDatabase getDataBase() {
		return mDataBase;
	}

	/**
	 * Closes both the handle from openDataBase and, through super.close, the connection the helper
	 * opened itself. Nulling mDataBase makes getDataBase return null afterwards and makes a
	 * repeated close skip that handle.
	 */
	@Override
	public synchronized void close() {
		if (mDataBase != null) {
			mDataBase.close();
			mDataBase = null;
		}

		super.close();
	}
	
	/**
	 * SQLiteOpenHelper calls this for a file whose stored version is 0, such as the empty file
	 * created just before the copy. It only logs, because the tables arrive with the copied asset.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		NFSWorldPerfParts.logIfDebug(Log.INFO, LOG_TAG, "onCreate() called");
	}
	
	/**
	 * Runs inside getWritableDatabase when the file's stored version is below DB_VERSION. Version
	 * 1 or lower is handled by deleting the file, so createDataBase recopies the asset. Any other
	 * version gets the Car and Setup rebuild, then the row changes of every block whose bound is
	 * at least oldVersion, in order. For example, from version 7 the blocks for 7, 8, 9 and 10 all
	 * run, bringing the rows to version 11.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		NFSWorldPerfParts.logIfDebug(Log.INFO, LOG_TAG, "onUpgrade() called");
		// Nothing is changed unless the version actually rises.
		if (newVersion > oldVersion) {
			// Files this old are not migrated. Deleting them makes the second checkDataBase call
			// in createDataBase find no file and copy the asset again. A failed or refused delete
			// is only logged.
			if (oldVersion <= 1) {
				try {
					if (deleteDataBase()) {
						Log.i(LOG_TAG, "On upgrade Database deleted >> oldVersion = "+Integer.toString(oldVersion)+", newVersion = "+Integer.toString(newVersion));
					} else {
						Log.w(LOG_TAG, "On upgrade Database not deleted >> oldVersion = "+Integer.toString(oldVersion)+", newVersion = "+Integer.toString(newVersion));
					}
				} catch (SQLException e) {
					Log.e(LOG_TAG, "Delete Database on upgrade >> oldVersion = "+Integer.toString(oldVersion)+", newVersion = "+Integer.toString(newVersion)+" >> "+e.toString());
				}
			} else {
				// With DB_VERSION at 11 and newVersion above oldVersion, every call that reaches
				// here has oldVersion of 10 or less. This rebuild therefore runs on each upgrade
				// from version 2 through 10.
				if (oldVersion < 11) {
					// The rebuild runs in a single transaction. If any statement throws,
					// setTransactionSuccessful is skipped, endTransaction rolls the steps back,
					// and the exception leaves onUpgrade, so none of the row changes below run.
					db.beginTransaction();
					
					try {
						// The view and the trigger refer to Car and Setup, which are renamed and
						// dropped below, so they are removed first. The trigger is recreated at
						// the end.
						db.execSQL(
								  "DROP VIEW IF EXISTS ViewSetups;"
								);
						db.execSQL(
								  "DROP TRIGGER IF EXISTS fk_SetupCar_car_id;"
								);
						// Rebuilds Car by rename, create, copy and drop. The new table calls the
						// old transmission column drivetrain, and the INSERT copies transmission
						// into it.
						db.execSQL(
								  "ALTER TABLE Car RENAME TO TempCar;"
								);
						db.execSQL(
								  "CREATE TABLE Car (\n"
								+ "	_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n"
								+ "	class TEXT NOT NULL,\n"
								+ "	make TEXT NOT NULL,\n"
								+ "	model TEXT NOT NULL,\n"
								+ "	style TEXT,\n"
								+ "	engine TEXT,\n"
								+ "	drivetrain TEXT,\n"
								+ "	local_setup_id INTEGER,\n"
								+ "	remote_setup_id INTEGER,\n"
								+ "	is_remote TEXT NOT NULL DEFAULT ('false')\n"
								+ ");"
								);
						// Copies _id explicitly so every car keeps its id. Setup.car_id and the
						// hard-coded ids passed to CarTable.get below both rely on that.
						db.execSQL(
								  "INSERT INTO Car(_id, class, make, model, style, engine, drivetrain, local_setup_id, remote_setup_id, is_remote)\n"
								+ "SELECT _id, class, make, model, style, engine, transmission, local_setup_id, remote_setup_id, is_remote\n"
								+ "FROM TempCar;"
								);
						db.execSQL(
								  "DROP TABLE TempCar;"
								);
						// Setup is rebuilt the same way with the same columns. Its _id and car_id
						// values are copied unchanged, so each setup still points at its car.
						db.execSQL(
								  "ALTER TABLE Setup RENAME TO TempSetup;"
								);
						db.execSQL(
								  "CREATE TABLE Setup (\n"
								+ "	_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n"
								+ "	title TEXT NOT NULL,\n"
								+ "	engine TEXT NOT NULL,\n"
								+ "	forced_induction TEXT NOT NULL,\n"
								+ "	transmission TEXT NOT NULL,\n"
								+ "	suspension TEXT NOT NULL,\n"
								+ "	brakes TEXT NOT NULL,\n"
								+ "	tires TEXT NOT NULL,\n"
								+ "	car_id INTEGER NOT NULL,\n"
								+ "	FOREIGN KEY (car_id) REFERENCES Car(_id)\n"
								+ ");"
								);
						db.execSQL(
								  "INSERT INTO Setup(_id, title, engine, forced_induction, transmission, suspension, brakes, tires, car_id)\n"
								+ "SELECT _id, title, engine, forced_induction, transmission, suspension, brakes, tires, car_id\n"
								+ "FROM TempSetup;"
								);
						db.execSQL(
								  "DROP TABLE TempSetup;"
								);
						// Checks each row inserted into Setup, and aborts the insert with 'Foreign
						// Key Violation' when no Car row has the new car_id. It fires on INSERT
						// only, so changes to car_id made by an UPDATE are not checked by it.
						db.execSQL(
								  "CREATE TRIGGER fk_SetupCar_car_id\n"
								+ "	BEFORE INSERT ON Setup\n"
								+ "	FOR EACH ROW BEGIN\n"
								+ "		SELECT CASE WHEN ((SELECT _id FROM Car WHERE _id=new.car_id) IS NULL)\n"
								+ "		THEN RAISE (ABORT, 'Foreign Key Violation') END;\n"
								+ "	END;"
								);
						
						db.setTransactionSuccessful();
					} finally {
						db.endTransaction();
					}
				}
				
				// Points the static CarTable at the database being upgraded, so its add, get and
				// update calls below all work on this handle. The handle is cleared to null again
				// after the last block.
				DataBaseAdapter.CarTable.setDataBase(db);
				// Matches version 2 exactly. Versions below 2 never reach this branch, so the test
				// behaves like the cumulative <= tests used by the later blocks.
				if (oldVersion == 2) {
					DataBaseAdapter.CarTable.add(
							  new Car()
								.setClazz(Car.Class.B)
								.setMake(Car.Make.FORD)
								.setModel("Crown Victoria Police Interceptor")
								.setStyle("\"Cruiser\" Drag")
								.setEngine("4.6L V8")
								.setDrivetrain(Car.Drivetrain.RWD)
							);
					DataBaseAdapter.CarTable.add(
							  new Car()
								.setClazz(Car.Class.B)
								.setMake(Car.Make.FORD)
								.setModel("Escort RS1600 FIA Group 2 [Mk1]")
								.setStyle("\"Touring\" World Vintage Series")
								.setEngine("1.6L L4")
								.setDrivetrain(Car.Drivetrain.RWD)
							);
				}
				// Each following block applies one version's changes and tests with <=, so an
				// older file passes through every later block in order. Rows added here take new
				// AUTOINCREMENT ids, so reordering add calls in any block can change which row a
				// later get id points at.
				if (oldVersion <= 3) {
					DataBaseAdapter.CarTable.add(
							  new Car()
								.setClazz(Car.Class.B)
								.setMake(Car.Make.MAZDA)
								.setModel("RX-8 '09")
								.setStyle("Rockport Rotary")
								.setEngine("1.3L ROT")
								.setDrivetrain(Car.Drivetrain.RWD)
							);
					DataBaseAdapter.CarTable.add(
							  new Car()
								.setClazz(Car.Class.B)
								.setMake(Car.Make.FORD)
								.setModel("F-150 SVT Raptor")
								.setStyle(Car.Style.JUGGERNAUT)
								.setEngine("6.2L V8")
								.setDrivetrain(Car.Drivetrain.AWD)
							);
					DataBaseAdapter.CarTable.add(
							  new Car()
								.setClazz(Car.Class.C)
								.setMake(Car.Make.NISSAN)
								.setModel("240SX [S13]")
								.setStyle("\"Zero-Yon\" Drag")
								.setEngine("2.4L L4")
								.setDrivetrain(Car.Drivetrain.RWD)
							);
					// Edits an existing row in place: get fetches the Car with _id 53, the chained
					// setter changes one field, and the changed object is passed to update. This
					// relies on a row with that _id existing at this point.
					DataBaseAdapter.CarTable.update(
							DataBaseAdapter.CarTable.get(53l).setEngine("6.1L Hemi V8")
							);
					// Row 107 is moved to class C with a new model name and engine. A separate
					// B-class RX-7 [FD3S] row is added further down in this block, so both rows
					// end up present.
					DataBaseAdapter.CarTable.update(
							DataBaseAdapter.CarTable.get(107l)
								.setClazz(Car.Class.C)
								.setModel("RX-7 [FD3S]")
								.setEngine("1.3L 13B-REW Twin-Turbo Rotary")
							);
					DataBaseAdapter.CarTable.add(
							  new Car()
							    .setClazz(Car.Class.S)
							    .setMake(Car.Make.MCLAREN)
							    .setModel("F1")
							    .setStyle(Car.Style.ELITE)
							    .setEngine("6.1L V12")
								.setDrivetrain(Car.Drivetrain.RWD)
							);
					DataBaseAdapter.CarTable.add(
							  new Car()
							    .setClazz(Car.Class.B)
							    .setMake(Car.Make.CHRYSLER)
							    .setModel("Hemi\u00ae 300C SRT8")
							    .setStyle(Car.Style.JUGGERNAUT)
							    .setEngine("6.1L Hemi V8")
								.setDrivetrain(Car.Drivetrain.RWD)
							);
					DataBaseAdapter.CarTable.add(
							  new Car()
							    .setClazz(Car.Class.B)
							    .setMake(Car.Make.MAZDA)
							    .setModel("RX-7 [FD3S]")
							    .setStyle("Battle Machine")
							    .setEngine("1.3L 13B-REW Twin-Turbo Rotary")
								.setDrivetrain(Car.Drivetrain.RWD)
							);
					DataBaseAdapter.CarTable.add(
							  new Car()
							    .setClazz(Car.Class.B)
							    .setMake(Car.Make.MAZDA)
							    .setModel("RX-7 [FC3S]")
							    .setStyle("\"FC3S\" World Vintage Series")
							    .setEngine("1.3L 13B Turbo-Rotary")
								.setDrivetrain(Car.Drivetrain.RWD)
							);
					DataBaseAdapter.CarTable.add(
							  new Car()
							    .setClazz(Car.Class.A)
							    .setMake(Car.Make.JAGUAR)
							    .setModel("XKR")
							    .setStyle("MD 67")
							    .setEngine("5.0L V8 Supercharged")
								.setDrivetrain(Car.Drivetrain.RWD)
							);
				}
				// Fixes engine and class on five existing rows by _id before adding this version's
				// new cars.
				if (oldVersion <= 4) {
					DataBaseAdapter.CarTable.update(
							DataBaseAdapter.CarTable.get(5l).setEngine("2.5L L5 FSI Turbo")
							);
					DataBaseAdapter.CarTable.update(
							DataBaseAdapter.CarTable.get(6l).setEngine("2.5L L5 FSI Turbo")
							);
					DataBaseAdapter.CarTable.update(
							DataBaseAdapter.CarTable.get(7l).setClazz(Car.Class.C)
							);
					DataBaseAdapter.CarTable.update(
							DataBaseAdapter.CarTable.get(14l).setClazz(Car.Class.D)
							);
					DataBaseAdapter.CarTable.update(
							DataBaseAdapter.CarTable.get(75l).setClazz(Car.Class.S)
							);
					DataBaseAdapter.CarTable.add(
							  new Car()
							    .setClazz(Car.Class.B)
							    .setMake(Car.Make.MITSUBISHI)
							    .setModel("Eclipse GS-T")
							    .setStyle("\"4G63\" Drag")
							    .setEngine("2.0L L4 Turbocharged")
								.setDrivetrain(Car.Drivetrain.FWD)
							);
					DataBaseAdapter.CarTable.add(
							  new Car()
							    .setClazz(Car.Class.B)
							    .setMake(Car.Make.VOLKSWAGEN)
							    .setModel("Golf GTI [Mk1]")
							    .setStyle("Uber Bunny")
							    .setEngine("1.8L L4")
								.setDrivetrain(Car.Drivetrain.FWD)
							);
					DataBaseAdapter.CarTable.add(
							  new Car()
							    .setClazz(Car.Class.A)
							    .setMake(Car.Make.MERCEDES_BENZ)
							    .setModel("SLR McLaren 722 Edition")
							    .setStyle("Autobahn Stormer")
							    .setEngine("5.4L V8 Supercharged")
								.setDrivetrain(Car.Drivetrain.RWD)
							);
					DataBaseAdapter.CarTable.add(
							  new Car()
							    .setClazz(Car.Class.B)
							    .setMake(Car.Make.LAMBORGHINI)
							    .setModel("Gallardo LP560-4")
							    .setStyle(Car.Style.LIMITED_EDITION)
							    .setEngine("5.2L V10")
								.setDrivetrain(Car.Drivetrain.AWD)
							);
					DataBaseAdapter.CarTable.add(
							  new Car()
							    .setClazz(Car.Class.S)
							    .setMake(Car.Make.AUDI)
							    .setModel("R8 LMS Ultra")
							    .setStyle("W-Racing Team")
							    .setEngine("5.2L V10")
								.setDrivetrain(Car.Drivetrain.RWD)
							);
					DataBaseAdapter.CarTable.add(
							  new Car()
							    .setClazz(Car.Class.S)
							    .setMake(Car.Make.PAGANI)
							    .setModel("Zonda Cinque")
							    .setStyle("\"Sleigh Runner\" Drag")
							    .setEngine("7.3L V12")
								.setDrivetrain(Car.Drivetrain.RWD)
							);
					DataBaseAdapter.CarTable.add(
							  new Car()
							    .setClazz(Car.Class.A)
							    .setMake(Car.Make.HUMMER)
							    .setModel("H1 Alpha")
							    .setStyle("Snowflake Edition 2013")
							    .setEngine("6.6L V8 Turbo")
								.setDrivetrain(Car.Drivetrain.AWD)
							);
					DataBaseAdapter.CarTable.add(
							  new Car()
							    .setClazz(Car.Class.S)
							    .setMake(Car.Make.KOENIGSEGG)
							    .setModel("CCXR Edition")
							    .setStyle(Car.Style.DEFAULT)
							    .setEngine("4.8L V8 Twin-Supercharged")
								.setDrivetrain(Car.Drivetrain.RWD)
							);
				}
				// This block only adds rows. The two Corolla GT-S [AE86] entries share make and
				// model and differ only by class and style.
				if (oldVersion <= 5) {
					DataBaseAdapter.CarTable.add(
							  new Car()
							    .setClazz(Car.Class.A)
							    .setMake(Car.Make.ALFA_ROMEO)
							    .setModel("8C Competizione")
							    .setStyle(Car.Style.A_SPEC)
							    .setEngine("4.7L V8")
								.setDrivetrain(Car.Drivetrain.RWD)
							);
					DataBaseAdapter.CarTable.add(
							  new Car()
							    .setClazz(Car.Class.C)
							    .setMake(Car.Make.CHEVROLET)
							    .setModel("Cobalt SS")
							    .setStyle(Car.Style.DEFAULT)
							    .setEngine("2.0L L4 Turbocharged")
								.setDrivetrain(Car.Drivetrain.FWD)
							);
					DataBaseAdapter.CarTable.add(
							  new Car()
							    .setClazz(Car.Class.A)
							    .setMake(Car.Make.CHEVROLET)
							    .setModel("El Camino SS")
							    .setStyle("\"Vengeance\" Drag")
							    .setEngine("7.4L V8")
								.setDrivetrain(Car.Drivetrain.RWD)
							);
					DataBaseAdapter.CarTable.add(
							  new Car()
							    .setClazz(Car.Class.B)
							    .setMake(Car.Make.FORD)
							    .setModel("Mustang Boss 302 '69")
							    .setStyle(Car.Style.B_SPEC)
							    .setEngine("4.9L V8")
								.setDrivetrain(Car.Drivetrain.RWD)
							);
					DataBaseAdapter.CarTable.add(
							  new Car()
							    .setClazz(Car.Class.S)
							    .setMake(Car.Make.LAMBORGHINI)
							    .setModel("Aventador LP700-4")
							    .setStyle(Car.Style.DEFAULT)
							    .setEngine("6.5L V12")
								.setDrivetrain(Car.Drivetrain.AWD)
							);
					DataBaseAdapter.CarTable.add(
							  new Car()
							    .setClazz(Car.Class.D)
							    .setMake(Car.Make.TOYOTA)
							    .setModel("Corolla GT-S [AE86]")
							    .setStyle(Car.Style.SPEEDHUNTERS)
							    .setEngine("1.6L L4")
								.setDrivetrain(Car.Drivetrain.RWD)
							);
					DataBaseAdapter.CarTable.add(
							  new Car()
							    .setClazz(Car.Class.C)
							    .setMake(Car.Make.TOYOTA)
							    .setModel("Corolla GT-S [AE86]")
							    .setStyle(Car.Style.C_SPEC)
							    .setEngine("1.6L L4")
								.setDrivetrain(Car.Drivetrain.RWD)
							);
					DataBaseAdapter.CarTable.add(
							  new Car()
							    .setClazz(Car.Class.A)
							    .setMake(Car.Make.NISSAN)
							    .setModel("GT-R SpecV [R35]")
							    .setStyle("\"Snowzilla\" Drag")
							    .setEngine("3.8L V6 Twin-Turbo")
								.setDrivetrain(Car.Drivetrain.AWD)
							);
				}
				// Reclasses three existing rows to D, then adds this version's cars.
				if (oldVersion <= 6) {
					DataBaseAdapter.CarTable.update(
							DataBaseAdapter.CarTable.get(39l).setClazz(Car.Class.D)
							);
					DataBaseAdapter.CarTable.update(
							DataBaseAdapter.CarTable.get(169l).setClazz(Car.Class.D)
							);
					DataBaseAdapter.CarTable.update(
							DataBaseAdapter.CarTable.get(181l).setClazz(Car.Class.D)
							);
					DataBaseAdapter.CarTable.add(
							  new Car()
							    .setClazz(Car.Class.C)
							    .setMake(Car.Make.VOLKSWAGEN)
							    .setModel("Golf GTI [Mk1]")
							    .setStyle(Car.Style.C_SPEC)
							    .setEngine("1.8L L4")
								.setDrivetrain(Car.Drivetrain.FWD)
							);
					DataBaseAdapter.CarTable.add(
							  new Car()
							    .setClazz(Car.Class.C)
							    .setMake(Car.Make.AUDI)
							    .setModel("TT RS Coup\u00e9")
							    .setStyle("\"Vesna\" Edition")
							    .setEngine("2.5L L5 FSI Turbo")
								.setDrivetrain(Car.Drivetrain.AWD)
							);
					DataBaseAdapter.CarTable.add(
							  new Car()
							    .setClazz(Car.Class.S)
							    .setMake(Car.Make.KOENIGSEGG)
							    .setModel("Agera")
							    .setStyle(Car.Style.DEFAULT)
							    .setEngine("5.0L V8 Twin-Turbocharged")
								.setDrivetrain(Car.Drivetrain.RWD)
							);
					DataBaseAdapter.CarTable.add(
							  new Car()
							    .setClazz(Car.Class.B)
							    .setMake(Car.Make.NISSAN)
							    .setModel("370Z [Z34]")
							    .setStyle(Car.Style.B_SPEC)
							    .setEngine("3.7L V6")
								.setDrivetrain(Car.Drivetrain.RWD)
							);
					DataBaseAdapter.CarTable.add(
							  new Car()
							    .setClazz(Car.Class.D)
							    .setMake(Car.Make.NISSAN)
							    .setModel("370Z Roadster Touring [Z34]")
							    .setStyle(Car.Style.DEFAULT)
							    .setEngine("3.7L V6")
								.setDrivetrain(Car.Drivetrain.RWD)
							);
					DataBaseAdapter.CarTable.add(
							  new Car()
							    .setClazz(Car.Class.A)
							    .setMake(Car.Make.CHEVROLET)
							    .setModel("Corvette ZR1")
							    .setStyle(Car.Style.A_SPEC)
							    .setEngine("6.2L V8 Supercharged")
								.setDrivetrain(Car.Drivetrain.RWD)
							);
					DataBaseAdapter.CarTable.add(
							  new Car()
							    .setClazz(Car.Class.B)
							    .setMake(Car.Make.SHELBY)
							    .setModel("Cobra \"Daytona\" Coup\u00e9\u00ae")
							    .setStyle("\"Nero\" World Vintage Series")
							    .setEngine("4.7L V8")
								.setDrivetrain(Car.Drivetrain.RWD)
							);
					DataBaseAdapter.CarTable.add(
							  new Car()
							    .setClazz(Car.Class.S)
							    .setMake(Car.Make.PORSCHE)
							    .setModel("Carrera GT [980]")
							    .setStyle("Ultra")
							    .setEngine("5.7L V10")
								.setDrivetrain(Car.Drivetrain.RWD)
							);
					DataBaseAdapter.CarTable.add(
							  new Car()
							    .setClazz(Car.Class.A)
							    .setMake(Car.Make.NISSAN)
							    .setModel("Skyline R34 GT-R Nismo Z-Tune")
							    .setStyle(Car.Style.JUGGERNAUT)
							    .setEngine("2.8L L6 Twin-Turbo")
								.setDrivetrain(Car.Drivetrain.AWD)
							);
					DataBaseAdapter.CarTable.add(
							  new Car()
							    .setClazz(Car.Class.C)
							    .setMake(Car.Make.CHEVROLET)
							    .setModel("Camaro SS")
							    .setStyle(Car.Style.C_SPEC)
							    .setEngine("6.5L V8")
								.setDrivetrain(Car.Drivetrain.RWD)
							);
				}
				// Adds two cars for files at version 7 or older.
				if (oldVersion <= 7) {
					DataBaseAdapter.CarTable.add(
							  new Car()
							    .setClazz(Car.Class.A)
							    .setMake(Car.Make.LAMBORGHINI)
							    .setModel("Murci\u00e9lago LP640")
							    .setStyle("\"Vesper\" Drag")
							    .setEngine("6.5L V12")
								.setDrivetrain(Car.Drivetrain.AWD)
							);
					DataBaseAdapter.CarTable.add(
							  new Car()
							    .setClazz(Car.Class.C)
							    .setMake(Car.Make.DODGE)
							    .setModel("Charger SRT8 Super Bee")
							    .setStyle("\"Relentless\" Drag")
							    .setEngine("6.1L Hemi V8")
								.setDrivetrain(Car.Drivetrain.RWD)
							);
				}
				// Several adds here repeat an existing model with a new style or class. Examples
				// are the two Viper SRT10 rows in classes B and A, and the two Corvette Z06 rows
				// with different styles.
				if (oldVersion <= 8) {
					DataBaseAdapter.CarTable.add(
							  new Car()
							    .setClazz(Car.Class.S)
							    .setMake(Car.Make.LAMBORGHINI)
							    .setModel("Revent\u00f3n")
							    .setStyle("Fortune")
							    .setEngine("6.5L V12")
								.setDrivetrain(Car.Drivetrain.AWD)
							);
					DataBaseAdapter.CarTable.add(
							  new Car()
							    .setClazz(Car.Class.B)
							    .setMake(Car.Make.PORSCHE)
							    .setModel("914-6 GT")
							    .setStyle(Car.Style.DEFAULT)
							    .setEngine("2.0L H6")
								.setDrivetrain(Car.Drivetrain.RWD)
							);
					DataBaseAdapter.CarTable.add(
							  new Car()
							    .setClazz(Car.Class.A)
							    .setMake(Car.Make.LOTUS)
							    .setModel("Exige Cup 260")
							    .setStyle("Adrenaline")
							    .setEngine("1.8L L4 Supercharged")
								.setDrivetrain(Car.Drivetrain.RWD)
							);
					DataBaseAdapter.CarTable.add(
							  new Car()
							    .setClazz(Car.Class.D)
							    .setMake(Car.Make.DODGE)
							    .setModel("Challenger R/T")
							    .setStyle("\"Bruised\" Drag")
							    .setEngine("7.0L Hemi V8")
								.setDrivetrain(Car.Drivetrain.RWD)
							);
					DataBaseAdapter.CarTable.add(
							  new Car()
							    .setClazz(Car.Class.B)
							    .setMake(Car.Make.DODGE)
							    .setModel("Viper SRT10")
							    .setStyle(Car.Style.LIMITED_EDITION)
							    .setEngine("8.4L V10")
								.setDrivetrain(Car.Drivetrain.RWD)
							);
					DataBaseAdapter.CarTable.add(
							  new Car()
							    .setClazz(Car.Class.A)
							    .setMake(Car.Make.DODGE)
							    .setModel("Viper SRT10")
							    .setStyle(Car.Style.A_SPEC)
							    .setEngine("8.4L V10")
								.setDrivetrain(Car.Drivetrain.RWD)
							);
					DataBaseAdapter.CarTable.add(
							  new Car()
							    .setClazz(Car.Class.A)
							    .setMake(Car.Make.CHEVROLET)
							    .setModel("Corvette Z06")
							    .setStyle("Top Gear")
							    .setEngine("7.0L V8")
								.setDrivetrain(Car.Drivetrain.RWD)
							);
					DataBaseAdapter.CarTable.add(
							  new Car()
							    .setClazz(Car.Class.A)
							    .setMake(Car.Make.CHEVROLET)
							    .setModel("Corvette Z06")
							    .setStyle("The Beast")
							    .setEngine("7.0L V8")
								.setDrivetrain(Car.Drivetrain.RWD)
							);
					DataBaseAdapter.CarTable.add(
							  new Car()
							    .setClazz(Car.Class.A)
							    .setMake(Car.Make.CHEVROLET)
							    .setModel("Corvette Z06 Carbon Limited Edition")
							    .setStyle("The Beauty '12")
							    .setEngine("7.0L V8")
								.setDrivetrain(Car.Drivetrain.RWD)
							);
					DataBaseAdapter.CarTable.add(
							  new Car()
							    .setClazz(Car.Class.B)
							    .setMake(Car.Make.LEXUS)
							    .setModel("IS F")
							    .setStyle("The Beauty")
							    .setEngine("5.0L V8")
								.setDrivetrain(Car.Drivetrain.RWD)
							);
					DataBaseAdapter.CarTable.add(
							  new Car()
							    .setClazz(Car.Class.S)
							    .setMake(Car.Make.LEXUS)
							    .setModel("LFA")
							    .setStyle("The Beast '12")
							    .setEngine("4.8L V10")
								.setDrivetrain(Car.Drivetrain.RWD)
							);
					DataBaseAdapter.CarTable.add(
							  new Car()
							    .setClazz(Car.Class.S)
							    .setMake(Car.Make.KOENIGSEGG)
							    .setModel("CCXR Edition")
							    .setStyle("The Beauty '13")
							    .setEngine("4.8L V8 Twin-Supercharged")
								.setDrivetrain(Car.Drivetrain.RWD)
							);
					DataBaseAdapter.CarTable.add(
							  new Car()
							    .setClazz(Car.Class.S)
							    .setMake(Car.Make.LAMBORGHINI)
							    .setModel("Aventador LP700-4")
							    .setStyle("The Beast '13")
							    .setEngine("6.5L V12")
								.setDrivetrain(Car.Drivetrain.AWD)
							);
				}
				// Updates by _id sit between add calls in this block, and each get needs its id to
				// exist at the moment it runs.
				if (oldVersion <= 9) {
					DataBaseAdapter.CarTable.add(
							  new Car()
							    .setClazz(Car.Class.A)
							    .setMake(Car.Make.FORD)
							    .setModel("Police Interceptor Sedan")
							    .setStyle(Car.Style.DEFAULT)
							    .setEngine("3.5L V6")
								.setDrivetrain(Car.Drivetrain.AWD)
							);
					DataBaseAdapter.CarTable.add(
							  new Car()
							    .setClazz(Car.Class.A)
							    .setMake(Car.Make.BMW)
							    .setModel("1 Series M Coup\u00e9")
							    .setStyle("\"Schnell\" Drag")
							    .setEngine("3.0L L6 Twin-Turbo")
								.setDrivetrain(Car.Drivetrain.RWD)
							);
					DataBaseAdapter.CarTable.update(
							DataBaseAdapter.CarTable.get(108l).setClazz(Car.Class.C)
							);
					DataBaseAdapter.CarTable.update(
							DataBaseAdapter.CarTable.get(116l).setClazz(Car.Class.D)
							);
					DataBaseAdapter.CarTable.update(
							DataBaseAdapter.CarTable.get(117l).setClazz(Car.Class.D)
							);
					DataBaseAdapter.CarTable.update(
							DataBaseAdapter.CarTable.get(151l).setStyle(Car.Style.JUGGERNAUT)
							);
					DataBaseAdapter.CarTable.update(
							DataBaseAdapter.CarTable.get(175l).setClazz(Car.Class.C)
							);
					DataBaseAdapter.CarTable.update(
							DataBaseAdapter.CarTable.get(177l).setClazz(Car.Class.D)
							);
					DataBaseAdapter.CarTable.update(
							DataBaseAdapter.CarTable.get(178l).setStyle(Car.Style.JUGGERNAUT)
							);
					DataBaseAdapter.CarTable.update(
							DataBaseAdapter.CarTable.get(179l).setStyle("This Side Up")
							);
					DataBaseAdapter.CarTable.add(
							  new Car()
							    .setClazz(Car.Class.A)
							    .setMake(Car.Make.SHELBY)
							    .setModel("Cobra 427 S/C [MkIII]")
							    .setStyle("\"Legend\" World Vintage Series")
							    .setEngine("7.0L V8")
								.setDrivetrain(Car.Drivetrain.RWD)
							);
					DataBaseAdapter.CarTable.add(
							  new Car()
							    .setClazz(Car.Class.A)
							    .setMake(Car.Make.NISSAN)
							    .setModel("GT-R SpecV [R35]")
							    .setStyle("\"Unlimited AWD\" Drag")
							    .setEngine("3.8L V6 Twin-Turbo")
								.setDrivetrain(Car.Drivetrain.AWD)
							);
					DataBaseAdapter.CarTable.add(
							  new Car()
							    .setClazz(Car.Class.B)
							    .setMake(Car.Make.MITSUBISHI)
							    .setModel("Lancer Evolution X")
							    .setStyle("Ryo")
							    .setEngine("2.0L L4 Turbocharged")
								.setDrivetrain(Car.Drivetrain.AWD)
							);
					DataBaseAdapter.CarTable.add(
							  new Car()
							    .setClazz(Car.Class.B)
							    .setMake(Car.Make.MITSUBISHI)
							    .setModel("Lancer Evolution X")
							    .setStyle("\"Revolution\" Drag")
							    .setEngine("2.0L L4 Turbocharged")
								.setDrivetrain(Car.Drivetrain.AWD)
							);
					DataBaseAdapter.CarTable.add(
							  new Car()
							    .setClazz(Car.Class.B)
							    .setMake(Car.Make.DODGE)
							    .setModel("Challenger Concept")
							    .setStyle(Car.Style.DEFAULT)
							    .setEngine("6.1L Hemi V8")
								.setDrivetrain(Car.Drivetrain.RWD)
							);
					DataBaseAdapter.CarTable.add(
							  new Car()
							    .setClazz(Car.Class.A)
							    .setMake(Car.Make.DODGE)
							    .setModel("Challenger Concept")
							    .setStyle(Car.Style.COP_EDITION)
							    .setEngine("6.1L Hemi V8")
								.setDrivetrain(Car.Drivetrain.RWD)
							);
					DataBaseAdapter.CarTable.add(
							  new Car()
							    .setClazz(Car.Class.S)
							    .setMake(Car.Make.LAMBORGHINI)
							    .setModel("Estoque")
							    .setStyle(Car.Style.DEFAULT)
							    .setEngine("6.5L V12")
								.setDrivetrain(Car.Drivetrain.AWD)
							);
					DataBaseAdapter.CarTable.add(
							  new Car()
							    .setClazz(Car.Class.A)
							    .setMake(Car.Make.LAMBORGHINI)
							    .setModel("Gallardo LP550-2 Valentino Balboni")
							    .setStyle(Car.Style.ACHIEVEMENT_EDITION)
							    .setEngine("5.2L V10")
								.setDrivetrain(Car.Drivetrain.RWD)
							);
					DataBaseAdapter.CarTable.add(
							  new Car()
							    .setClazz(Car.Class.E)
							    .setMake(Car.Make.VOLKSWAGEN)
							    .setModel("Scirocco [2.0 TSI]")
							    .setStyle("Exclusive")
							    .setEngine("2.0L L4 TSI")
								.setDrivetrain(Car.Drivetrain.FWD)
							);
					DataBaseAdapter.CarTable.add(
							  new Car()
							    .setClazz(Car.Class.C)
							    .setMake(Car.Make.VOLKSWAGEN)
							    .setModel("Scirocco [2.0 TSI]")
							    .setStyle("Zack")
							    .setEngine("2.0L L4 TSI")
								.setDrivetrain(Car.Drivetrain.FWD)
							);
					DataBaseAdapter.CarTable.add(
							  new Car()
							    .setClazz(Car.Class.A)
							    .setMake(Car.Make.BMW)
							    .setModel("Z4 GT3")
							    .setStyle("\"Easter\" Edition")
							    .setEngine("4.4L V8")
								.setDrivetrain(Car.Drivetrain.RWD)
							);
					DataBaseAdapter.CarTable.add(
							  new Car()
							    .setClazz(Car.Class.S)
							    .setMake(Car.Make.LEXUS)
							    .setModel("LFA")
							    .setStyle("Spring Hare")
							    .setEngine("4.8L V10")
								.setDrivetrain(Car.Drivetrain.RWD)
							);
					DataBaseAdapter.CarTable.add(
							  new Car()
							    .setClazz(Car.Class.A)
							    .setMake(Car.Make.LOTUS)
							    .setModel("Evora")
							    .setStyle(Car.Style.COP_EDITION)
							    .setEngine("3.5L V6")
								.setDrivetrain(Car.Drivetrain.RWD)
							);
					DataBaseAdapter.CarTable.add(
							  new Car()
							    .setClazz(Car.Class.B)
							    .setMake(Car.Make.MAZDA)
							    .setModel("RX-7 RZ")
							    .setStyle("Cherry Blossom")
							    .setEngine("1.3L 13B-REW Twin-Turbo Double Rotary")
								.setDrivetrain(Car.Drivetrain.RWD)
							);
					DataBaseAdapter.CarTable.add(
							  new Car()
							    .setClazz(Car.Class.S)
							    .setMake(Car.Make.BUGATTI)
							    .setModel("Veyron EB 16.4")
							    .setStyle(Car.Style.DEFAULT)
							    .setEngine("8.0L W16 Quad-Turbo")
								.setDrivetrain(Car.Drivetrain.AWD)
							);
					DataBaseAdapter.CarTable.add(
							  new Car()
							    .setClazz(Car.Class.D)
							    .setMake(Car.Make.NISSAN)
							    .setModel("Fairlady 240ZG")
							    .setStyle(Car.Style.ACHIEVEMENT_EDITION)
							    .setEngine("2.4L L6")
								.setDrivetrain(Car.Drivetrain.RWD)
							);
					DataBaseAdapter.CarTable.add(
							  new Car()
							    .setClazz(Car.Class.C)
							    .setMake(Car.Make.FORD)
							    .setModel("Focus RS")
							    .setStyle(Car.Style.ACHIEVEMENT_EDITION)
							    .setEngine("2.5L L5 Turbocharged")
								.setDrivetrain(Car.Drivetrain.FWD)
							);
					DataBaseAdapter.CarTable.add(
							  new Car()
							    .setClazz(Car.Class.B)
							    .setMake(Car.Make.BMW)
							    .setModel("M3 E92")
							    .setStyle(Car.Style.ACHIEVEMENT_EDITION)
							    .setEngine("4.0L V8")
								.setDrivetrain(Car.Drivetrain.RWD)
							);
					DataBaseAdapter.CarTable.add(
							  new Car()
							    .setClazz(Car.Class.A)
							    .setMake(Car.Make.KOENIGSEGG)
							    .setModel("CCX")
							    .setStyle(Car.Style.ACHIEVEMENT_EDITION)
							    .setEngine("4.7L V8 Twin-Supercharged")
								.setDrivetrain(Car.Drivetrain.RWD)
							);
					DataBaseAdapter.CarTable.add(
							  new Car()
							    .setClazz(Car.Class.A)
							    .setMake(Car.Make.RENAULT_SPORT)
							    .setModel("M\u00e9gane R.S. 250")
							    .setStyle(Car.Style.A_SPEC)
							    .setEngine("2.0L L4 Turbo")
								.setDrivetrain(Car.Drivetrain.FWD)
							);
					DataBaseAdapter.CarTable.add(
							  new Car()
							    .setClazz(Car.Class.A)
							    .setMake(Car.Make.FORD)
							    .setModel("Capri RS 3100 Gr.4")
							    .setStyle("\"Victory Lap\" World Vintage Series")
							    .setEngine("3.4L V6")
								.setDrivetrain(Car.Drivetrain.RWD)
							);
					DataBaseAdapter.CarTable.add(
							  new Car()
							    .setClazz(Car.Class.S)
							    .setMake(Car.Make.CATERHAM)
							    .setModel("Super 7 Superlight R500")
							    .setStyle(Car.Style.DEFAULT)
							    .setEngine("2.0L L4")
								.setDrivetrain(Car.Drivetrain.RWD)
							);
					DataBaseAdapter.CarTable.add(
							  new Car()
							    .setClazz(Car.Class.A)
							    .setMake(Car.Make.CADILLAC)
							    .setModel("CTS-V")
							    .setStyle(Car.Style.TREASURE_HUNTER)
							    .setEngine("6.2L V8")
								.setDrivetrain(Car.Drivetrain.RWD)
							);
				}
				// Last step, from version 10 to 11: three updates by _id, then this version's new
				// cars.
				if (oldVersion <= 10) {
					DataBaseAdapter.CarTable.update(
							DataBaseAdapter.CarTable.get(64l).setClazz(Car.Class.B)
							);
					DataBaseAdapter.CarTable.update(
							DataBaseAdapter.CarTable.get(84l).setClazz(Car.Class.C)
							);
					DataBaseAdapter.CarTable.update(
							DataBaseAdapter.CarTable.get(91l).setStyle("Carbon Fibre")
							);
					DataBaseAdapter.CarTable.add(
							  new Car()
							    .setClazz(Car.Class.B)
							    .setMake(Car.Make.AUDI)
							    .setModel("A3 3.2 Quattro [8P]")
							    .setStyle(Car.Style.DEFAULT)
							    .setEngine("3.2L VR6")
								.setDrivetrain(Car.Drivetrain.AWD)
							);
					DataBaseAdapter.CarTable.add(
							  new Car()
							    .setClazz(Car.Class.B)
							    .setMake(Car.Make.FORD)
							    .setModel("F-150 SVT Raptor")
							    .setStyle("\"Rex\" Drag")
							    .setEngine("6.2L V8")
								.setDrivetrain(Car.Drivetrain.AWD)
							);
					DataBaseAdapter.CarTable.add(
							  new Car()
							    .setClazz(Car.Class.B)
							    .setMake(Car.Make.FORD)
							    .setModel("Lotus-Cortina [Mk1]")
							    .setStyle(Car.Style.DEFAULT)
							    .setEngine("1.6L L4")
								.setDrivetrain(Car.Drivetrain.RWD)
							);
					DataBaseAdapter.CarTable.add(
							  new Car()
							    .setClazz(Car.Class.A)
							    .setMake(Car.Make.FORD)
							    .setModel("GT")
							    .setStyle("24H")
							    .setEngine("5.4L V8 Supercharged")
								.setDrivetrain(Car.Drivetrain.RWD)
							);
					DataBaseAdapter.CarTable.add(
							  new Car()
							    .setClazz(Car.Class.A)
							    .setMake(Car.Make.LAMBORGHINI)
							    .setModel("Sesto Elemento")
							    .setStyle("Intercept")
							    .setEngine("5.2L V10")
								.setDrivetrain(Car.Drivetrain.AWD)
							);
					DataBaseAdapter.CarTable.add(
							  new Car()
							    .setClazz(Car.Class.A)
							    .setMake(Car.Make.LAMBORGHINI)
							    .setModel("Miura Concept")
							    .setStyle(Car.Style.DEFAULT)
							    .setEngine("6.5L V12")
								.setDrivetrain(Car.Drivetrain.RWD)
							);
					DataBaseAdapter.CarTable.add(
							  new Car()
							    .setClazz(Car.Class.B)
							    .setMake(Car.Make.TOYOTA)
							    .setModel("MR2 GT-S")
							    .setStyle(Car.Style.B_SPEC)
							    .setEngine("2.0L L4 Turbocharged")
								.setDrivetrain(Car.Drivetrain.RWD)
							);
					DataBaseAdapter.CarTable.add(
							  new Car()
							    .setClazz(Car.Class.S)
							    .setMake(Car.Make.MERCEDES_BENZ)
							    .setModel("SLR McLaren Stirling Moss")
							    .setStyle(Car.Style.DEFAULT)
							    .setEngine("5.4L V8 Supercharged")
								.setDrivetrain(Car.Drivetrain.RWD)
							);
					DataBaseAdapter.CarTable.add(
							  new Car()
							    .setClazz(Car.Class.B)
							    .setMake(Car.Make.NISSAN)
							    .setModel("Skyline GT-R [R32]")
							    .setStyle(Car.Style.B_SPEC)
							    .setEngine("2.6L L6 Twin-Turbo")
								.setDrivetrain(Car.Drivetrain.AWD)
							);
					DataBaseAdapter.CarTable.add(
							  new Car()
							    .setClazz(Car.Class.B)
							    .setMake(Car.Make.FORD)
							    .setModel("Focus RS")
							    .setStyle("\"Pro FWD\" Drag")
							    .setEngine("2.5L L5 Turbocharged")
								.setDrivetrain(Car.Drivetrain.FWD)
							);
				}
				// Clears the handle given to CarTable once every block has run. This line is
				// reached only if no step above threw.
				DataBaseAdapter.CarTable.setDataBase(null);
			}
		}
	}
	
	/**
	 * The JVM initialises this holder on first access, so INSTANCE is built lazily. Its
	 * class-initialisation rules run the constructor only once, even when several threads call
	 * getInstance at the same time.
	 */
	private static class DataBaseHolder {
		private static final DataBaseHelper INSTANCE = new DataBaseHelper();
	}
	
}
