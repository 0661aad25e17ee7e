package lib.utils

import java.io.ByteArrayOutputStream
import java.io.ObjectOutputStream

object SerializeUtil {
    fun serialize(obj: Any): String? {

        try {
            val bytes = ByteArrayOutputStream()
            val out = ObjectOutputStream(bytes)
            out.writeObject(obj)
            out.flush()
            // The serialized bytes become a String through the default charset. Any write failure,
            // such as a non-Serializable object, returns null.
            return bytes.toString()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        return null

    }
}
