/*
 * Persists hosts as Sugar ORM rows and filters and deduplicates extraction requests per instance.
 * requestExtraction rejects blank or excluded URLs, marks new URLs in mediaMap, then delegates to
 * YTEUtil.getMedias. save writes a host row in the background and sometimes trims the table. The
 * companion creates the table with raw SQL and retries once, five seconds after the first failure.
 */
package lib.mediafinder

import android.content.Context
import android.util.Log
import bolts.Task
import com.orm.SugarDb
import com.orm.SugarRecord
import com.orm.dsl.Ignore
import com.orm.dsl.Table
import com.orm.dsl.Unique
import com.orm.query.Select
import io.reactivex.Observable
import java.net.URL
import java.util.Random
import lib.imedia.IMedia
import lib.utils.UriUtil
import rx.subjects.PublishSubject

@Table
class Extractor : SugarRecord() {
    /**
     * Matches the UNIQUE HOST column created in createTableIfNotExists.
     */
    @Unique
    lateinit var host: String

    @Ignore
    var OnExtracting = PublishSubject.create<String>()
    @Ignore
    var OnExtractSuccess: PublishSubject<IMedia> = PublishSubject.create()
    @Ignore
    var OnExtractFailed = PublishSubject.create<String>()

    @Ignore
    internal val MAX_COUNT = 10

    /**
     * A key mapped to null marks a URL already requested with no stored media, so repeat calls
     * return an empty Observable.
     */
    @Ignore
    var mediaMap: HashMap<String, IMedia?> = HashMap()

    fun requestExtraction(url: String?): Observable<IMedia> {
        if (url == null || url == "about:blank")
            return Observable.empty()
        if (!shouldRequest(url))
            return Observable.empty()
        if (mediaMap.containsKey(url)) {
            Log.i(TAG, "exists:$url media: ${mediaMap[url]?.id()}")
            if (mediaMap[url] == null)
                return Observable.empty()
            return Observable.just(mediaMap[url])
        }
        // Marked before delegating, so a second call for the same URL never calls
        // YTEUtil.getMedias again.
        mediaMap[url] = null
        return YTEUtil.getMedias(url)
    }

    fun shouldRequest(url: String): Boolean {
        // A null host from UriUtil.parseHost makes the googlevideo.com test false rather than
        // excluding the URL.
        if (ContentTypeRequester.isExtensionExcluded(url) || ContentTypeRequester.isHostExcluded(url) || !RequestResults.shouldRequest(url) || UriUtil.parseHost(url)?.contains("googlevideo.com") == true) {
            Log.i(TAG, "excluded:$url")
            return false
        }
        return true
    }


    internal fun save(url: String) {
        Task.callInBackground {
            val extractor = Extractor()
            // Falls back to the whole URL string when it cannot be parsed.
            extractor.host = parseHost(url)
            extractor.save()

            maintain()
        }
    }

    internal fun maintain() {
        // Roughly one call in ten; a negative nextInt with remainder zero also passes.
        if (Random().nextInt() % 10 == 0) {
            val count = Select.from(Extractor::class.java).count()
            Log.i("Extractor:maintain", "count=$count")
            if (count >= MAX_COUNT) {
                val list = Select.from(Extractor::class.java).list()
                var i = list.size - 1
                // With MAX_COUNT 10, min is 6: for 12 rows, indices 11 down to 6 are deleted,
                // leaving the first six in list order.
                val min = MAX_COUNT / 2 + 1
                run {
                    while (i >= min) {
                        list[i--].delete()
                    }
                }
            }
        }
    }

    companion object {
        internal val TAG = Extractor::class.java.simpleName
        /**
         * Stays 0 on success; reaching 1 triggers the single retry below.
         */
        internal var createTableFailed = 0

        fun createTableIfNotExists(context: Context) {
            try {
                SugarDb(context).db.execSQL("CREATE TABLE IF NOT EXISTS EXTRACTOR( ID INTEGER PRIMARY KEY AUTOINCREMENT, HOST TEXT UNIQUE);")
                Log.i(TAG, "createTableIfNotExists")
            } catch (e: Exception) {
                Log.e(TAG, "createTableIfNotExists: ${e.message}")
                createTableFailed++
                e.printStackTrace()
            }
            // Bumping to 2 before scheduling means later failures push it past 1, so only one
            // delayed retry ever runs.
            if (createTableFailed == 1) {
                ++createTableFailed
                Task.delay(5000).continueWith({
                    createTableIfNotExists(context)
                })
            }
        }

        fun exists(url: String): Boolean {
            val host = parseHost(url)
            return Select.from(Extractor::class.java).where("HOST = ? ", arrayOf(host)).first() != null
        }

        internal fun parseHost(url: String): String {
            var host = url
            try {
                // Throws for strings without a valid scheme, which the empty catch turns into the
                // unchanged input.
                host = URL(url).host
            } catch (e: Exception) {
            }

            return host
        }
    }


}
