/*
 * Static access layer over the app's SQLite database: the outer class manages one shared
 * connection, and the nested CarTable and SetupTable map Car and Setup objects to and from rows of
 * the Car and Setup tables. createDataBase has to run first because it obtains the helper that
 * open, write and delete use; open leaves a readable handle in sDataBase, write swaps a read-only
 * handle for a writable one with foreign keys enabled, and close drops it. Each table resolves its
 * connection through its own getDataBase, which prefers a handle injected with setDataBase and
 * otherwise falls back to the shared one; open and write clear those injected handles. Public
 * table methods turn a Cursor into model objects and close it, logging any SQLException and
 * returning null or -1 instead of throwing. copyFrom and copyTo copy the database file to or from
 * a path, and DataBaseDialog is an uncancelable error dialog whose close button exits the app.
 */
package ru.daltalia.nfsworldperfparts.database;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.daltalia.app.BaseDialogFragment;
import ru.daltalia.nfsworldperfparts.NFSWorldPerfParts;
import ru.daltalia.nfsworldperfparts.R;
import ru.daltalia.nfsworldperfparts.model.Car;
import ru.daltalia.nfsworldperfparts.model.Part;
import ru.daltalia.nfsworldperfparts.model.Setup;

/**
 * All members are static and the private constructor prevents instances. The lifecycle methods are
 * synchronized on the class, so open, write, delete and close cannot interleave while they replace
 * the shared handle.
 */
public class DataBaseAdapter {
	private static final String LOG_TAG = DataBaseAdapter.class.getSimpleName();
	
	/**
	 * SQLite keeps foreign-key enforcement off by default and sets it per connection, so write()
	 * runs this on every writable handle it opens; handles opened by open() never get it.
	 */
	private static final String SQL_QUERY_PRAGMA_FK_ON = "PRAGMA foreign_keys=ON;";
	
	/**
	 * Obtained lazily by createDataBase(). open(), write() and delete() dereference it without a
	 * null check, so createDataBase() has to be called before any of them.
	 */
	private static DataBaseHelper sDataBaseHelper = null;
	
	/**
	 * The single shared connection: null until open() or write() succeeds, and null again after
	 * close() or delete(). It is volatile so that a thread reading it through the table classes
	 * sees the latest assignment made inside the synchronized methods.
	 */
	private static volatile SQLiteDatabase sDataBase = null;
	

	
	private DataBaseAdapter() {
	
	}
	
	
	
	/**
	 * Returns whatever the helper's createDataBase reports. An IOException is logged and rethrown
	 * as an unchecked IllegalStateException, so callers face no checked exception but can still
	 * get a runtime failure.
	 */
	public static synchronized boolean createDataBase() {
		// Only the first call fetches the singleton; later calls reuse the stored helper.
		if(sDataBaseHelper == null){
			sDataBaseHelper = DataBaseHelper.getInstance();
		}
		
		boolean isCreated = false;
		
		try {
			isCreated = sDataBaseHelper.createDataBase();						
		} catch (IOException e) {
			Log.e(LOG_TAG, "Unable to create Database >> " +e.toString());
			throw new IllegalStateException("Unable to create Database");    	
		}
		return isCreated;
	}
	
    

	/**
	 * Ensures a shared handle exists. Table overrides are cleared first, so later table calls go
	 * to the shared handle. If a handle is already held, whether readable or writable, it is kept
	 * unchanged and nothing is reopened.
	 */
	public static synchronized void open() throws SQLException {
		if(CarTable.sDataBase != null){
			CarTable.setDataBase(null);
		}
		if(SetupTable.sDataBase != null){
			SetupTable.setDataBase(null);
		}
		if(sDataBase == null){
			try {
				// The helper's openDataBase and close run before getReadableDatabase. An
				// SQLException from any of these steps is logged and rethrown, and sDataBase stays
				// null.
				sDataBaseHelper.openDataBase();
				sDataBaseHelper.close();
				
				sDataBase = sDataBaseHelper.getReadableDatabase();
			} catch (SQLException e) {
				Log.e(LOG_TAG, "Open Database >> " + e.toString());
				throw e;
			} 
		}
	}
	

	
	public static synchronized void write() throws SQLException {
		if(CarTable.sDataBase != null){
			CarTable.setDataBase(null);
		}
		if(SetupTable.sDataBase != null){
			SetupTable.setDataBase(null);
		}
		if(sDataBase != null){
			if(sDataBase.isReadOnly()){
				// close() also sets sDataBase to null, which makes the reopen branch below run.
				close();
			}
		}
		if(sDataBase == null){
			try {
				sDataBaseHelper.openDataBase();
				sDataBaseHelper.close();
	
				sDataBase = sDataBaseHelper.getWritableDatabase();
	        	
				// Runs right after opening, before any table call can use the new handle, so every
				// write on this connection enforces whatever foreign keys the schema declares.
				sDataBase.execSQL(SQL_QUERY_PRAGMA_FK_ON);
	
			} catch (SQLException e) {
				Log.e(LOG_TAG, "Write Database >> " + e.toString());
				throw e;
			}
		}
    }
    
    
    
	/**
	 * Drops the shared handle first, then calls the helper's openDataBase and close before asking
	 * it to delete the database. A false result is only logged as an error and the method returns
	 * normally; only an SQLException propagates. Table overrides are not cleared here.
	 */
	public static synchronized void delete() throws SQLException {
		if(sDataBase != null){
			close();
		} 
		try {
			sDataBaseHelper.openDataBase();
			sDataBaseHelper.close();
        	
			if(sDataBaseHelper.deleteDataBase()){
	            Log.w(LOG_TAG, "Database deleted successfully.");
	        } else {
	        	Log.e(LOG_TAG, "Database not deleted.");
	        }
		} catch (SQLException e) {
			Log.e(LOG_TAG, "Delete Database >> " + e.toString());
			throw e;
		}

    }
    
    
    
    /**
     * Sets the shared reference to null before closing the helper, so table calls that fall back
     * to the shared handle afterwards see null rather than a closed connection. It can be called
     * repeatedly, and the helper null check lets it run even before createDataBase().
     */
    public static synchronized void close() {
    	sDataBase = null;
    	if(sDataBaseHelper != null){
    		sDataBaseHelper.close();
    	}
    }
    
    

	/**
	 * Overwrites the current database file with the file at srcPath. sDataBase has to be non-null,
	 * which means open() or write() has run, because the destination path comes from it. The
	 * output stream is opened with append false, so the target is truncated before the copy writes
	 * from offset 0.
	 */
	public static void copyFrom(String srcPath) throws IOException {
		FileInputStream srcStream = null;
		FileOutputStream dstStream = null;
		
		FileChannel srcChannel = null;
		FileChannel dstChannel = null;
		try {
			srcStream = new FileInputStream(srcPath);
			dstStream = new FileOutputStream(sDataBase.getPath(), false);
			srcChannel = srcStream.getChannel();
			dstChannel = dstStream.getChannel();
			// Requests the whole source length, measured here, starting at position 0 of the
			// truncated destination.
			dstChannel.transferFrom(srcChannel, 0, srcChannel.size());

		} finally {
			if(srcStream != null){
				try {
					srcStream.close();
				} catch(IOException e){
				}
			}
			if(dstStream != null){
				try {
					dstStream.close();
				} catch(IOException e){
				}
			}
			if(srcChannel != null){
				try {
					srcChannel.close();
				} catch(IOException e){
				}
			}
			if(dstChannel != null){
				try {
					dstChannel.close();
				} catch(IOException e){
				}
			}
		}
	}
    
    
    
	/**
	 * Reverse of copyFrom: reads the file at the shared handle's path and writes it to dstPath,
	 * truncating any existing file there. It has the same precondition that sDataBase is non-null.
	 */
	public static void copyTo(String dstPath) throws IOException {
		FileInputStream srcStream = null;
		FileOutputStream dstStream = null;
		
		FileChannel srcChannel = null;
		FileChannel dstChannel = null;
		try {
			srcStream = new FileInputStream(sDataBase.getPath());
			dstStream = new FileOutputStream(dstPath, false);
			srcChannel = srcStream.getChannel();
			dstChannel = dstStream.getChannel();
			// transferTo sends the source's full size, measured once here, from offset 0 into the
			// destination channel.
			srcChannel.transferTo(0, srcChannel.size(), dstChannel);

		} finally {
			if(srcStream != null){
				try {
					srcStream.close();
				} catch(IOException e){
				}
			}
			if(dstStream != null){
				try {
					dstStream.close();
				} catch(IOException e){
				}
			}
			if(srcChannel != null){
				try {
					srcChannel.close();
				} catch(IOException e){
				}
			}
			if(dstChannel != null){
				try {
					dstChannel.close();
				} catch(IOException e){
				}
			}
		}
	}
    
    
    
    /**
     * Maps Car objects to rows of the Car table. Every public method logs and swallows
     * SQLException, so a failure shows up as a null result or -1 rather than as an exception.
     */
    public static class CarTable {
    	public static final String KEY = "Car";
		/**
		 * Joins the outer tag and this class name with the platform file separator, giving
		 * "DataBaseAdapter/CarTable" on Android.
		 */
		private static final String LOG_TAG = DataBaseAdapter.LOG_TAG + File.separator + 
                                              CarTable.class.getSimpleName();
		
		/**
		 * Optional per-table connection set through setDataBase; while it is null, the shared
		 * handle is used. open() and write() reset it to null.
		 */
		private static SQLiteDatabase sDataBase = null;

    	
    	
    	private CarTable() {
    		
    	}
    	
    	
    	
    	// внутреннее перечисление
        public enum Column {
            /**
             * Each constant carries the literal SQL column name and toString returns it, which is
             * why expressions such as Column.ID + " = ?" produce "_id = ?".
             */
            ID                  ("_id"),
            CLASS               ("class"),
            MAKE                ("make"),
            MODEL               ("model"),
            STYLE               ("style"),
            ENGINE              ("engine"),
            DRIVETRAIN			("drivetrain"),
            LOCAL_SETUP_ID      ("local_setup_id"),
            REMOTE_SETUP_ID     ("remote_setup_id"),
            /**
             * Stored as the text "true" or "false" by toContentValues and read back with
             * Boolean.parseBoolean, so any other stored text reads as false.
             */
            IS_REMOTE        	("is_remote");
            
            
            
            private String mName = null;
        	
        	
        	
        	private Column(String name){
        		mName = name;
        	}
        	
        	
        	
        	@Override
        	public String toString(){
        		return mName;
        	}
        	
        	
        	
            /**
             * Arrays.asList over values() gives a fixed-size list in declaration order, built on a
             * fresh array for each call.
             */
            public static List<Column> getAll(){
            	return Arrays.asList(Column.values());
            }
        	
            
            
            /**
             * Returns the SQL names of the given columns. With no arguments or a null array it
             * returns every column in declaration order. For example, toStringArray(Column.CLASS)
             * yields {"class"}, while toStringArray() yields all ten names from "_id" to
             * "is_remote".
             */
            public static String[] toStringArray(Column... columns){
            	List<String> listColumn = new ArrayList<String>();

            	if (columns == null || columns.length == 0){
            		columns = Column.values();
            	}
            	for(Column column : columns){
            		listColumn.add(column.mName);
            	}
            	
            	return listColumn.toArray(new String[listColumn.size()]);
            }
        }
        
        
        
        // methods
        private static SQLiteDatabase getDataBase(){
        	// Prefers the injected connection and otherwise uses the shared one. Callers therefore
        	// need open(), write() or setDataBase beforehand, because with neither handle set this
        	// returns null.
        	return (sDataBase != null) ? sDataBase : DataBaseAdapter.sDataBase;
        }
        
        
        
        /**
         * Passing null restores the fallback to the shared handle.
         */
        public static void setDataBase(SQLiteDatabase database){
        	sDataBase = database;
        }
        
        
        
        /**
         * Reads a single row and closes the cursor; used for lookups by id.
         */
        private static Car get(Cursor cursor) throws SQLException {
        	return get(cursor, true);
        }
        
        
        
        /**
         * Advances the cursor with moveToNext and builds a Car from that row. On a fresh cursor
         * this reads the first row, and each further call reads the next one. Returns null when
         * there is no next row. With isClose false the cursor stays open, so getList can call this
         * once per row.
         */
        private static Car get(Cursor cursor, boolean isClose) throws SQLException {
            Car car = null;

            if(cursor != null && !cursor.isClosed() && cursor.moveToNext()){
                // The class is stored as a one-character string and rebuilt from its first
                // character, while make and drivetrain are looked up by their stored names. Column
                // indexes are resolved by name on each call, so the column order in the query does
                // not matter.
                car = new Car(cursor.getLong(cursor.getColumnIndex(Column.ID.toString())),
                              Car.Class.get(cursor.getString(cursor.getColumnIndex(Column.CLASS.toString())).charAt(0)),
                              Car.Make.get(cursor.getString(cursor.getColumnIndex(Column.MAKE.toString()))),
                              cursor.getString(cursor.getColumnIndex(Column.MODEL.toString())),
                              cursor.getString(cursor.getColumnIndex(Column.STYLE.toString())),
                              cursor.getString(cursor.getColumnIndex(Column.ENGINE.toString())),
                              Car.Drivetrain.get(cursor.getString(cursor.getColumnIndex(Column.DRIVETRAIN.toString()))),
                              cursor.getLong(cursor.getColumnIndex(Column.LOCAL_SETUP_ID.toString())),
                              cursor.getLong(cursor.getColumnIndex(Column.REMOTE_SETUP_ID.toString())),
                              Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex(Column.IS_REMOTE.toString()))));
                
				// Only the single-row path closes the cursor here; getList closes it after its
				// loop.
				if(isClose){
					cursor.close();
				}
            } else if(isClose && cursor != null){
                // Closed also when no row has the id.
                cursor.close();
            }
            
            return car;
        }
        
        
        
        /**
         * Calls get(cursor, false) getCount() times, reading one row per call, then closes the
         * cursor and sorts with Car.ORDER_CLASS. Because Collections.sort is stable, any ORDER BY
         * in the query only survives among cars that compare equal. Returns an empty list when
         * there are no rows, and null only for a null or closed cursor.
         */
        private static List<Car> getList(Cursor cursor) throws SQLException {
            List<Car> listCar = null;

            if(cursor != null && !cursor.isClosed()){
                listCar = new ArrayList<Car>();

                for(int i = 0; i < cursor.getCount(); i++){
                    listCar.add(CarTable.get(cursor, false));
                }
                cursor.close();

                if(listCar.size() > 1){
                    Collections.sort(listCar, Car.ORDER_CLASS);
                }
            }
            
            return listCar;
        }
        
        
        
        /**
         * Walks every row with moveToFirst and moveToNext, taking the first character of the class
         * column, then sorts by the natural ordering of Car.Class. The callers query with distinct
         * true, so each class appears once. With no rows the result is an empty list, and the
         * cursor is closed either way.
         */
        private static List<Car.Class> getListClass(Cursor cursor) throws SQLException {
        	List<Car.Class> listClass = null;

            if(cursor != null && !cursor.isClosed()){
                listClass = new ArrayList<Car.Class>();
                
                if(cursor.moveToFirst()){
                    do{
                          listClass.add(Car.Class.get(cursor.getString(cursor.getColumnIndex(Column.CLASS.toString())).charAt(0)));
                    }
                    while(cursor.moveToNext());
                    
                    if(listClass.size() > 1){
                          Collections.sort(listClass);
                    }
                } 
                cursor.close();
            }

			return listClass;
		}
        
        
        
        /**
         * Same walk as getListClass, looking up each make by its stored name and sorting by the
         * natural ordering of Car.Make.
         */
        private static List<Car.Make> getListMake(Cursor cursor) throws SQLException {
        	List<Car.Make> listMake = null;

            if(cursor != null && !cursor.isClosed()){
                listMake = new ArrayList<Car.Make>();
                
                if(cursor.moveToFirst()){
                    do{
                          listMake.add(Car.Make.get(cursor.getString(cursor.getColumnIndex(Column.MAKE.toString()))));
                    }
                    while(cursor.moveToNext());
                    
                    if(listMake.size() > 1){
                          Collections.sort(listMake);
                    }
                } 
                cursor.close();
            }

			return listMake;
		}
        
        
        
        /**
         * Collects the given column's text from every row and sorts with String.compareTo, which
         * is case-sensitive, so "Z4" sorts before "a". Returns null when column is null, as well
         * as for a null or closed cursor.
         */
        private static List<String> getListString(Cursor cursor, Column column) throws SQLException {
        	List<String> listString = null;

            if(cursor != null && !cursor.isClosed() && column != null){
                listString = new ArrayList<String>();
                
                if(cursor.moveToFirst()){
                    do{
                          listString.add(cursor.getString(cursor.getColumnIndex(column.toString())));
                    }
                    while(cursor.moveToNext());
                    
                    if(listString.size() > 1){
                          Collections.sort(listString);
                    }
                } 
                cursor.close();
            }

			return listString;
		}
        
        
        
        /**
         * Leaves _id out, so insert lets SQLite assign it and update never changes it. The class
         * is written as a one-character string and is_remote as "true" or "false", matching how
         * get(cursor) parses them. The local setup id comes from getSetupId(false) and the remote
         * one from getSetupId(true). A null car gives empty values.
         */
        private static ContentValues toContentValues(Car car){
            ContentValues cv = new ContentValues();

            if(car != null){
                cv.put(Column.CLASS.toString(),        Character.toString(car.getClazz().getName()));
                cv.put(Column.MAKE.toString(),         car.getMake().getName());
                cv.put(Column.MODEL.toString(),        car.getModel());
                cv.put(Column.STYLE.toString(),        car.getStyle());
                cv.put(Column.ENGINE.toString(),       car.getEngine());
                cv.put(Column.DRIVETRAIN.toString(),   car.getDrivetrain().getName());
                cv.put(Column.LOCAL_SETUP_ID.toString(), Long.valueOf(car.getSetupId(false)));
                cv.put(Column.REMOTE_SETUP_ID.toString(), Long.valueOf(car.getSetupId(true)));
                cv.put(Column.IS_REMOTE.toString(), String.valueOf(car.getIsRemote()));
            }

            return cv;
        }
        
        
        
        /**
         * Counts the rows and closes the cursor. The value -1 means no usable cursor, which keeps
         * it apart from a genuine count of 0.
         */
        private static int getCount(Cursor cursor) throws SQLException {
            int count = -1;

            if(cursor != null && !cursor.isClosed()){
                count = cursor.getCount();
                cursor.close();
            }
            
            return count;
        }
        
        
        
        /**
         * Queries all columns of the row whose _id matches, binding the id as a string argument.
         * Returns null when no row matches or the query fails.
         */
        public static Car get(long id){
        	Car car = null;
            
            try {
                car = CarTable.get(getDataBase().query(CarTable.KEY,
                                                       Column.toStringArray(),
                                                       Column.ID + " = ?",
                                                       new String[] { Long.toString(id) },
                                                       null,
                                                       null,
                                                       null));
            } catch (SQLException e){
                Log.e(LOG_TAG, "get(long id) >> " + e.toString());
            }
        	
        	return car;
        }
        
        
        
        /**
         * Returns every car, sorted by Car.ORDER_CLASS through getList(cursor), or null on
         * failure.
         */
        public static List<Car> getAll(){
        	List<Car> listCar = null;

            try {
                listCar = CarTable.getList(getDataBase().query(CarTable.KEY,
                                                               Column.toStringArray(),
                                                               null,
                                                               null,
                                                               null,
                                                               null,
                                                               null));
            } catch (SQLException e){
                Log.e(LOG_TAG, "getAll() >> " + e.toString());
            }

			return listCar;
    	}
        
        
        
        /**
         * Results are ordered by make, under the same make filter.
         */
        public static List<Car> getList(Car.Make make){
        	// make has to be non-null, because its name is read to build the query argument and
        	// only SQLException is caught. The MAKE ordering passed to the query is then re-sorted
        	// in memory by Car.ORDER_CLASS.
        	List<Car> listCar = null;

            try {
                listCar = CarTable.getList(getDataBase().query(CarTable.KEY,
                                                               Column.toStringArray(),
                                                               Column.MAKE + " = ?",
                                                               new String[] { make.getName() },
                                                               null,
                                                               null,
                                                               Column.MAKE.toString()));
            } catch (SQLException e){
                Log.e(LOG_TAG, "getList(Car.Make make) >> " + e.toString());
            }

			return listCar;
    	}
        
        
        
        /**
         * Filters on both the class, by its one-character name, and the make. The two bound
         * arguments follow the order of the placeholders in the selection string.
         */
        public static List<Car> getList(Car.Class clazz, Car.Make make) {
        	List<Car> listCar = null;

            try {
                listCar = CarTable.getList(getDataBase().query(CarTable.KEY,
                                                               Column.toStringArray(),
                                                               "(" + Column.CLASS + " = ?) AND (" + Column.MAKE + " = ?)",
                                                               new String[] { Character.toString(clazz.getName()),
                                                                              make.getName() },
                                                               null,
                                                               null,
                                                               Column.MAKE.toString()));
            } catch (SQLException e){
                Log.e(LOG_TAG, "getList(Car.Class clazz, Car.Make make) >> " + e.toString());
            }

            return listCar;
        }
    		
    		
    		
        /**
         * Filters by make and by the exact model text. With no ORDER BY, the final order comes
         * entirely from the Car.ORDER_CLASS sort in getList(cursor).
         */
        public static List<Car> getList(Car.Make make, String model) {
        	List<Car> listCar = null;

            try {
                listCar = CarTable.getList(getDataBase().query(CarTable.KEY,
                                                               Column.toStringArray(),
                                                               "(" + Column.MAKE + " = ?) AND (" + Column.MODEL + " = ?)",
                                                               new String[] { make.getName(),
                                                                              model },
                                                               null,
                                                               null,
                                                               null));
            } catch (SQLException e){
                Log.e(LOG_TAG, "getList(Car.Make make, String model) >> " + e.toString());
            }

            return listCar;
        }
        
        

        /**
         * Narrowest lookup, matching class, make and model; the arguments are bound in the same
         * order as the three placeholders.
         */
        public static List<Car> getList(Car.Class clazz, Car.Make make, String model) {
        	List<Car> listCar = null;

            try {
                listCar = CarTable.getList(getDataBase().query(CarTable.KEY,
                                                               Column.toStringArray(),
                                                               "(" + Column.CLASS + " = ?) AND (" + Column.MAKE + " = ?) AND (" + Column.MODEL + " = ?)",
                                                               new String[] { Character.toString(clazz.getName()),
                                                                              make.getName(),
                                                                              model },
                                                               null,
                                                               null,
                                                               null));
            } catch (SQLException e){
                Log.e(LOG_TAG, "getList(Car.Class clazz, Car.Make make, String model) >> " + e.toString());
            }

            return listCar;
        }
        
        
        
        /**
         * query(true, ...) is the distinct variant, so each class value comes back once, and
         * getListClass(cursor) then sorts the values.
         */
        public static List<Car.Class> getListClass() {
        	List<Car.Class> listClass = null;

            try {
                listClass = CarTable.getListClass(getDataBase().query(true,
                                                                      CarTable.KEY,
                                                                      Column.toStringArray(Column.CLASS),
                                                                      null,
                                                                      null,
                                                                      null,
                                                                      null,
                                                                      null,
                                                                      null));
            } catch (SQLException e){
                Log.e(LOG_TAG, "getListClass() >> " + e.toString());
            }

			return listClass;
        }
        
        
        
        /**
         * Returns the distinct classes that occur for one make.
         */
        public static List<Car.Class> getListClass(Car.Make make) {
        	List<Car.Class> listClass = null;

            try {
                listClass = CarTable.getListClass(getDataBase().query(true,
                                                                      CarTable.KEY,
                                                                      Column.toStringArray(Column.CLASS),
                                                                      Column.MAKE + " = ?",
                                                                      new String[] { make.getName() },
                                                                      null,
                                                                      null,
                                                                      null,
                                                                      null));
            } catch (SQLException e){
                Log.e(LOG_TAG, "getListClass(Car.Make make) >> " + e.toString());
            }

			return listClass;
        }

        
        
        /**
         * Returns the distinct makes across the whole table, sorted by the natural ordering of
         * Car.Make.
         */
        public static List<Car.Make> getListMake() {
        	List<Car.Make> listMake = null;

            try {
                listMake = CarTable.getListMake(getDataBase().query(true,
                                                                    CarTable.KEY,
                                                                    Column.toStringArray(Column.MAKE),
                                                                    null,
                                                                    null,
                                                                    null,
                                                                    null,
                                                                    null,
                                                                    null));
            } catch (SQLException e){
                Log.e(LOG_TAG, "getListMake() >> " + e.toString());
            }
            
            return listMake;
        }
        
        
        
        /**
         * Returns the distinct makes that have at least one row in the given class.
         */
        public static List<Car.Make> getListMake(Car.Class clazz) {
        	List<Car.Make> listMake = null;

            try {
                listMake = CarTable.getListMake(getDataBase().query(true,
                                                                    CarTable.KEY,
                                                                    Column.toStringArray(Column.MAKE),
                                                                    Column.CLASS + " = ?",
                                                                    new String[] { Character.toString(clazz.getName()) },
                                                                    null,
                                                                    null,
                                                                    null,
                                                                    null));
            } catch (SQLException e){
                Log.e(LOG_TAG, "getListMake(Car.Class clazz) >> " + e.toString());
            }
            
            return listMake;
        }

        
        
        /**
         * Returns the distinct model names of one make, sorted case-sensitively by getListString.
         * The extra Column.MODEL argument tells getListString which column to read from the
         * cursor.
         */
        public static List<String> getListModel(Car.Make make) {
        	List<String> listModel = null;

            try {
                listModel = CarTable.getListString(getDataBase().query(true,
                															CarTable.KEY,
                															Column.toStringArray(Column.MODEL),
                															Column.MAKE + " = ?",
                															new String[] { make.getName() },
                															null,
                															null,
                															null,
                															null),
                													Column.MODEL);
            } catch (SQLException e){
                Log.e(LOG_TAG, "getListModel(Car.Make make) >> " + e.toString());
            }

            return listModel;
        }
        
        
        
        /**
         * Same as getListModel(make), with a class filter added.
         */
        public static List<String> getListModel(Car.Class clazz, Car.Make make){
        	List<String> listModel = null;

            try {
                listModel = CarTable.getListString(getDataBase().query(true,
                                                                       CarTable.KEY,
                                                                       Column.toStringArray(Column.MODEL),
                                                                       "(" + Column.CLASS + " = ?) AND (" + Column.MAKE + " = ?)",
                                                                       new String[] { Character.toString(clazz.getName()),
                                                                      				  make.getName() },
                                                                       null,
                                                                       null,
                                                                       null,
                                                                       null),
                                          Column.MODEL);
            } catch (SQLException e) {
                Log.e(LOG_TAG, "getListModel(Car.Class clazz, Car.Make make) >> " + e.toString());
            }

            return listModel;
        }
        
        
        
        /**
         * Returns the new row id, or -1 when the insert fails. SQLiteDatabase.insert itself
         * returns -1 on a database error instead of throwing, so both failure paths yield -1.
         */
        public static long add(Car car) {
        	long rowId = -1;
            
            try {
                rowId = getDataBase().insert(CarTable.KEY, null, CarTable.toContentValues(car));
            } catch (SQLException e){
                Log.e(LOG_TAG, "add(Car car) >> " + e.toString());
            }
            
            return rowId;
        }
        
        
        
        /**
         * Rewrites every mapped column of the row whose _id equals car.getId(). Returns the number
         * of rows changed, which is 0 when no row has that id and -1 on SQLException.
         */
        public static int update(Car car) {
        	int rowCount = -1;

            try {
                rowCount = getDataBase().update(CarTable.KEY,
                                                toContentValues(car),
                                                Column.ID + "=?",
                                                new String[] { Long.toString(car.getId()) });
            } catch (SQLException e){
                Log.e(LOG_TAG, "update(Car car) >> " + e.toString());
            }
            
            return rowCount;
        }
        
        
        
        /**
         * Returns the number of rows deleted, which is 0 when no row matches and -1 on failure.
         */
        public static int delete(long id) {
        	int rowCount = -1;

            try {
                rowCount = getDataBase().delete(CarTable.KEY,
                                                Column.ID + " = ?",
                                                new String[] { Long.toString(id) });
            } catch (SQLException e){
                Log.e(LOG_TAG, "delete(long id) >> " + e.toString());
            }
        		
			return rowCount;
		}
        
        
        
        /**
         * Fetches only _id and counts the cursor rows, so no other column is read.
         */
        public static int getCount() {
        	int count = -1;

			try {
                count = CarTable.getCount(getDataBase().query(CarTable.KEY,
                                                              Column.toStringArray(Column.ID),
                                                              null,
                                                              null,
                                                              null,
                                                              null,
                                                              null));
            } catch (SQLException e){
                Log.e(LOG_TAG, "getCount() >> " + e.toString());
            }
            
            return count;
        }
        
        
        
        /**
         * Counts the rows with this make and model through getCount(cursor); -1 if the query
         * fails.
         */
        public static int getStyleCount(Car.Make make, String model) {
            int count = -1;

            try {
                count = CarTable.getCount(getDataBase().query(CarTable.KEY,
                                                              Column.toStringArray(Column.ID),
                                                              "(" + Column.MAKE + "= ?) AND (" + Column.MODEL + " = ?)",
                                                              new String[] { make.getName(),
                                                                             model },
                                                              null,
                                                              null,
                                                              null));
            } catch (SQLException e){
                Log.e(LOG_TAG, "getStyleCount(Car.Make make, String model) >> " + e.toString());
            }
            
            return count;
        }
        
        
        
        /**
         * Same count, also restricted to one class.
         */
        public static int getStyleCount(Car.Class clazz, Car.Make make, String model) {
            int count = -1;

            try {
                count = CarTable.getCount(getDataBase().query(CarTable.KEY,
                                                              Column.toStringArray(Column.ID),
                                                              "(" + Column.CLASS + " = ?) AND (" + Column.MAKE + " = ?) AND (" + Column.MODEL + " = ?)",
                                                              new String[] { Character.toString(clazz.getName()),
                                                                             make.getName(),
                                                                             model },
                                                              null,
                                                              null,
                                                              null));
            } catch (SQLException e){
                Log.e(LOG_TAG, "getStyleCount(Car.Class clazz, Car.Make make, String model) >> " + e.toString());
            }
             
            return count;
        }
    }
    
    
    
    /**
     * Maps Setup objects to rows of the Setup table, with the same connection selection and error
     * handling as CarTable.
     */
    public static class SetupTable {
       	public static final String KEY = "Setup";
		private static final String LOG_TAG = DataBaseAdapter.LOG_TAG + File.separator + 
                                              SetupTable.class.getSimpleName();
		
		/**
		 * Injected connection that overrides the shared one; cleared by open() and write().
		 */
		private static SQLiteDatabase sDataBase = null;
		
        
    	
    	private SetupTable() {
    		
    	}
    	
    	
    	
    	//внутренние перечисления
        public enum Column {
            /**
             * Nine columns: the id, a title, one color per part type and a car id. toStringArray()
             * returns them in this order.
             */
            ID                 ("_id"),
            TITLE              ("title"),
            ENGINE             ("engine"),
            FORCED_INDUCTION   ("forced_induction"),
            TRANSMISSION       ("transmission"),
            SUSPENSION         ("suspension"),
            BRAKES             ("brakes"),
            TIRES              ("tires"),
            CAR_ID             ("car_id");
            
            
            
            private String mName = null;
        	
        	
        	
        	private Column(String name){
        		mName = name;
        	}
        	
        	
        	
        	/**
        	 * Supplies the SQL name when a constant is concatenated into a selection string, so
        	 * Column.CAR_ID + " = ?" gives "car_id = ?".
        	 */
        	public String toString(){
        		return mName;
        	}
        	
        	
        	
            public static List<Column> getAll(){
            	return Arrays.asList(Column.values());
            }
        	            
            
            
            /**
             * With no arguments or a null array it returns all nine names; otherwise it returns
             * only the names given, in the order given.
             */
            public static String[] toStringArray(Column... columns){
            	List<String> listColumn = new ArrayList<String>();

            	if (columns == null || columns.length == 0){
            		columns = Column.values();
            	}
            	for(Column column : columns){
            		listColumn.add(column.mName);
            	}
            	
            	return listColumn.toArray(new String[listColumn.size()]);
            }
        }
        
        
        
        //методы
        private static SQLiteDatabase getDataBase(){
        	// Same fallback rule as CarTable.getDataBase: the injected handle if set, otherwise
        	// the shared one, or null when neither is set.
        	return (sDataBase != null) ? sDataBase : DataBaseAdapter.sDataBase;
        }
        
        
        
        public static void setDataBase(SQLiteDatabase dataBase){
        	sDataBase = dataBase;
        }
        
        
        
        /**
         * Reads a single row and closes the cursor; used by get(long).
         */
        private static Setup get(Cursor cursor) throws SQLException {
        	return get(cursor, true);
        }
        
        
        
        /**
         * Same cursor contract as CarTable.get(cursor, isClose). Each of the six part columns
         * holds a one-character color code, turned back into a Part.Color from its first
         * character. The constructor takes them in the order engine, forced induction,
         * transmission, suspension, brakes, tires, followed by the car id.
         */
        private static Setup get(Cursor cursor, boolean isClose) throws SQLException {
            Setup setup = null;

            if(cursor != null && !cursor.isClosed() && cursor.moveToNext()){
                setup = new Setup(cursor.getLong(cursor.getColumnIndex(Column.ID.toString())),
                                  cursor.getString(cursor.getColumnIndex(Column.TITLE.toString())),
                                  Part.Color.get(cursor.getString(cursor.getColumnIndex(Column.ENGINE.toString())).charAt(0)),
                                  Part.Color.get(cursor.getString(cursor.getColumnIndex(Column.FORCED_INDUCTION.toString())).charAt(0)),
                                  Part.Color.get(cursor.getString(cursor.getColumnIndex(Column.TRANSMISSION.toString())).charAt(0)),
                                  Part.Color.get(cursor.getString(cursor.getColumnIndex(Column.SUSPENSION.toString())).charAt(0)),
                                  Part.Color.get(cursor.getString(cursor.getColumnIndex(Column.BRAKES.toString())).charAt(0)),
                                  Part.Color.get(cursor.getString(cursor.getColumnIndex(Column.TIRES.toString())).charAt(0)),
                                  cursor.getLong(cursor.getColumnIndex(Column.CAR_ID.toString())));

				if(isClose){
					cursor.close();
				}
            } else if(isClose && cursor != null){
                // Closed also when no row has the id.
                cursor.close();
            }

			return setup;
		}
        
        
        
        /**
         * Reads each row in cursor order and closes the cursor. Unlike CarTable there is no sort,
         * and with no ORDER BY the order is whatever SQLite returns.
         */
        private static List<Setup> getList(Cursor cursor) throws SQLException {
            List<Setup> listSetup = null;

            if(cursor != null && !cursor.isClosed()){
                listSetup = new ArrayList<Setup>();

                for(int i = 0; i < cursor.getCount(); i++){
                    listSetup.add(SetupTable.get(cursor, false));
                }
                cursor.close();
            }
            
            return listSetup;
        }
        
        
        
        /**
         * setup.getBuild() is indexed by each Part.Type id, and the name character of each part's
         * color becomes the one-character code that get(cursor) reads back. _id is left out so
         * that an insert gets a new id.
         */
        private static ContentValues toContentValues(Setup setup){
            ContentValues cv = new ContentValues();

            if(setup != null){
                cv.put(Column.TITLE.toString(), setup.getTitle());
                cv.put(Column.ENGINE.toString(), Character.toString(setup.getBuild()[Part.Type.ENGINE.getId()].getColor().getName()));
                cv.put(Column.FORCED_INDUCTION.toString(), Character.toString(setup.getBuild()[Part.Type.FORCED_INDUCTION.getId()].getColor().getName()));
                cv.put(Column.TRANSMISSION.toString(), Character.toString(setup.getBuild()[Part.Type.TRANSMISSION.getId()].getColor().getName()));
                cv.put(Column.SUSPENSION.toString(), Character.toString(setup.getBuild()[Part.Type.SUSPENSION.getId()].getColor().getName()));
                cv.put(Column.BRAKES.toString(), Character.toString(setup.getBuild()[Part.Type.BRAKES.getId()].getColor().getName()));
                cv.put(Column.TIRES.toString(), Character.toString(setup.getBuild()[Part.Type.TIRES.getId()].getColor().getName()));
                cv.put(Column.CAR_ID.toString(), Long.valueOf(setup.getCarId()));
            }

            return cv;
        }
        
        
        
        /**
         * Returns the row count and closes the cursor, or -1 when the cursor is null or closed.
         */
        private static int getCount(Cursor cursor) throws SQLException {
            int count = -1;

            if(cursor !=null && !cursor.isClosed()){
                count = cursor.getCount();
                cursor.close();
            }
            
            return count;
        }
        
        
        
        /**
         * Returns the setup with this _id, or null when no row matches or the query fails.
         */
        public static Setup get(long id){
        	Setup setup = null;

            try {
                setup = SetupTable.get(getDataBase().query(SetupTable.KEY,
                                                           Column.toStringArray(),
                                                           Column.ID + " = ?",
                                                           new String[] { Long.toString(id) },
                                                           null,
                                                           null,
                                                           null));
            } catch (SQLException e){
                Log.e(LOG_TAG, "get(long id) >> " + e.toString());
            }

			return setup;
    	}
        
        
    		
    	/**
    	 * Returns all setups whose car_id equals carId, unsorted; the list is empty when no setup
    	 * has that car id.
    	 */
    	public static List<Setup> getAll(long carId){
    		List<Setup> listSetup = null;
               
    		try{
                listSetup = SetupTable.getList(getDataBase().query(SetupTable.KEY, 
                														 Column.toStringArray(), 
                														 Column.CAR_ID + " = ?", 
                														 new String[] { Long.toString(carId) },
                														 null, 
                														 null, 
                														 null));
            } catch (SQLException e){
                Log.e(LOG_TAG, "getAll(long carId) >> " + e.toString());
            }
            
            return listSetup;
        }
		
    	
    		
        /**
         * Returns the new row id, or -1 on failure, the same as CarTable.add.
         */
        public static long add(Setup setup) {
            long rowId = -1;
            
            try {
                rowId = getDataBase().insert(SetupTable.KEY, null, SetupTable.toContentValues(setup));
            } catch (SQLException e){
                Log.e(LOG_TAG, "add(Setup setup) >> " + e.toString());
            }
            
            return rowId;
        }
        
        
        
        /**
         * Rewrites the row whose _id equals setup.getId(). Returns the number of rows changed,
         * which is 0 for an unknown id and -1 on SQLException.
         */
        public static int update(Setup setup) {
        	int rowCount = -1;
            
            try {
                rowCount = getDataBase().update(SetupTable.KEY, 
                                                SetupTable.toContentValues(setup), 
                                                Column.ID + " = ?", 
                                                new String[] { Long.toString(setup.getId()) });
            } catch (SQLException e){
                Log.e(LOG_TAG, "update(Setup setup) >> " + e.toString());
            }
            
            return rowCount;
        }
        
        
        
        /**
         * Returns the number of rows deleted, which is 0 when no row matches and -1 on failure.
         */
        public static int delete(long id) {
        	int rowCount = -1;
            
            try {
                rowCount = getDataBase().delete(SetupTable.KEY, 
                                                Column.ID + " = ?", 
                                                new String[] { Long.toString(id) });
            } catch (SQLException e){
                Log.e(LOG_TAG, "delete(long id) >> " + e.toString());
            }
            
            return rowCount;
        }
        
        
    	
		/**
		 * Counts all setups by fetching only the _id column.
		 */
		public static int getCount() {
			int count = -1;
           
            try {
                count = SetupTable.getCount(getDataBase().query(SetupTable.KEY, 
                														  Column.toStringArray(Column.ID), 
                														  null, 
                														  null, 
                														  null, 
                														  null, 
                														  null));
            } catch (SQLException e){
                Log.e(LOG_TAG, "getCount() >> " + e.toString());
            }
            
            return count;
        }
    }
    
    
    
    /**
     * Uncancelable error dialog built from a custom title layout and body layout; pressing its
     * close button ends the app.
     */
    public static class DataBaseDialog extends BaseDialogFragment {
    	public static final String KEY = DataBaseDialog.class.getSimpleName();
    	/**
    	 * Both views are created in onCreateDialog and released in onDestroyView, so the fragment
    	 * does not keep them after its view is gone.
    	 */
    	private View   mTitle = null;
    	private View   mView  = null;

    	

    	// constructors
    	public DataBaseDialog(){
    		// Android re-creates fragments through a public no-argument constructor, so any
    		// arguments go through the Bundle set in newDialog instead.
    		super();
    	}
    	
    	
    	
    	// static methods
    	public static BaseDialogFragment newInstance(){
    		// Returns the same dialog as newDialog, typed as the base class.
    		return newDialog();
    	}
    	
    	
    	
    	public static DataBaseDialog newDialog(){
    		DataBaseDialog fragment = new DataBaseDialog();
    		Bundle args = new Bundle();
    		// An empty Bundle is attached so that getArguments() is non-null, including after the
    		// fragment is re-created.
    		fragment.setArguments(args);
    		// Back presses and touches outside the dialog do not dismiss it, so the close button
    		// is the way out.
    		fragment.setCancelable(false);

    		return fragment;
    	}
        
    	
    	
    	//методы BaseDialogFragment
    	@Override
    	public Dialog onCreateDialog(Bundle savedInstanceState){
    		// The inflater comes from the hosting activity. Both layouts are inflated without a
    		// parent because the AlertDialog attaches them.
    		LayoutInflater inflater = LayoutInflater.from(getSherlockActivity());
        	
        	mTitle = inflater.inflate(R.layout.alert_dialog_title, null);
        	mView = inflater.inflate(R.layout.alert_dialog_create_database_error, null);

        	// The close button id inside the body layout is handed to the base class's
        	// neutral-button registration.
        	registerNeutralButton(mView, R.id.buttonAlertDialogClose);

        	return new AlertDialog.Builder(inflater.getContext())
        							.setCustomTitle(mTitle)
        							.setView(mView)
        							.create();
    	}
    	
    	
    	
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			// mTitle is already set here because DialogFragment calls onCreateDialog before
			// onActivityCreated; the text goes into the custom title view's TextView.
			TextView textViewTitle = (TextView) mTitle.findViewById(R.id.textViewAlertDialogTitle);
	    		
			textViewTitle.setText(R.string.database_create_error_title);
			// The selected state is what lets a TextView with marquee ellipsizing scroll a title
			// that is too long to fit.
			textViewTitle.setSelected(true);
		}
		
		
		
		@Override
		public void onDestroyView(){
			super.onDestroyView();
			
			mTitle = null;
			mView = null;
		}
		
		
		
		@Override
		public void onNeutralClick(View view){
			super.onNeutralClick(view);
            
			// Exits the app through NFSWorldPerfParts.exit with the hosting activity, instead of
			// only dismissing the dialog.
			NFSWorldPerfParts.exit(getSherlockActivity());
		}
    }
    
}
