/*
 * Exchanges one section. The request names the section and gives the requester's last edit. The
 * response starts with a status that says whether the section follows, in the layout of
 * writeSection and readSection.
 */
package net.packets

import java.io.DataInputStream
import java.io.DataOutputStream
import section.model.Section

/**
 * Section Packet (TYPE_ID=1006): asks for a section, giving the requester's last edit. The response
 * has a status, and the section where an update is needed.
 */
class SectionPacket(packetID: Long, responseFlag: Byte, payloadLength: Int, payload: ByteArray) :
        DEPacket(packetID, 1006, responseFlag, payloadLength, payload) {

    lateinit var sectionId: String
    var sectionLastEdit: Long = 0
    var status: Int = 0
    lateinit var section: Section

    override fun load() {
        readPayload {
            if(responseFlag == RESPONSE) {
                status = readInt()
                // Only an update carries a section, and sectionLastEdit then takes the section's
                // own time. A request sent with 1000 and answered by a section edited at 1234
                // reads back 1234.
                if(status == STATUS_UPDATE_NEEDED) {
                    section = readSection()
                    sectionLastEdit = section.lastEdit
                }
            }
            else {
                sectionId = readUTF()
                sectionLastEdit = readLong()
            }
        }
    }

    /**
     * The tests throw these from the section request listener and expect the up to date and not
     * found replies.
     */
    class AlreadyUpToDateException : Exception()
    class NotFoundException : Exception()

    companion object {
        const val STATUS_UP_TO_DATE = 0
        const val STATUS_UPDATE_NEEDED = 1
        const val STATUS_NOT_FOUND = 2

        fun createRequest(sectionID: String, lastEdit: Long): SectionPacket =
                request(::SectionPacket, encode {
                    writeUTF(sectionID)
                    writeLong(lastEdit)
                })

        fun createResponse(request: SectionPacket, section: Section): SectionPacket =
                response(::SectionPacket, request, encode {
                    writeInt(STATUS_UPDATE_NEEDED)
                    writeSection(section)
                })

        fun createResponseUpToDate(request: SectionPacket): SectionPacket =
                response(::SectionPacket, request, encode { writeInt(STATUS_UP_TO_DATE) })

        fun createResponseNotFound(request: SectionPacket): SectionPacket =
                response(::SectionPacket, request, encode { writeInt(STATUS_NOT_FOUND) })
    }
}

/** A section in a payload, as both section packets carry it. */
internal fun DataOutputStream.writeSection(section: Section) {
    // Layout: lastEdit, then the shortcut count, then each shortcut in writeUTF form. Three
    // six-character shortcuts take 8 + 4 + 3 × 8 = 36 bytes.
    writeLong(section.lastEdit)
    writeInt(section.shortcuts.size)
    section.shortcuts.forEach { writeUTF(it) }
}

/**
 * Kotlin evaluates arguments left to right, so lastEdit is read before the count, matching
 * writeSection's order.
 */
internal fun DataInputStream.readSection(): Section = Section(readLong(), List(readInt()) { readUTF() })
