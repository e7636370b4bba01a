/*
 * Creates and migrates the SQLite history database. A fresh install builds the version 27 schema
 * and then applies every step up to 35 in order, so new and upgraded databases end with the same
 * tables and columns. Upgrades from 27 or later run only the missing steps. Anything older, or a
 * target above 35, drops all four tables and rebuilds them empty. The column arrays are query
 * projections, some made of aggregate expressions.
 */
package nextapp.sp.history;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import nextapp.sp.AppConstants;

class RecordDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Raising this needs a new upgrade step, a call in onCreate and a guarded call in onUpgrade,
     * and the 35 bound in onUpgrade must be raised to match.
     */
    private static final int DATABASE_VERSION = 35;
    private static final String DATABASE_FILENAME = "SystemRecord.db";

    /**
     * Array order sets the cursor column indexes of query results that use these projections.
     */
    static final String[] FOREGROUND_COLUMNS = {
            "_id", "process_name", "type", "time_start", "time_end", "flags", "cpu_usage", "battery_usage"
    };
    static final String[] MASTER_COLUMNS = {
            "time_start", "time_end", "cpu_usage", "cpu_clock", "load", "battery_charge", "battery_charging", "screen_usage", "cell_signal",
            "wifi_signal", "power_state", "flags"
    };
    static final String[] POWER_COLUMNS = {"time_start", "time_end", "name", "power_use", "wake_count", "wake_time", "flags"};
    /**
     * Aggregate projections for grouped queries; the entries are SQL expressions rather than
     * stored columns.
     */
    static final String[] POWER_FULL_SUMMARY_COLUMNS = {
            "name", "flags", "MIN(time_start)", "MAX(time_end)", "SUM(power_use)", "SUM(wake_count)", "SUM(wake_time)"
    };
    static final String[] POWER_SUMMARY_COLUMNS = {"name", "flags", "MIN(time_start)", "MAX(time_end)", "SUM(power_use)"};
    static final String[] POWER_WAKE_SUMMARY_COLUMNS = {"name", "flags", "MIN(time_start)", "MAX(time_end)",
            "SUM(wake_count)", "SUM(wake_time)"};
    static final String[] PROCESS_COLUMNS = {"time_start", "time_end", "cpu_time", "foreground_time", "flags"};
    /**
     * The interval sum is exposed under the alias interval_sum.
     */
    static final String[] PROCESS_INTERVAL_COLUMNS = {"process_name", "type", "SUM(interval) AS interval_sum"};
    static final String[] PROCESS_SUMMARY_COLUMNS = {"pid", "process_name", "type", "SUM(cpu_time)",
            "MIN(time_start)", "MAX(time_end)"};
    static final String[] SUMMARY_COLUMNS = {"COUNT(_id)", "MIN(time_start)", "MAX(time_end)"};

    public RecordDatabaseHelper(Context context) {
        super(context, RecordDatabaseHelper.DATABASE_FILENAME, null, RecordDatabaseHelper.DATABASE_VERSION);
    }

    /**
     * Builds only the version 27 tables; the later columns and the foreground and power tables
     * come from the upgrade steps.
     */
    private void createSchema(SQLiteDatabase db) {
        Log.d(AppConstants.TAG, "Creating database version: 27");

        db.execSQL("CREATE TABLE history_master ("
                + "_id INTEGER PRIMARY KEY,"
                + "time_start INTEGER,"
                + "time_end INTEGER,"
                + "battery_charge INTEGER, "
                + "battery_charging INTEGER, "
                + "cpu_usage INTEGER, "
                + "screen_usage INTEGER, "
                + "cell_signal INTEGER, "
                + "wifi_signal INTEGER "
                + ");");

        db.execSQL("CREATE TABLE history_process ("
                + "_id INTEGER PRIMARY KEY,"
                + "time_start INTEGER NOT NULL, "
                + "time_end INTEGER NOT NULL, "
                + "pid INTEGER NOT NULL, "
                + "process_name VARCHAR(255), "
                + "type INTEGER NOT NULL, "
                + "cpu_time INTEGER NOT NULL, "
                + "total_cpu_time INTEGER NOT NULL "
                + ");");
    }

    /**
     * IF EXISTS lets this run on whichever subset of the tables an older database has.
     */
    private void dropTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS history_process");
        db.execSQL("DROP TABLE IF EXISTS history_master");
        db.execSQL("DROP TABLE IF EXISTS history_foreground");
        db.execSQL("DROP TABLE IF EXISTS history_power");
    }

    /**
     * Steps must run in ascending order because later ones alter tables that earlier ones create;
     * e.g. upgradeTo33 adds columns to the history_power table made by upgradeTo31.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        createSchema(db);
        upgradeTo28(db);
        upgradeTo29(db);
        upgradeTo30(db);
        upgradeTo31(db);
        upgradeTo32(db);
        upgradeTo33(db);
        upgradeTo34(db);
        upgradeTo35(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Versions before 27 have no migration path, so all stored history is discarded.
        if (oldVersion < 27 || newVersion > 35) {
            Log.d(AppConstants.TAG, "Upgrading database from version " + oldVersion
                    + " to "
                    + newVersion
                    + ", which will destroy all old data");

            dropTables(db);
            onCreate(db);
            return;
        }

        // Each step runs once when the stored version is below its target; e.g. from version 31,
        // steps 32 through 35 run.
        if (oldVersion < 28) {
            upgradeTo28(db);
        }

        if (oldVersion < 29) {
            upgradeTo29(db);
        }

        if (oldVersion < 30) {
            upgradeTo30(db);
        }

        if (oldVersion < 31) {
            upgradeTo31(db);
        }

        if (oldVersion < 32) {
            upgradeTo32(db);
        }

        if (oldVersion < 33) {
            upgradeTo33(db);
        }

        if (oldVersion < 34) {
            upgradeTo34(db);
        }

        if (oldVersion < 35) {
            upgradeTo35(db);
        }

    }

    private void upgradeTo28(SQLiteDatabase db) {
        Log.d(AppConstants.TAG, "Update 27-28");

        // NOT NULL columns added by ALTER TABLE need a default so that existing rows get a value,
        // here 0.
        db.execSQL("ALTER TABLE history_master ADD power_state INTEGER NOT NULL DEFAULT 0;");
        db.execSQL("ALTER TABLE history_master ADD flags INTEGER NOT NULL DEFAULT 0;");
        db.execSQL("ALTER TABLE history_process ADD foreground_time INTEGER NOT NULL DEFAULT 0;");
        db.execSQL("ALTER TABLE history_process ADD flags INTEGER NOT NULL DEFAULT 0;");
    }

    private void upgradeTo29(SQLiteDatabase db) {
        Log.d(AppConstants.TAG, "Update 28-29");

        // time_end and parent_id may be null; parent_id refers to _id in this same table.
        db.execSQL("CREATE TABLE history_foreground ("
                + "_id INTEGER PRIMARY KEY,"
                + "time_start INTEGER NOT NULL, "
                + "time_end INTEGER, "
                + "interval INTEGER, "
                + "process_name VARCHAR(255), "
                + "pid INTEGER, "
                + "type INTEGER NOT NULL, "
                + "battery_usage INTEGER, "
                + "cpu_usage INTEGER, "
                + "flags INTEGER NOT NULL, "
                + "parent_id INTEGER, "
                + "FOREIGN KEY (parent_id) REFERENCES history_foreground(_id)"
                + ");");
    }

    private void upgradeTo30(SQLiteDatabase db) {
        Log.d(AppConstants.TAG, "Update 29-30");

        db.execSQL("ALTER TABLE history_process ADD power_use INTEGER NOT NULL DEFAULT 0;");
    }

    private void upgradeTo31(SQLiteDatabase db) {
        Log.d(AppConstants.TAG, "Update 30-31");

        db.execSQL("CREATE TABLE history_power ("
                + "_id INTEGER PRIMARY KEY,"
                + "time_start INTEGER NOT NULL, "
                + "time_end INTEGER NOT NULL, "
                + "name VARCHAR(255), "
                + "power_use INTEGER NOT NULL, "
                + "flags INTEGER NOT NULL "
                + ");");
    }

    private void upgradeTo32(SQLiteDatabase db) {
        Log.d(AppConstants.TAG, "Update 31-32");

        db.execSQL("ALTER TABLE history_process ADD uid INTEGER NOT NULL DEFAULT 0;");
        db.execSQL("ALTER TABLE history_process ADD uid_package_count INTEGER NOT NULL DEFAULT 0;");
    }

    private void upgradeTo33(SQLiteDatabase db) {
        Log.d(AppConstants.TAG, "Update 32-33");

        db.execSQL("ALTER TABLE history_power ADD wake_count INTEGER NOT NULL DEFAULT 0;");
        db.execSQL("ALTER TABLE history_power ADD wake_time INTEGER NOT NULL DEFAULT 0;");
    }

    private void upgradeTo34(SQLiteDatabase db) {
        Log.d(AppConstants.TAG, "Update 33-34");

        db.execSQL("ALTER TABLE history_master ADD cpu_clock INTEGER NOT NULL DEFAULT 0;");
    }

    private void upgradeTo35(SQLiteDatabase db) {
        Log.d(AppConstants.TAG, "Update 34-35");

        db.execSQL("ALTER TABLE history_master ADD load INTEGER NOT NULL DEFAULT 0;");
    }
}
