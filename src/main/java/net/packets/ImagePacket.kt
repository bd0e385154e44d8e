/*
 * Requests an image and returns its bytes. Both directions start with the type and imageID. A
 * found response appends the raw file bytes, which load copies into a new temporary file.
 */
package net.packets

import java.io.File

/**
 * Image Packet (TYPE_ID=1004): asks for an image by type (1 = app icon, 2 = shortcut icon) and ID.
 * The response carries the file's bytes, or type -1 and no bytes where the image was not found.
 */
class ImagePacket(packetID: Long, responseFlag: Byte, payloadLength: Int, payload: ByteArray) :
        DEPacket(packetID, 1004, responseFlag, payloadLength, payload) {

    var type: Int = 0
    lateinit var imageID: String
    // On the requesting side, the received bytes written to a temporary file.
    lateinit var imageFile: File

    override fun load() {
        readPayload {
            type = readInt()
            imageID = readUTF()
            if(responseFlag == RESPONSE && type != -1) {
                imageFile = File.createTempFile("image", null)
                // readBytes takes everything after the ID, so the file bytes need no length field.
                // For a four-byte icon of type 1 with ID s1, the payload is 4 + 2 + 2 + 4 = 12
                // bytes.
                imageFile.writeBytes(readBytes())
            }
        }
    }

    companion object {
        fun createRequest(type: Int, imageID: String): ImagePacket =
                request(::ImagePacket, encode {
                    writeInt(type)
                    writeUTF(imageID)
                })

        fun createResponse(request: ImagePacket, type: Int, imageID: String, file: File?): ImagePacket =
                response(::ImagePacket, request, encode {
                    writeInt(type)
                    writeUTF(imageID)
                    file?.let { write(it.readBytes()) }
                })
    }
}
