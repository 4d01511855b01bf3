/*
 * Backs up the database into a file named after the current time, down to the second, under the
 * inventory directory. A file that already exists with that name is kept, and its length is
 * reported in place of a new backup. getResultMessage gives a failure text only when the size that
 * run leaves is negative. The task can't be cancelled or aborted.
 */
package app.transfer;

import app.ids.StringIds;
import com.milerio.android.TApplication;
import com.milerio.android.activity.WelcomeActivity;
import com.milerio.inventory.android.activity.SynchronizeWizard;
import inventory.template.DatabaseHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BackupTask
    extends WelcomeActivity.BackupTask
{
    public long backupSize;
    public File backupFile;

    @Override
    public String getResultMessage()
    {
        // A size of zero or more means success, so no message (null) is returned. backupSize
        // starts at 0, so before run this returns null without touching backupFile.
        return (this.backupSize < 0)
            ? super.getContext().getString(StringIds.backupFailed, this.backupFile.getAbsolutePath())
            : null;
    } // getResultMessage

    @Override
    public void run()
    {
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");

        this.backupFile =
            new File(SynchronizeWizard.INVENTORY_DIR
                + "/backup-" + df.format(new Date()) + ".dat");
        if (!this.backupFile.exists()) {
            // Creates the inventory directory if needed before the database is written into it.
            this.backupFile.getParentFile().mkdirs();

            this.backupSize = DatabaseHelper.backupDatabase(
                super.getContext(), this.backupFile);

            TApplication.logVerbose("Backup file " + this.backupFile.getName()
                + " size: " + this.backupSize);
        }
        else {
            // Two runs within the same second get the same name, so the second run only measures
            // the existing file.
            this.backupSize = this.backupFile.length();
        }
    } // run

    @Override
    public boolean abort()
    {
        return false;
    } // abort

    @Override
    public boolean isCancelable()
    {
        return false;
    } // isCancelable

} // BackupTask
