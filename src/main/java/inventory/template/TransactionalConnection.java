/*
 * Gives each store a session on one database, opened through a static helper by the first
 * construction, and funnels commit, rollback and close through methods that log failures instead
 * of throwing. Saving a template under an existing row id also republishes it in the shared
 * template holder.
 */
package inventory.template;

import app.data.Template;

import android.content.Context;

import app.sqlite.SqliteConnection;

import com.milerio.android.TApplication;

import app.data.TemplateStore;

/***************************************************************************************************
 * Transactional connection for Template store.
 **************************************************************************************************/
public class TransactionalConnection extends TemplateStore {

    /**
     * The database helper.
     */
    public static DatabaseHelper helper;

    /**
     * Create a transactional connection for Template store.
     */
    public TransactionalConnection(Context context) {
        super(null);
        // The helper is static, so later contexts reuse the database opened by the first one.
        if (helper == null) {
            helper = new DatabaseHelper(context);
        }
        setConnection(helper.getSession());
    }

    @Override
    public Template createItem(app.items.Template store, Object rowid) throws Exception {
        if (rowid == null) {
            return super.createItem(store, rowid);
        } else {
            Template saved = super.createItem(store, rowid);
            // If the holder already holds a template, setTemplate marks it dirty, so readers of
            // the modified flag see the change.
            TemplateHolder.getInstance(null).setTemplate(saved);
            return saved;
        }
    }

    public void logError(String message, Throwable e) {
        TApplication.logException(message, e);
    }

    /**
     * True commits and false rolls back; either way the connection closes, and a failure there is
     * only logged.
     */
    public void finishTransaction(boolean result) {
        try {
            if (result) {
                commitAndClose();
            } else {
                rollbackAndClose();
            }
        } catch (Exception e) {
            logError("Error while " + (result ? "committing" : "rollbacking"), e);
        }
    }

    @Override
    public SqliteConnection getConnection() {
        return (SqliteConnection) super.getConnection();
    }

    @Override
    public void closeConnection() {
        try {
            super.closeConnection();
        } catch (Exception e) {
            logError("Error while closing the connection", e);
        }
    }
}
