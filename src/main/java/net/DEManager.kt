/*
 * Carries framed packets both ways over one socket. Callers send with sendPacket, which writes
 * each whole frame under a lock. A daemon thread, started by the first listener registration,
 * reads frames and hands them to the listener. It answers each request itself with the listener's
 * reply or an empty acknowledgement.
 */
package net

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.Socket
import kotlin.concurrent.thread
import net.packets.DEPacket

/**
 * Device to device transport over one socket. Each packet travels as a frame: packetID (long),
 * opType (int), responseFlag (byte), payloadLength (int), then the payload bytes.
 */
open class DEManager @Throws(IOException::class) constructor(socket: Socket) {

    private val input = DataInputStream(BufferedInputStream(socket.getInputStream()))
    private val output = DataOutputStream(BufferedOutputStream(socket.getOutputStream()))
    /**
     * Volatile so the reader thread sees a listener replaced from another thread, because it reads
     * this field afresh for every frame.
     */
    @Volatile private var listener: OnPacketEventListener? = null

    /**
     * Sets the listener for incoming packets. The first call starts the thread that reads them, so
     * no packet is dispatched before a listener is set.
     */
    fun setOnPacketEventListener(listener: OnPacketEventListener) {
        // Only the change from no listener to a listener starts a reader, so later calls swap the
        // listener without adding threads.
        val started = this.listener != null
        this.listener = listener
        if(!started) {
            thread(isDaemon = true) { readPackets() }
        }
    }

    /**
     * Writes one whole packet and flushes it. Writes from several threads do not interleave.
     */
    @Synchronized
    @Throws(IOException::class)
    fun sendPacket(packet: DEPacket) {
        output.writeLong(packet.packetID)
        output.writeInt(packet.opType)
        output.writeByte(packet.responseFlag.toInt())
        // The header is always 17 bytes (8 + 4 + 1 + 4), so an empty acknowledgement takes 17
        // bytes on the wire.
        output.writeInt(packet.payloadLength)
        output.write(packet.payload, 0, packet.payloadLength)
        output.flush()
    }

    /**
     * Reads frames until the stream ends or the socket closes. A response goes to
     * onPacketAcknowledged; a request is answered with what onPacketReceived returns, or with an
     * empty acknowledgement where it returns null.
     */
    private fun readPackets() {
        try {
            while(true) {
                val packetID = input.readLong()
                val opType = input.readInt()
                val responseFlag = input.readByte()
                // The length field sizes the buffer, and readFully blocks until all of it has
                // arrived, so the next read starts at the next frame's header.
                val payload = ByteArray(input.readInt())
                input.readFully(payload)
                val packet = DEPacket(packetID, opType, responseFlag, payload.size, payload)

                if(responseFlag == DEPacket.RESPONSE) {
                    listener?.onPacketAcknowledged(packet)
                }
                else {
                    // The default reply keeps the request's packetID and opType, so the sender can
                    // match it. Replies also go through the synchronized sendPacket and so cannot
                    // interleave with the application's own sends.
                    sendPacket(listener?.onPacketReceived(packet) ?: DEPacket(packetID, opType, DEPacket.RESPONSE, 0, ByteArray(0)))
                }
            }
        } catch (e: IOException) {
            // The stream ended or the socket was closed: the link is over.
        }
    }

    interface OnPacketEventListener {
        fun onPacketAcknowledged(packet: DEPacket)
        fun onPacketReceived(packet: DEPacket): DEPacket?
    }
}
