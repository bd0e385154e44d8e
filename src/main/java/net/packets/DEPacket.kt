/*
 * Holds one packet's header fields and payload, and gives subclasses helpers to build and parse
 * payloads. Subclass factories pass their constructor and an encoded payload to request or
 * response. The receiving side then calls load to fill the typed fields from the bytes.
 */
package net.packets

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.util.concurrent.atomic.AtomicLong

/**
 * A packet as it travels between the two devices. Subclasses fix the opType and read their fields
 * out of the payload in load().
 */
open class DEPacket(val packetID: Long, val opType: Int, val responseFlag: Byte, val payloadLength: Int, val payload: ByteArray) {

    /**
     * Fills the packet's fields from its payload. The generic packet has none.
     */
    open fun load() {}

    /**
     * Opens a fresh stream over the payload on each call, so every read starts at byte zero. The
     * stream is closed when the block returns.
     */
    protected fun <T> readPayload(block: DataInputStream.() -> T): T = DataInputStream(payload.inputStream()).use(block)

    companion object {
        const val REQUEST: Byte = 0
        const val RESPONSE: Byte = 1
        // Shared by all packet types. It starts at 0 and incrementAndGet runs first, so the first
        // request's ID is 1.
        private val lastID = AtomicLong()

        internal fun encode(block: DataOutputStream.() -> Unit): ByteArray {
            val bytes = ByteArrayOutputStream()
            // Closing the stream flushes it, so toByteArray below sees every byte the block wrote.
            DataOutputStream(bytes).use(block)
            return bytes.toByteArray()
        }

        /** A new request, with a packetID that no other request of this process has. */
        internal fun <P : DEPacket> request(packet: (Long, Byte, Int, ByteArray) -> P, payload: ByteArray): P =
                packet(lastID.incrementAndGet(), REQUEST, payload.size, payload)

        /** A response to the request: same packetID, response flag set. */
        internal fun <P : DEPacket> response(packet: (Long, Byte, Int, ByteArray) -> P, request: DEPacket, payload: ByteArray): P =
                packet(request.packetID, RESPONSE, payload.size, payload)
    }
}
