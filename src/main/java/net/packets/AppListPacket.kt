/*
 * Carries the app list. The request is empty, and the response is a count followed by one path per
 * application in writeUTF form.
 */
package net.packets

import net.model.RemoteApplication

/**
 * App List Packet (TYPE_ID=1002): the request is empty, the response carries the remote device's
 * applications.
 */
class AppListPacket(packetID: Long, responseFlag: Byte, payloadLength: Int, payload: ByteArray) :
        DEPacket(packetID, 1002, responseFlag, payloadLength, payload) {

    var apps: List<RemoteApplication> = emptyList()

    override fun load() {
        // Only the empty request skips parsing. An empty list still sends a four-byte count of
        // zero, which load turns into an empty list.
        if(payloadLength == 0) return
        apps = readPayload { List(readInt()) { RemoteApplication(readUTF()) } }
    }

    companion object {
        fun createRequest(): AppListPacket = request(::AppListPacket, ByteArray(0))

        fun createResponse(request: AppListPacket, apps: List<RemoteApplication>): AppListPacket =
                response(::AppListPacket, request, encode {
                    writeInt(apps.size)
                    apps.forEach { writeUTF(it.path) }
                })
    }
}
