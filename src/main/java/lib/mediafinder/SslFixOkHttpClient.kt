/*
 * Hands out OkHttpClient instances built from one shared builder with 60 second timeouts and
 * redirect following. getClient picks a client by URL host: hosts containing FIX_HOSTS get a
 * client whose SSL socket factory is built from the platform's default trust managers, and all
 * others get the plain client. Both clients are created lazily on first use, and each caps its
 * dispatcher at 5 concurrent requests and 1 per host.
 */
package lib.mediafinder

import android.util.Log

import java.security.KeyManagementException
import java.security.KeyStore
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.concurrent.TimeUnit

import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

import lib.utils.UriUtil

import okhttp3.OkHttpClient

object SslFixOkHttpClient {

  /**
   * Shared, mutable instance: sslFixclient sets its socket factory on this same builder before
   * building.
   */
  val builder: OkHttpClient.Builder = OkHttpClient.Builder()
      .connectTimeout(60, TimeUnit.SECONDS)
      .writeTimeout(60, TimeUnit.SECONDS)
      .readTimeout(60, TimeUnit.SECONDS)
      .followRedirects(true)
      .followSslRedirects(true)

  private val sslFixclient: OkHttpClient by lazy {
    Log.d("SslFixOkHttpClient", "sslFixclient")
    val builder = SslFixOkHttpClient.builder
    var sslSocketFactory = SslFixOkHttpClient.getSSLFactory()
    if (sslSocketFactory != null)
      // OkHttp needs the X509TrustManager that goes with the factory, so the first default trust
      // manager is cast to that type.
      builder.sslSocketFactory(sslSocketFactory, trustManagers[0] as X509TrustManager)
    builder
        .build()
        .apply {
          dispatcher.maxRequests = 5
          dispatcher.maxRequestsPerHost = 1
        }

  }
  private val client: OkHttpClient by lazy {
    Log.d("SslFixOkHttpClient", "client")
    builder.build()
        .apply {
          dispatcher.maxRequests = 5
          dispatcher.maxRequestsPerHost = 1
        }

  }


  private val trustManagers: Array<TrustManager> by lazy {
    val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
    // A null KeyStore makes the factory use the system default trust store.
    factory.init(null as KeyStore?)
    factory.trustManagers
  }

  /**
   * Returns null after printing the stack trace if creating the TLS context fails. The builder
   * then keeps its default socket factory.
   */
  internal fun getSSLFactory(): SSLSocketFactory? {
    try {
      val sslContext = SSLContext.getInstance("TLS")
      sslContext.init(null, trustManagers, SecureRandom())
      return sslContext.socketFactory
    } catch (e: KeyManagementException) {
      e.printStackTrace()
    } catch (e: NoSuchAlgorithmException) {
      e.printStackTrace()
    } catch (e: Exception) {
      e.printStackTrace()
    }

    return null
  }

  private val FIX_HOSTS = "_"

  fun getClient(url: String): OkHttpClient {
    val host = UriUtil.parseHost(url)
    // This is a substring test, so a host such as a_b.example.com is routed to sslFixclient.
    if (host.contains(FIX_HOSTS)) {
      return sslFixclient
    }
    return client
  }
}
