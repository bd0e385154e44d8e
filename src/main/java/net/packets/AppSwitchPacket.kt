/*
 * Announces the application now in front. The payload is its path in writeUTF form, followed by
 * the section's last edit as a long.
 */
package net.packets

import net.model.RemoteApplication

/**
 * App Switch Packet (TYPE_ID=1003): tells the remote device which application is now in front and
 * when its section was last edited.
 */
class AppSwitchPacket(packetID: Long, responseFlag: Byte, payloadLength: Int, payload: ByteArray) :
        DEPacket(packetID, 1003, responseFlag, payloadLength, payload) {

    lateinit var application: RemoteApplication
    var sectionLastEdit: Long = 0

    override fun load() {
        // Reads in the order create writes. For "/apps/editor" the payload is 2 + 12 + 8 = 22
        // bytes.
        readPayload {
            application = RemoteApplication(readUTF())
            sectionLastEdit = readLong()
        }
    }

    companion object {
        fun create(application: RemoteApplication, lastEdit: Long): AppSwitchPacket =
                request(::AppSwitchPacket, encode {
                    writeUTF(application.path)
                    writeLong(lastEdit)
                })
    }
}
