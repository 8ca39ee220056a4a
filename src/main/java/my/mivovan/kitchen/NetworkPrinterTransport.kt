/*
 * Connects to a network printer by TCP, allowing 5000 ms to connect, then passes a paced stream to
 * the caller's writer and finishes that stream before the socket closes.
 */
package my.mivovan.kitchen

import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket

object NetworkPrinterTransport {
    fun send(
        ip: String,
        port: Int = 9100,
        delayMs: Long = 30L,
        writeTicket: (OutputStream) -> Unit
    ) {
        Socket().use { socket ->
            socket.connect(InetSocketAddress(ip, port), 5000)
            val output = PacedPrinterOutputStream(socket.getOutputStream(), delayMs)
            writeTicket(output)
            output.finish()
        }
    }
}
