/*
 * Declares the form-encoded POST endpoints for searching subtitles, parsed into a list of SubTitle
 * objects, and for converting SRT to VTT, returned as a raw response body.
 */
package lib.player.subtitle

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

internal interface ISubtitleApi {

    @FormUrlEncoded
    @POST("/api_subtitle/search")
    fun search(
        @Field("query") query: String,
        @Field("language") language: String
    ): Call<List<SubTitle>>

    @FormUrlEncoded
    @POST("/api_subtitle/srt2vtt")
    fun srt2vtt(
        @Field("url") url: String
    ): Call<ResponseBody>
}
