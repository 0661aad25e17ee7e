package lib.utils

import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.ObjectOutputStream

object SerializeUtil {
    fun serialize(obj: Any): String? {

        try {
            val bytes = ByteArrayOutputStream()
            val out = ObjectOutputStream(bytes)
            out.writeObject(obj)
            out.flush()
            // The serialized bytes become a Base64 String. Any write failure, such as a
            // non-Serializable object, returns null.
            return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        return null

    }
}
