/*
 * Picks a local port by probing candidates in order, where a port counts as free only if both a
 * TCP server socket and a UDP socket can be bound to it. The probe sockets are closed in every
 * case before findPort sees the result.
 */
package lib.httpserver

import android.util.Log

import java.io.IOException
import java.net.DatagramSocket
import java.net.ServerSocket
import java.util.Random

object PortFinder  {

    fun findPort(startAt: Int, max: Int = 100): Int {
        // The range is inclusive, so the default max of 100 probes 101 ports, for example 8080
        // through 8180.
        for (port in startAt..startAt + max) {
            if (isAvailable(port)) {
                return port
            }
        }
        Log.e("PortFinder", "PortFinder: No port available!")
        return Random().nextInt(65535)
    }

    private fun isAvailable(port: Int): Boolean {
        var serverSocket: ServerSocket? = null
        var datagramSocket: DatagramSocket? = null
        try {
            serverSocket = ServerSocket(port)
            serverSocket.reuseAddress = true
            datagramSocket = DatagramSocket(port)
            datagramSocket.reuseAddress = true
            Log.i("PortFinder", "port $port is available")
            return true
        } catch (e: IOException) {
            Log.i("PortFinder", "port $port NOT available")
        } finally {
            datagramSocket?.close()
            if (serverSocket != null) {
                try {
                    serverSocket.close()
                } catch (e: IOException) {
                }

            }
        }

        return false
    }
}
