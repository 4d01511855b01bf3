package inventory.template;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.sqlite.SqliteConnection;

import app.data.TemplateStore;

import com.milerio.android.TApplication;

import db.Database;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/***************************************************************************************************
 * Manages database session linked with application
 **************************************************************************************************/
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * The active database connection.
     */
    public SQLiteDatabase database;

    /**
     * Create the connection holder for the given context in order to create the database if absent.
     */
    public DatabaseHelper(Context context) {
        // Version 10 here must stay in step with the 10 that onCreate passes to migrate; raising
        // it makes SQLiteOpenHelper call onUpgrade on existing databases.
        super(context, "database.db", null, 10);
        // Opening the writable database here runs onCreate or onUpgrade at construction time, not
        // on first query.
        database = super.getWritableDatabase();
    }

    /**
     * Backup the database into the given file.
     *
     * @return the database size (in bytes) or -1 in case of error
     */
    public static long backupDatabase(Context context, File file) {
        final File dbFile = context.getDatabasePath("database.db");
        if (!dbFile.exists()) {
            // A missing database gives 0, not -1, so 0 means nothing to back up and only -1 means
            // failure.
            return 0;
        }

        // Copy the database file into the given file
        long dbSize = 0;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = new FileInputStream(dbFile);
            outputStream = new FileOutputStream(file);
            byte[] buffer = new byte[0x8000];
            int readed;
            // read returns -1 at end of file, so the loop stops there and copies every chunk read,
            // including the last partial one.
            while ((readed = inputStream.read(buffer)) >= 0) {
                outputStream.write(buffer, 0, readed);
            }
            // Closing here, before the size is taken, turns a close failure into a -1 result; the
            // closes in finally only matter when an exception skipped these lines.
            inputStream.close();
            outputStream.close();
            // The size reported is that of the source database file, not of the copy.
            dbSize = dbFile.length();
        } catch (Exception e) {
            TApplication.logException("Error during backup", e);
            dbSize = -1;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    // Do nothing
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e) {
                    // Do nothing
                }
            }
        }
        return dbSize;
    }

    public Database getSession() {
        return new SqliteConnection(database);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Create the database
        try {
            SqliteConnection connection = new SqliteConnection(db);
            // A fresh database is migrated with the same version number the constructor declares.
            TemplateStore.migrate(connection, 10);
            connection.close();
        } catch (Exception e) {
            // Exceptions are logged and rethrown, so opening the database fails and creation is
            // retried on the next open.
            TApplication.logException("Error while creating database", e);
            throw new RuntimeException("Error while creating database", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int previousVersion, int newVersion) {
        // Update the database of earlier version
        TApplication.logVerbose("Update database from " + previousVersion + " to " + newVersion);
        try {
            SqliteConnection connection = new SqliteConnection(db);
            // Only the previous version is passed to migrate; newVersion is used for the log line
            // alone.
            TemplateStore.migrate(connection, previousVersion);
            connection.close();
        } catch (Exception e) {
            TApplication.logException("Error while updating database", e);
            throw new RuntimeException("Error while updating database", e);
        }
    }
}
