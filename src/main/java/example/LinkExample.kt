/*
 * Runs both ends of a link in one process. The computer side answers app list requests with the
 * program arguments, and the phone side asks for the list, prints each path and then closes
 * everything.
 */
package example

import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import net.LinkManager
import net.model.RemoteApplication

/**
 * Links a computer and a phone over a loopback socket. The computer answers the app list with one
 * application per argument; the phone asks for it and prints each path.
 */
fun main(args: Array<String>) {
    val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
    val phone = LinkManager(Socket(server.inetAddress, server.localPort))
    // The phone's connection waits in the server's backlog, so it completes before accept runs and
    // both ends can be opened on one thread.
    val computer = LinkManager(server.accept())

    computer.setAppListRequestListener(object: LinkManager.OnAppListRequestListener {
        override fun onAppListRequestReceived() = args.map { RemoteApplication(it) }
    })

    val received = CountDownLatch(1)
    phone.requestAppList(object: LinkManager.OnAppListResponseListener {
        override fun onAppListResponseReceived(apps: List<RemoteApplication>) {
            apps.forEach { println(it.path) }
            received.countDown()
        }
    })
    received.await(10, TimeUnit.SECONDS)

    phone.socket.close()
    computer.socket.close()
    server.close()
}
