/*
 * Runs subtitle searches off the main thread through a Retrofit client that is built on each call
 * against SubtitleBootstrap.baseUrl, and turns every failure into an empty list.
 */
package lib.player.subtitle

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import lib.utils.Utils
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

internal object SubtitleApi {

    fun search(query: String, language: String): Deferred<List<SubTitle>> {
        // The Deferred lives in GlobalScope, so it is not cancelled along with any caller.
        // execute() blocks, which is why it runs on the IO dispatcher.
        return GlobalScope.async(Dispatchers.IO) {
            try {
                val response = createApi().search(query, language).execute()
                if (response.isSuccessful)
                    response.body() ?: emptyList()
                else {
                    Utils.toast(
                        SubtitleBootstrap.context,
                        "opensubtitle.org server is busy ${response.errorBody()}"
                    )
                    emptyList<SubTitle>()
                }
            } catch (ignored: Exception) {
                // Network and parsing exceptions give an empty list with no toast, unlike an HTTP
                // error response.
                emptyList<SubTitle>()
            }
        }
    }

    internal fun createApi(): ISubtitleApi {
        return Retrofit.Builder()
            .baseUrl(SubtitleBootstrap.baseUrl)
            .addConverterFactory(MoshiConverterFactory.create())
            .build()
            .create(ISubtitleApi::class.java)
    }
}
