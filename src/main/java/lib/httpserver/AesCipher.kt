/*
 * Decrypts an AES/CBC/PKCS7 stream fully into memory, with the key fetched over HTTP and the IV
 * parsed from a hex string. decrypt tries candidate key URLs in turn, and the first response of
 * exactly 16 bytes is stored, together with the parsed IV, by setEncryptionData. The cipher is
 * then built from those two fields. The whole decrypted output is returned as a
 * ByteArrayInputStream along with a length.
 */
package lib.httpserver

import android.util.Log
import com.google.android.exoplayer2.util.UriUtil
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.math.BigInteger
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import lib.imedia.IMedia
import lib.mediafinder.SslFixOkHttpClient
import okhttp3.Headers.Companion.toHeaders
import okhttp3.Request

/**
 * keyUrl may be relative, and encryptionIvString is hex, with or without a 0x or 0X prefix.
 */
class AesCipher (val keyUrl: String, val encryptionIvString: String, val media: IMedia, val baseUrl: String) {
    var TAG = AesCipher::class.java.simpleName
    /**
     * Both fields stay null until a key fetch returns 16 bytes. They belong to the instance, so
     * each AesCipher fetches its own key.
     */
    var encryptionKey: ByteArray? = null
    var encryptionIv: ByteArray? = null

    init {
        Log.d(TAG, "keyUrl: $keyUrl encryptionIvString: $encryptionIvString")
    }

    @Throws(IOException::class)
    fun decrypt(inputStream: InputStream, length: Long?): Pair<InputStream, Long>? {
        var ret = false
        // The candidates are tried in order: the media's anyObject as text, then keyUrl resolved
        // against the media id, then that result resolved against baseUrl. A null anyObject gives
        // false and moves on to the next.
        val keyUrl1 = media.anyObject()?.toString()
        ret = setSecretKey(keyUrl1)
        // False means the URL was null or the response was not 16 bytes. An exception from the
        // HTTP call is logged and rethrown out of decrypt instead.
        if (ret==false) {
            val url1 = UriUtil.resolve(media.id(), keyUrl)
            ret = setSecretKey(url1)
            if (ret==false) {
                val url2 = UriUtil.resolve(baseUrl, url1)
                // Resolving an absolute url1 against baseUrl returns it unchanged, so this check
                // skips fetching the same URL twice.
                if (url1 != url2) {
                    // The result of this last attempt is not checked, and decrypt goes on with
                    // whatever encryptionKey holds.
                    setSecretKey(url2)
                }
            }
        }

        // Initialize Cipher instance
        val cipher: Cipher?
        try {
            cipher = getCipherInstance()
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException(e)
        } catch (e: NoSuchPaddingException) {
            throw RuntimeException(e)
        }

        val secretKey = SecretKeySpec(encryptionKey, "AES")
        val algorithmParameterSpec = IvParameterSpec(encryptionIv)

        try {
            // Checked crypto exceptions are wrapped in RuntimeException, so callers only see
            // IOException or unchecked failures.
            cipher!!.init(Cipher.DECRYPT_MODE, secretKey, algorithmParameterSpec)
        } catch (e: InvalidKeyException) {
            throw RuntimeException(e)
        } catch (e: InvalidAlgorithmParameterException) {
            throw RuntimeException(e)
        }

        return readCipherInputStream(CipherInputStream(inputStream, cipher), length)
    }


    private fun readCipherInputStream(cipherInputStream: CipherInputStream, size: Long?): Pair<InputStream, Long>? {
        val dataBuffer: ByteArray
        if (size!=null) {
            // With a known size, one byte is read at a time into a buffer of exactly size bytes.
            // The loop stops at end of stream; any exception, including a read past the buffer
            // end, is thrown on. The returned length is size, not the count of bytes read, and any
            // unfilled tail stays zero.
            dataBuffer = ByteArray(size.toInt())
            var state: Int?
            var count = 0
            state = 0
            while (state != -1) {
                try {
                    state = cipherInputStream.read(dataBuffer, count, 1)
                    count++
                } catch (e: Exception) {
                    Log.e(TAG, e.message)
                    throw e
                }
            }
        } else {
            // Without a size, bytes are read one at a time into a growing list and then copied to
            // an array, so the returned length equals the number of decrypted bytes.
            val result = ArrayList<Byte>()
            val readBuffer = ByteArray(1)
            var state: Int?
            state = 0
            while (state != -1) {
                try {
                    state = cipherInputStream.read(readBuffer)
                    if (state != -1)
                        result.add(readBuffer[0])
                } catch (e: Exception) {
                    Log.e(TAG, e.message)
                    throw e
                }
            }
            dataBuffer = result.toByteArray()
        }
        // Closing the CipherInputStream also closes the wrapped input stream.
        cipherInputStream.close()
        val inputStream = ByteArrayInputStream(dataBuffer)
        return Pair(inputStream, dataBuffer.size.toLong())
    }

    @Throws(NoSuchAlgorithmException::class, NoSuchPaddingException::class)
    private fun getCipherInstance(): Cipher {
        return Cipher.getInstance("AES/CBC/PKCS7Padding")
    }

    @Throws(IOException::class)
    private fun setSecretKey(keyUrl:String?): Boolean {
        Log.d(TAG, "setSecretKey url: " + keyUrl)
        if (keyUrl==null)
            return false

        if (media.headers() == null) {
            media.headers(mapOf<String,String>())
        }

        try {
            // Missing media headers were replaced by an empty map just above, so the !! holds, and
            // the request carries whatever headers the media has.
            val request = Request.Builder().url(keyUrl).get().headers(media.headers()!!.toHeaders()).build()
            var okHttpClient = SslFixOkHttpClient.getClient(keyUrl)
            val response = okHttpClient.newCall(request).execute()
            val bytes = response.body?.bytes()
            Log.d(TAG, "setSecretKey: bytes=" + bytes?.size)
            // Only a 16-byte body is taken as a key. Any other size, or no body, returns false so
            // that decrypt tries the next URL.
            if (bytes?.size == 16) {
                setEncryptionData(bytes!!)
                return true
            }
        } catch (e: Exception) {
            Log.e(TAG, e.message)
            e.printStackTrace()
            throw e
        }
        return false
    }


    private fun setEncryptionData(secretKey: ByteArray?) {
        Log.i(TAG, "secretKey: " + secretKey?.size)
        // This throws only for a non-null key of length 0. A 16-byte key passes through.
        if (secretKey == null || secretKey.size != 0) {
            val encryptionInBytes: ByteArray
            // lowercase() lets the prefix check accept both "0x" and "0X".
            if (encryptionIvString.lowercase().startsWith("0x")) {
                // BigInteger.toByteArray gives a big-endian two's-complement form, so the result
                // may be shorter than 16 bytes or carry one leading sign byte.
                encryptionInBytes = BigInteger(encryptionIvString.substring(2), 16)
                        .toByteArray() // remove "0x"
            } else {
                encryptionInBytes = BigInteger(encryptionIvString, 16).toByteArray()
            }

            // The IV is right-aligned in 16 zeroed bytes. For "0x1", the parsed bytes are [01],
            // start is 0, and that byte lands at index 15. For 32 hex digits with the top bit set,
            // toByteArray returns 17 bytes, start is 1 so the sign byte is dropped, and 16 bytes
            // fill the array from index 0.
            val encryptionIV = ByteArray(16)
            val start = if (encryptionInBytes.size > 16) encryptionInBytes.size - 16 else 0
            System.arraycopy(
                    encryptionInBytes,
                    start,
                    encryptionIV,
                    encryptionIV.size - encryptionInBytes.size + start,
                    encryptionInBytes.size - start
            )

            encryptionKey = secretKey
            encryptionIv = encryptionIV
            Log.i(TAG, "encryptionKey: " + encryptionKey?.size)
            Log.i(TAG, "encryptionIv: " + encryptionIv?.size)
        } else {
            throw Exception("secretKey is empty!")
        }
    }

}
