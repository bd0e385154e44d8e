/*
 * Asks the other side to open an application by name, and carries its answer back as text.
 */
package net.packets

/**
 * App Open Packet (TYPE_ID=1005): asks the remote device to open an application. The response
 * carries the text true or false.
 */
class AppOpenPacket(packetID: Long, responseFlag: Byte, payloadLength: Int, payload: ByteArray) :
        DEPacket(packetID, 1005, responseFlag, payloadLength, payload) {

    lateinit var application: String

    override fun load() {
        // The response payload is raw text of four or five bytes, not in readUTF form. So it is
        // left unparsed, and application stays unset.
        if(responseFlag == RESPONSE) return
        application = readPayload { readUTF() }
    }

    companion object {
        fun createRequest(application: String): AppOpenPacket =
                request(::AppOpenPacket, encode { writeUTF(application) })

        fun createResponse(request: AppOpenPacket, success: Boolean): AppOpenPacket =
                response(::AppOpenPacket, request, success.toString().toByteArray())
    }
}
