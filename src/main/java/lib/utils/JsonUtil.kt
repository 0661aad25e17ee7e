/*
 * Moshi-based extensions: toJson serializes any object, and fromJson parses the receiver's
 * toString() into the given class. Each call builds a new Moshi.
 */
package lib.utils

import com.squareup.moshi.Moshi

import java.io.IOException

fun Any.toJson(): String {
    val moshi = Moshi.Builder().build()
    val jsonAdapter = moshi.adapter<Any>(Any::class.java)

    return jsonAdapter.toJson(this)
}

@Throws(IOException::class)
fun Any.fromJson(clas: Class<out Any>): Any {
    val moshi = Moshi.Builder().build()
    val jsonAdapter = moshi.adapter(clas)
    return jsonAdapter.fromJson(this.toString()) as Any
}
