/*
 * Pushes a changed section to the other side. The payload is the section ID in writeUTF form,
 * followed by the section in the layout that writeSection and readSection share.
 */
package net.packets

import section.model.Section

/**
 * Section Modified Packet (TYPE_ID=1007): tells the remote device that a section has changed,
 * carrying the whole section.
 */
class SectionModifiedPacket(packetID: Long, responseFlag: Byte, payloadLength: Int, payload: ByteArray) :
        DEPacket(packetID, 1007, responseFlag, payloadLength, payload) {

    lateinit var sectionId: String
    lateinit var section: Section

    override fun load() {
        readPayload {
            sectionId = readUTF()
            // The ID comes first because createRequest writes it before the section.
            section = readSection()
        }
    }

    companion object {
        fun createRequest(sectionID: String, section: Section): SectionModifiedPacket =
                request(::SectionModifiedPacket, encode {
                    writeUTF(sectionID)
                    writeSection(section)
                })
    }
}
