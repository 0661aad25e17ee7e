/*
 * Database helpers: maintain builds a Sugar query for the record's class, and backup copies the
 * app's database file to external storage through file channels.
 */
package lib.utils

import android.content.Context
import android.os.Environment
import com.orm.SugarRecord
import com.orm.query.Select
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

object DbUtil {

    // maintain
    fun SugarRecord.maintain() {
        // The Select is built and discarded without running any query.
        Select(this.javaClass)
    }

    fun backup(context:Context, dbName:String) {
        try {
            val sd = Environment.getExternalStorageDirectory()
            if (sd.canWrite()) {
                val currentDBPath ="/data/data/${context.packageName}/databases/${dbName}"
                val f = File(currentDBPath)
                // The copy goes to the storage root under the same file name, replacing any
                // earlier backup.
                val backupDB = File(sd, dbName)
                if (f.exists()) {
                    val src = FileInputStream(f).channel
                    val dst = FileOutputStream(backupDB).channel
                    dst.transferFrom(src, 0, src.size())
                    src.close()
                    dst.close()
                }
            }
        } catch (e: Exception) {

        }
    }
}
