/*
 * Sends a shortcut as an application name and key text. The receiver's load splits the text into a
 * key list, and the answer comes back as the text true or false.
 */
package net.packets

import net.model.KeyboardKeys

/**
 * Keyboard Shortcut Packet (TYPE_ID=1001): asks the remote device to press keys, e.g. CTRL+SHIFT+T,
 * in an application. The response carries the text true or false.
 */
class KeyboardShortcutPacket(packetID: Long, responseFlag: Byte, payloadLength: Int, payload: ByteArray) :
        DEPacket(packetID, 1001, responseFlag, payloadLength, payload) {

    lateinit var application: String
    lateinit var keys: List<KeyboardKeys>

    override fun load() {
        // The response payload is raw text, not in writeUTF form. So it is left for the caller,
        // and application and keys stay unset.
        if(responseFlag == RESPONSE) return
        readPayload {
            application = readUTF()
            keys = parseKeys(readUTF())
        }
    }

    companion object {
        // A name that is not a KeyboardKeys constant throws IllegalArgumentException.
        private fun parseKeys(keys: String) = keys.split("+").map { KeyboardKeys.valueOf(it) }

        fun createRequest(application: String, keys: String): KeyboardShortcutPacket {
            // Parsing first means a bad key name, or an empty string, throws before a packetID is
            // taken or anything is encoded.
            parseKeys(keys)
            return request(::KeyboardShortcutPacket, encode {
                writeUTF(application)
                writeUTF(keys)
            })
        }

        fun createResponse(request: KeyboardShortcutPacket, success: Boolean): KeyboardShortcutPacket =
                response(::KeyboardShortcutPacket, request, success.toString().toByteArray())
    }
}
