/*
 * Adapts an Android SQLiteDatabase to the Database interface. Plain SQL runs directly, prepare
 * picks a compiled INSERT statement or a raw statement, and reads return ResultCursor wrappers
 * with 1-based column indexes. Every write path logs, then calls beginWrite, which opens a
 * transaction only when none is active and records ownership in the transaction flag. release then
 * commits that owned transaction and open rolls it back, so a sequence of writes should end with
 * one of them. The inner statement and cursor classes share the outer database reference and the
 * debug trace in logQuery.
 */
package app.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.Date;

import com.milerio.commons.logger.LoggerFactory;

import app.log.Logger2;

import db.Cursor2;
import db.Database;
import db.LabelCursor;
import db.Statement;

import data.csv.ConversionException;
import data.csv.ValueConverter;

/**
 * Wrapper implementation on top of SQLiteDatabase
 */
public class SqliteConnection implements Database {

    /**
     * Its debug level decides both whether logQuery builds a trace and whether InsertStatement
     * keeps copies of its SQL and arguments.
     */
    private static Logger2 LOG = LoggerFactory.getLogger("SQLiteConnection");

    public static Logger2 getLogger() {
        return LOG;
    }

    /**
     * Database connection.
     */
    private SQLiteDatabase database;

    /**
     * Whether this connection began the transaction that is open.
     */
    public boolean transaction;

    /**
     * Constructor.
     *
     * @param database Database
     */
    public SqliteConnection(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void rollback() {
        // Ending without marking success makes SQLiteDatabase discard the changes; a matching
        // begin must come first.
        database.endTransaction();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void commit() {
        // Marking success before ending is what makes endTransaction commit; ending alone would
        // roll back.
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void begin() {
        database.beginTransaction();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void open() {
        if (transaction) {
            // The flag is cleared before ending the transaction, so if rollback throws, a later
            // open or release will not try to end it a second time.
            transaction = false;
            rollback();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void release() {
        if (transaction) {
            // Cleared before commit for the same reason as in open: a failing commit is not
            // retried by a later call.
            transaction = false;
            commit();
        }
    }

    /**
     * Starts a transaction before the first write of an operation, so that release or open ends
     * it with a commit or a rollback. Reads start none, and a transaction already open (such as
     * the one that creates the database) is joined and left to its owner.
     */
    public void beginWrite() {
        if (!database.inTransaction()) {
            begin();
            // Set only after begin returns, so a begin that throws leaves nothing for release or
            // open to end.
            transaction = true;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void execute(String sql) {
        // Same order as every write path: trace, join or start the write transaction, then run.
        logQuery(sql, null);
        beginWrite();
        database.execSQL(sql);
    }

    /**
     * Returns the unwrapped cursor.
     *
     * @param cursor wrapped cursor
     * @return unwrapped cursor
     */
    public Cursor unwrapCursor(Cursor2 cursor) {
        // The cast succeeds only for cursors produced by this connection's query methods; any
        // other Cursor2 throws ClassCastException.
        return ((ResultCursor) cursor).cursor;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() {
        // Writes still pending are kept: the transaction they began is committed first. Then the
        // reference is dropped; any later call on this connection uses database and fails.
        release();
        database = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Cursor2 query(String sql) {
        logQuery(sql, null);
        // Reads start no transaction; the wrapped cursor stays open until the caller closes the
        // ResultCursor.
        Cursor cursor = database.rawQuery(sql, null);
        return new ResultCursor(cursor, sql);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int executeUpdate(String sql) {
        logQuery(sql, null);
        beginWrite();
        // Fast path for deletes so the removed row count can be returned. Example: "DELETE FROM
        // items WHERE id = 3" gives table "items" (12 is the prefix length) and criteria "id = 3"
        // (7 skips " WHERE "). The match is case-sensitive and needs single spaces exactly as
        // written.
        if (sql.startsWith("DELETE FROM ")) {
            int from = sql.indexOf(" WHERE ");
            // indexOf yields -1 when there is no WHERE, so such deletes fall through to execSQL.
            if (from > 0) {
                String table = sql.substring(12, from);
                String criteria = sql.substring(from + 7);
                return database.delete(table, criteria, null);
            }
        }

        // execSQL reports no row count, so every other statement returns 0 however many rows it
        // changed.
        database.execSQL(sql);
        return 0;
    }

    /**
     * {@inheritDoc}
     * <p>
     * INSERT requests get a compiled statement, all other requests a raw statement.
     */
    @Override
    public Statement prepare(String sql, int argCount) {

        // Only strings longer than six characters are checked, compared case-insensitively:
        // "insert into t values(?)" gets InsertStatement, while a leading space makes the prefix "
        // INSER" and gives RawStatement.
        String operation = sql.length() > 6 ? sql.substring(0, 6) : null;
        return operation != null && operation.equalsIgnoreCase("INSERT") ? new InsertStatement(sql, argCount) : new RawStatement(sql, argCount);
    }

    /**
     * Compiled statement for INSERT requests only; it does not return a result cursor.
     */
    public class InsertStatement implements Statement {

        public InsertStatement(String sql, int argCount) {
            // Minimize allocation, args are only required in debug mode
            if (getLogger().isDebugEnabled()) {
                this.sql = sql;
                this.bindArgs = new Object[argCount];
            }
            // The statement is compiled at once against the shared database and holds resources
            // until close.
            statement = database.compileStatement(sql);
        }

        /**
         * Null after close; binding or executing after that is not supported.
         */
        private SQLiteStatement statement;

        private String sql;

        /**
         * Trace copy of bound values at idx - 1; null when debug logging is off.
         */
        private Object[] bindArgs;

        /**
         * {@inheritDoc}
         */
        @Override
        public void bindText(int idx, Object value) {
            // Each typed binder forwards a fixed type code to bind: 1 text, 2 long, 3 double, 6
            // timestamp, 7 boolean.
            bind(idx, 1, value);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void bindDouble(int idx, Object value) {
            bind(idx, 3, value);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void bindLong(int idx, Object value) {
            bind(idx, 2, value);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void bindBoolean(int idx, Object value) {
            bind(idx, 7, value);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void bindTimestamp(int idx, Object value) {
            bind(idx, 6, value);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void bind(int idx, int type, Object value) {
            try {
                if (bindArgs != null) {
                    // SQLite parameters are 1-based, so the first ? (idx 1) is recorded at
                    // bindArgs[0].
                    bindArgs[idx - 1] = value;
                }
                switch (type) {
                    case 1:
                        if (value == null) {
                            statement.bindNull(idx);
                        } else {
                            statement.bindString(idx, value.toString());
                        }
                        break;
                    case 3:
                        // A value that ValueConverter turns into null is bound as SQL NULL rather
                        // than a number.
                        Double dblValue = ValueConverter.toDouble(value);
                        if (dblValue == null) {
                            statement.bindNull(idx);
                        } else {
                            statement.bindDouble(idx, dblValue);
                        }
                        break;
                    case 7:
                        Boolean blnValue = ValueConverter.toBoolean(value);
                        if (value == null) {
                            statement.bindNull(idx);
                        } else {
                            // Booleans are stored as 1 or 0, which ResultCursor.getBoolean reads
                            // back by comparing with 1.
                            statement.bindLong(idx, blnValue ? 1 : 0);
                        }
                        break;
                    case 2:
                        Long longValue = ValueConverter.toLong(value);
                        if (longValue == null) {
                            statement.bindNull(idx);
                        } else {
                            statement.bindLong(idx, longValue);
                        }
                        break;
                    case 4:
                    case 5:
                    case 6:
                        // Codes 4, 5 and 6 all bind the converted timestamp as a long.
                        Long dateValue = ValueConverter.toTimestamp(value);
                        if (dateValue == null) {
                            statement.bindNull(idx);
                        } else {
                            statement.bindLong(idx, dateValue);
                        }
                        break;
                    case 8:
                        byte[] bytes = ValueConverter.toBytes(value);
                        if (value == null) {
                            statement.bindNull(idx);
                        } else {
                            statement.bindBlob(idx, bytes);
                        }
                        break;
                    default:
                        throw new Exception("Unsupported type " + type);
                }
            } catch (Throwable t) {
                // Any throwable, including a conversion failure or the unsupported-type exception,
                // propagates unwrapped without bind declaring it.
                throw rethrow(t);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Cursor2 query() {
            try {
                // A compiled INSERT yields no cursor, so this always throws.
                throw new Exception("No query statement");
            } catch (Throwable t) {
                throw rethrow(t);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int executeUpdate() {
            try {
                throw new Exception("No delete/update statement");
            } catch (Throwable t) {
                throw rethrow(t);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public long executeInsert() {
            logQuery(sql, bindArgs);
            beginWrite();
            // Returns the row ID of the new row, or -1 if SQLite inserted none.
            return statement.executeInsert();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void execute() {
            // Runs the insert and discards the row ID.
            executeInsert();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void close() {
            // Safe to call twice: the second call finds statement null and does nothing.
            if (statement != null) {
                statement.close();
                statement = null;
            }
        }

        /**
         * Rethrows any throwable without declaring it.
         */
        @SuppressWarnings("unchecked")
        private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            // The cast to T is erased at run time, so checked exceptions pass through as they are;
            // the RuntimeException return type lets callers write throw rethrow(t) so the compiler
            // sees the branch end.
            throw (T) thrown;
        }
    }

    /**
     * Raw query (any request, column access by index).
     */
    public class RawStatement implements Statement {

        public RawStatement(String sql, int argCount) {
            this.sql = sql;
            // With no parameters args stays null, and query and executeUpdate then pass no
            // arguments to SQLite.
            this.args = argCount < 1 ? null : new Object[argCount];
        }

        private String sql;

        private Object[] args;

        /**
         * {@inheritDoc}
         */
        @Override
        public void bindText(int idx, Object value) {
            // Values are only stored, converted where needed, at idx - 1 until query or
            // executeUpdate sends them.
            args[idx - 1] = value;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void bindDouble(int idx, Object value) throws ConversionException {
            args[idx - 1] = ValueConverter.toDouble(value);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void bindLong(int idx, Object value) {
            args[idx - 1] = ValueConverter.toLong(value);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void bindBoolean(int idx, Object value) {
            // Booleans become 1 or 0 to match how InsertStatement stores them; other values are
            // kept unchanged.
            args[idx - 1] = value instanceof Boolean ? (((Boolean) value) ? 1 : 0) : value;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void bindTimestamp(int idx, Object value) {
            args[idx - 1] = ValueConverter.toTimestamp(value);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void bind(int idx, int type, Object value) throws Exception {
            // Uses the same type codes as InsertStatement.bind, so either statement accepts the
            // same calls.
            switch (type) {
                case 1:
                    bindText(idx, value);
                    break;
                case 3:
                    bindDouble(idx, value);
                    break;
                case 7:
                    bindBoolean(idx, value);
                    break;
                case 2:
                    bindLong(idx, value);
                    break;
                case 4:
                case 5:
                case 6:
                    bindTimestamp(idx, value);
                    break;
                case 8:
                    bindBytes(idx, value);
                    break;
                default:
                    throw new Exception("Unsupported type " + type);
            }
        }

        public void bindBytes(int idx, Object value) {
            args[idx - 1] = ValueConverter.toBytes(value);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Cursor2 query() {
            final Cursor cursor;
            if (args == null) {
                logQuery(sql, null);
                cursor = database.rawQuery(sql, null);
            } else {
                logQuery(sql, args);
                String[] argsStr = new String[args.length];
                for (int i = 0; i < argsStr.length; ++i) {
                    // rawQuery accepts only string arguments, so each value is passed through
                    // toString: a Long 5 becomes "5", and null stays null.
                    argsStr[i] = args[i] == null ? null : args[i].toString();
                }
                cursor = database.rawQuery(sql, argsStr);
            }

            return new ResultCursor(cursor, sql);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int executeUpdate() {
            // Unlike query, this path joins or starts the write transaction before running.
            beginWrite();
            if (args == null) {
                logQuery(sql, null);
                database.execSQL(sql);
            } else {
                logQuery(sql, args);
                database.execSQL(sql, args);
            }
            // execSQL gives no row count, so 0 is returned.
            return 0;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public long executeInsert() throws Exception {
            // Inserts are routed to InsertStatement by prepare, so this always throws.
            throw new Exception("No insert statement!");
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void execute() {
            executeUpdate();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void close() {
            // Nothing to do.
        }
    }

    /**
     * Cursor implementation wrapping an Android {@link Cursor}.
     */
    public class ResultCursor implements LabelCursor {

        /**
         * Constructor.
         *
         * @param cursor Cursor to wrap
         * @param sql    SQL query (used to trace the Cursor object)
         */
        public ResultCursor(Cursor cursor, String sql) {
            this.cursor = cursor;
            // The cursor's identity is traced here and again on close, so each opening can be
            // matched with its closing in the log.
            logQuery("Cursor created " + cursor + ": " + sql, null);
        }

        private Cursor cursor;

        @Override
        public int getCount() {
            return cursor.getCount();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Boolean getBoolean(int index) {
            // Cursor2 indexes start at 1 and Android's at 0, hence index - 1 in every getter:
            // getBoolean(1) reads column 0. SQL NULL gives null, 1 gives true, any other value
            // false.
            return cursor.isNull(index - 1) ? null : (cursor.getShort(index - 1) == 1);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getString(int index) {
            return cursor.getString(index - 1);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Number getLong(int index) {
            return cursor.isNull(index - 1) ? null : cursor.getLong(index - 1);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Number getDouble(int index) {
            return cursor.isNull(index - 1) ? null : cursor.getDouble(index - 1);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Date getDate(int index) {
            // The stored long is read as milliseconds since the epoch, the form in which
            // timestamps are bound.
            return cursor.isNull(index - 1) ? null : new Date(cursor.getLong(index - 1));
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public byte[] getBytes(int index) {
            return cursor.isNull(index - 1) ? null : cursor.getBlob(index - 1);
        }

        @Override
        public Database getDatabase() {
            return SqliteConnection.this;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean next() {
            // A new cursor sits before the first row, so the first call moves to row one; false
            // once the rows run out.
            return cursor.moveToNext();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void close() {
            // Idempotent: after the first close the cursor is null and later calls do nothing.
            if (cursor != null) {
                logQuery("Cursor closed " + cursor, null);
                cursor.close();
                cursor = null;
            }
        }
    }

    /**
     * Traces the query (SQL and optional statement parameters).
     *
     * @param sql  SQL statement
     * @param args optional statement parameters
     * @return true if DEBUG log is enabled
     */
    private boolean logQuery(String sql, Object[] args) {
        if (!LOG.isDebugEnabled()) {
            // Returning early avoids building the trace string when it would not be logged.
            return false;
        }

        StringBuilder statementDump = new StringBuilder();
        statementDump.append(sql);

        // Display statement arguments
        for (int i = 0; args != null && i < args.length; i++) {
            // Example: sql "SELECT * FROM t WHERE a = ? AND b = ?" with args [5, null] is traced
            // as that SQL followed by " -- 5|null".
            statementDump.append(i == 0 ? " -- " : "|").append(args[i]);
        }

        // Trace the request with statement arguments
        LOG.trace(statementDump.toString());
        return true;
    }
}
