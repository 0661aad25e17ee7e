/*
 * Decrypts one AES/CBC HLS segment fully into memory, using the segment's key URI and IV. The key,
 * its URI and the IV are kept in companion fields shared by every instance. A caller URL equal to
 * the stored key URI reuses the stored key without a fetch. reset clears these fields, and decrypt
 * calls it when the cipher rejects the key or IV. The methods are synchronized on each instance.
 */
package lib.httpserver

import android.util.Log
import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist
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
import okhttp3.Headers.Companion.toHeaders
import okhttp3.Request

class AesSegment (val segment: HlsMediaPlaylist.Segment, val media: IMedia, val baseUrl:String) {
    companion object {
        var TAG = AesSegment::class.java.simpleName
        /**
         * These are cached by setEncryptionData: the segment key URI, the key bytes, and the last
         * IV string and its 16 bytes.
         */
        var encryptionKeyUrl: String? = null
        var encryptionKey: ByteArray? = null
        var encryptionIvString: String? = null
        var encryptionIv: ByteArray? = null

        /**
         * After reset, the next decrypt must fetch the key again instead of reusing it.
         */
        fun reset() {
            encryptionKeyUrl = null
            encryptionKey = null
            encryptionIvString = null
            encryptionIv = null
        }
    }

    @Synchronized
    @Throws(IOException::class)
    fun decrypt(inputStream: InputStream, length: Long): Pair<InputStream, Long>? {

        // URLs are tried in order: anyObject as text, the segment key URI resolved against the
        // media id, then against baseUrl. A null anyObject gives false and moves on to the next.
        var ret = setSecretKey(media.anyObject()?.toString())
        if (ret == false) {
            // build full segment key URI
            val url1 = UriUtil.resolve(media.id(), segment?.fullSegmentEncryptionKeyUri)
            ret = setSecretKey(url1)
            if (ret == false) {
                // build full segment key URI
                val url2 = UriUtil.resolve(baseUrl, segment?.fullSegmentEncryptionKeyUri)
                // For an absolute key URI both resolutions give the same string, so the third
                // fetch is skipped. Its result is not checked.
                if (url1 != url2) {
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

        // A cache hit keeps the stored key; setSecretKey sets this segment's IV either way.
        val secretKey = SecretKeySpec(encryptionKey, "AES")
        val algorithmParameterSpec = IvParameterSpec(encryptionIv)

        try {
            cipher!!.init(Cipher.DECRYPT_MODE, secretKey, algorithmParameterSpec)
        } catch (e: InvalidKeyException) {
            // Clearing the cache here keeps a rejected key from being reused by the next segment.
            reset()
            throw RuntimeException(e)
        } catch (e: InvalidAlgorithmParameterException) {
            reset()
            throw RuntimeException(e)
        }

        return readCipherInputStream(CipherInputStream(inputStream, cipher), length)
    }

    @Synchronized
    private fun readCipherInputStream(cipherInputStream: CipherInputStream, size: Long): Pair<InputStream, Long>? {
        // length must fit in an Int. The buffer is exactly that size, and the returned length is
        // size even when fewer bytes decrypt. Reads stop at end of stream; any exception, such as
        // a read error, bad padding or a write past the buffer end, is thrown on.
        val dataBuffer = ByteArray(size.toInt())

        var state: Int?
        var count = 0
        state = 0
        while (state != -1) {
            try {
                // Each call reads at most one byte into the next buffer slot, and count advances
                // after every call, including the last one.
                state = cipherInputStream.read(dataBuffer, count, 1)
                count++
            } catch (e: Exception) {
                Log.e(TAG, e.message)
                throw e
            }
        }
        cipherInputStream.close()
        val inputStream = ByteArrayInputStream(dataBuffer)
        return Pair(inputStream, dataBuffer.size.toLong())
    }

    @Throws(NoSuchAlgorithmException::class, NoSuchPaddingException::class)
    private fun getCipherInstance(): Cipher {
        return Cipher.getInstance("AES/CBC/PKCS7Padding")
    }

    @Throws(IOException::class)
    @Synchronized private fun setSecretKey(keyUrl:String?): Boolean {
        Log.i(TAG, "setSecretKey url: " + keyUrl)
        if (keyUrl==null)
            return false
        // key for this URL is already cached; the IV is this segment's
        if (encryptionKeyUrl == keyUrl) {
            // The key bytes are reused as they are. setEncryptionData also writes this segment's
            // key URI and IV into the shared fields.
            setEncryptionData(encryptionKey)
            return true
        }

        if (media.headers() == null) {
            media.headers(mapOf<String,String>())
        }

        try {
            val request = Request.Builder().url(keyUrl).get().headers(media.headers()!!.toHeaders()).build()
            // Key requests go through LocalServer's shared OkHttpClient. AesCipher instead asks
            // SslFixOkHttpClient for a client per key URL.
            var okHttpClient = LocalServer._okHttpClient
            val response = okHttpClient.newCall(request).execute()
            val bytes = response.body?.bytes()
            Log.i(TAG, "setSecretKey: bytes=" + bytes?.size)
            // Only a 16-byte body counts as a key. Otherwise false lets decrypt try the next URL,
            // while an exception is logged and rethrown out of decrypt.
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

    @Synchronized private fun setEncryptionData(secretKey: ByteArray?) {
        Log.i(TAG, "secretKey: " + secretKey?.size)
        if (secretKey == null || secretKey.size != 0) {
            val encryptionInBytes: ByteArray
            // The IV always comes from the current segment, never from the cache. A segment
            // without an IV fails at the !! below.
            val encryptionStringIV = segment?.encryptionIV
            if (encryptionStringIV!!.lowercase().startsWith("0x")) {
                encryptionInBytes = BigInteger(encryptionStringIV!!.substring(2), 16)
                        .toByteArray() // remove "0x"
            } else {
                encryptionInBytes = BigInteger(encryptionStringIV, 16).toByteArray()
            }

            // The IV is right-aligned into 16 zeroed bytes as in AesCipher. A short value is
            // zero-padded on the left, and a 17-byte value loses its leading sign byte.
            val encryptionIV = ByteArray(16)
            val start = if (encryptionInBytes.size > 16) encryptionInBytes.size - 16 else 0
            System.arraycopy(
                    encryptionInBytes,
                    start,
                    encryptionIV,
                    encryptionIV.size - encryptionInBytes.size + start,
                    encryptionInBytes.size - start
            )

            // The stored URI is the segment's raw key URI, not the resolved URL that was fetched.
            // A later cache hit needs a caller URL equal to this raw string.
            encryptionKeyUrl = segment?.fullSegmentEncryptionKeyUri
            encryptionKey = secretKey
            encryptionIvString = encryptionStringIV
            encryptionIv = encryptionIV

            Log.i(TAG, "encryptionKey: " + encryptionKey?.size)
            Log.i(TAG, "encryptionIvString: " + encryptionIvString)
            Log.i(TAG, "encryptionIv: " + encryptionIv?.size)
        } else {
            throw Exception("secretKey is empty!")
        }
    }
}
