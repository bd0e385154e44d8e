package net

import java.io.File
import java.io.IOException
import java.lang.reflect.Constructor
import java.net.Socket
import net.model.KeyboardKeys
import net.model.RemoteApplication
import net.packets.AppListPacket
import net.packets.AppOpenPacket
import net.packets.AppSwitchPacket
import net.packets.DEPacket
import net.packets.ImagePacket
import net.packets.KeyboardShortcutPacket
import net.packets.SectionModifiedPacket
import net.packets.SectionPacket
import section.model.Section

/**
 * Simplified adapter class for managing device to device exchanges. Still has access to the base functions of DEManager but can be used more easily.
 */
@Suppress("MemberVisibilityCanBePrivate")
class LinkManager @Throws(IOException::class) constructor(val socket: Socket): DEManager(socket), DEManager.OnPacketEventListener {

    /**
     * Maps opType to the subclass used by getSpecializedPacket. Each class here needs a public
     * (Long, Byte, Int, ByteArray) constructor.
     */
    private val packetTypes = HashMap<Int, Class<out DEPacket>>()
    /**
     * Keyed by the packetID of an outgoing request. An entry is removed when its acknowledgement
     * arrives, so a packetID must be unique among pending requests, or a later send replaces the
     * earlier listener.
     */
    private val ackCallbackMap = HashMap<Long, OnPacketAcknowledgedListener>()
    private val eventCallbackMap = HashMap<Int, OnPacketReceivedListener>()

    /**
     * Types are registered before this object becomes the packet listener, so every callback sees
     * the full table. Without it, packets would reach the adapters unspecialized and their casts
     * would throw ClassCastException.
     */
    init {
        registerPacketTypes()
        setOnPacketEventListener(this)
    }

    private fun registerPacketTypes() {
        packetTypes[1001] = KeyboardShortcutPacket::class.java
        packetTypes[1002] = AppListPacket::class.java
        packetTypes[1003] = AppSwitchPacket::class.java
        packetTypes[1004] = ImagePacket::class.java
        packetTypes[1005] = AppOpenPacket::class.java
        packetTypes[1006] = SectionPacket::class.java
        packetTypes[1007] = SectionModifiedPacket::class.java
    }

    /**
     * Rebuilds a generic packet as the subclass registered for its opType, copying ID, response
     * flag, length and payload. Unregistered opTypes come back unchanged. A registered class
     * without that exact public constructor makes getConstructor throw NoSuchMethodException
     * rather than fall back to the generic packet.
     */
    fun getSpecializedPacket(packet: DEPacket): DEPacket {
        return if(packetTypes.containsKey(packet.opType)) {
            val constructor: Constructor<out DEPacket>? =
                    packetTypes[packet.opType]?.getConstructor(Long::class.javaPrimitiveType, Byte::class.javaPrimitiveType, Int::class.javaPrimitiveType, ByteArray::class.java)
            constructor?.newInstance(packet.packetID, packet.responseFlag, packet.payloadLength, packet.payload) ?: packet
        } else packet
    }

    /**
     * If there's an acknowledgement callback in the map and its ID matches the packetID, then it calls
     * it and remove it from the map since it's no longer expecting a response to that packet
     *
     * @param packet the packet received
     */
    override fun onPacketAcknowledged(packet: DEPacket) {
        val specializedPacket: DEPacket = getSpecializedPacket(packet)

        ackCallbackMap[packet.packetID]?.let{
            // Removed before the callback runs, so a second acknowledgement with the same packetID
            // finds no listener and is dropped.
            ackCallbackMap.remove(packet.packetID)
            it.onPacketAcknowledged(specializedPacket)
        }
    }

    /**
     * If there's a callback set up for that packet type, it will be called. Otherwise,
     * nothing happens
     *
     * @param packet the packet received
     */
    override fun onPacketReceived(packet: DEPacket): DEPacket? {
        val specializedPacket: DEPacket = getSpecializedPacket(packet)

        // The listener's return value is the reply to the remote device. An opType with no
        // listener also yields null, meaning no reply packet.
        eventCallbackMap[packet.opType]?.let{
            return it.onPacketReceived(specializedPacket)
        }

        return null
    }

    /**
     * Sends a packet to the remote device and calls the corresponding event listener
     * when that device replies with an acknowledgement of that packet.
     *
     * @param packet the packet to send
     * @param listener the listener to respond to the acknowledgement
     */
    fun sendPacket(packet: DEPacket, listener: OnPacketAcknowledgedListener) {
        ackCallbackMap[packet.packetID] = listener
        sendPacket(packet)
    }

    /**
     * Sets a listener to respond to a specified event. As of right now, only one listener per event is allowed.
     *
     * @param opType the packet type to listen for
     * @param listener the listener to respond to the event
     */
    fun setEventListener(opType: Int, listener: OnPacketReceivedListener) {
        // Only one listener per opType. Setting another replaces the previous one, including the
        // adapters set by the set*Listener methods below.
        eventCallbackMap[opType] = listener
    }

    /**
     * Removes a previously set event listener
     *
     * @param opType the packet constant for which to remove the event for
     */
    fun removeEventListener(opType: Int) {
        if(eventCallbackMap.containsKey(opType)) {
            eventCallbackMap.remove(opType)
        }
    }

    //---------------------- Device-Specific Methods ----------------------

    /**
     * Keyboard Shortcut Packet (TYPE_ID=1001)
     */
    fun sendKeyboardShortcut(application: String, keys: String, listener: OnKeyboardShortcutAcknowledgedListener) {
        val packet = KeyboardShortcutPacket.createRequest(application, keys)
        sendPacket(packet, KeyboardShortcutAckAdapter(listener))
    }

    fun setKeyboardShortcutListener(listener: OnKeyboardShortcutReceivedListener) {
        setEventListener(1001, KeyboardShortcutReceiverAdapter(listener))
    }

    /**
     * App List Packet (TYPE_ID=1002)
     */
    fun requestAppList(listener: OnAppListResponseListener) {
        val packet = AppListPacket.createRequest()
        sendPacket(packet, AppListResponseAdapter(listener))
    }

    fun setAppListRequestListener(listener: OnAppListRequestListener) {
        setEventListener(1002, AppListRequestAdapter(listener))
    }

    /**
     * App Switch Packet (TYPE_ID=1003)
     */
    fun sendAppSwitchEvent(application: RemoteApplication, lastEdit: Long, listener: OnAppSwitchAckListener) {
        val packet = AppSwitchPacket.create(application, lastEdit)
        sendPacket(packet, AppSwitchAckAdapter(listener))
    }

    fun setAppSwitchEventListener(listener: OnAppSwitchEventListener) {
        setEventListener(1003, AppSwitchEventAdapter(listener))
    }

    /**
     * Image Packet (TYPE_ID=1004)
     */
    fun requestAppIcon(app: RemoteApplication, listener: OnAppIconResponseListener) {
        // Type 1 asks for an app icon, and the app path is sent as the imageID.
        val packet = ImagePacket.createRequest(1, app.path)
        // The app is kept so the callbacks report the requested path rather than anything read
        // from the reply.
        sendPacket(packet, AppIconResponseAdapter(listener, app))
    }

    fun requestShortcutIcon(id: String, listener: OnShortcutIconResponseListener) {
        // Type 2 asks for a shortcut icon, and the id is sent as the imageID.
        val packet = ImagePacket.createRequest(2, id)
        sendPacket(packet, ShortcutIconResponseAdapter(listener, id))
    }

    fun setImageRequestListener(listener: OnImageRequestListener) {
        setEventListener(1004, object: OnPacketReceivedListener {
            override fun onPacketReceived(packet: DEPacket): DEPacket? {
                // The cast holds because 1004 is registered to ImagePacket. load() must run before
                // type or imageID are read.
                val imagePacket = packet as ImagePacket
                imagePacket.load()

                // 1 = app icon, 2 = shortcut icon
                val imageFile: File? = if(imagePacket.type == 1) {
                    listener.onAppIconRequestReceived(imagePacket.imageID)
                }
                else if(imagePacket.type == 2) {
                    listener.onShortcutIconRequestReceived(imagePacket.imageID)
                }
                else {
                    // Any type other than 1 or 2 gets no file, so it is answered as not found
                    // (-1).
                    null
                }

                if(imageFile != null) {
                    // The reply echoes the request's type, which is what the requester's adapter
                    // matches on (1 or 2).
                    return ImagePacket.createResponse(imagePacket, imagePacket.type, imagePacket.imageID, imageFile)
                }
                else {
                    // -1 marks the image as not found
                    return ImagePacket.createResponse(imagePacket, -1, imagePacket.imageID, null)
                }
            }
        })
    }
    /**
     *  App Open Packet (TYPE_ID=1005)
     */
    fun requestAppOpen(application: String, listener: OnAppOpenAckListener) {
        val packet = AppOpenPacket.createRequest(application)
        sendPacket(packet, AppOpenAckAdapter(listener))
    }

    fun setAppOpenRequestListener(listener: OnAppOpenRequestReceivedListener) {
        setEventListener(1005, AppOpenRequestAdapter(listener))
    }

    /**
     *  Section Packet (TYPE_ID=1006)
     */
    fun requestSection(sectionID: String, lastEdit: Long, listener: OnSectionResponseListener) {
        // lastEdit lets the remote side answer up to date instead of resending the section.
        val packet = SectionPacket.createRequest(sectionID, lastEdit)
        // sectionID is kept in the adapter so every outcome, including not found, reports the
        // requested ID.
        sendPacket(packet, SectionResponseAdapter(listener, sectionID))
    }

    fun setSectionRequestListener(listener: OnSectionRequestListener) {
        setEventListener(1006, SectionRequestAdapter(listener))
    }

    /**
     *  Section Modified Packet (TYPE_ID=1007)
     */
    fun notifyModifiedSection(sectionID: String, section: Section, listener: OnModifiedSectionAckListener) {
        val packet = SectionModifiedPacket.createRequest(sectionID, section)
        // The acknowledgement's content is not read, only its arrival is reported.
        sendPacket(packet, object: OnPacketAcknowledgedListener {
            override fun onPacketAcknowledged(packet: DEPacket) {
                listener.onModifiedSectionAck()
            }
        })
    }

    fun setModifiedSectionEventListener(listener: OnModifiedSectionEventListener) {
        setEventListener(1007, object: OnPacketReceivedListener {
            override fun onPacketReceived(packet: DEPacket): DEPacket? {
                // The cast holds because 1007 is registered to SectionModifiedPacket. load() fills
                // sectionId and section.
                val sectionModifiedPacket = packet as SectionModifiedPacket
                sectionModifiedPacket.load()

                val sectionId = sectionModifiedPacket.sectionId
                val section = sectionModifiedPacket.section

                listener.onModifiedSectionEvent(sectionId, section)
                // No reply packet is built for this event.
                return null
            }
        })
    }

    //---------------------- Interfaces/Callbacks ----------------------

    // Indicates that a packet has been acknowledged by the receiving device
    // Used to implement custom callback methods
    interface OnPacketAcknowledgedListener {
        fun onPacketAcknowledged(packet: DEPacket) // DEPacket is the acknowledged response sent by the remote device (in response to the request packet)
    }

    // Indicates that a packet has been received by the local device
    // Used to implement custom callback methods
    interface OnPacketReceivedListener {
        fun onPacketReceived(packet: DEPacket): DEPacket?   // The packet received from the remote device
        // The response packet to send back (should be the same type of packet as the request packet)
    }

    interface OnKeyboardShortcutAcknowledgedListener {
        fun onKeyboardShortcutAcknowledged(response: String)
    }

    interface OnKeyboardShortcutReceivedListener {
        fun onKeyboardShortcutReceived(application: String, keys: List<KeyboardKeys>): Boolean
    }

    interface OnAppListResponseListener {
        fun onAppListResponseReceived(apps: List<RemoteApplication>)
    }

    interface OnAppListRequestListener {
        fun onAppListRequestReceived(): List<RemoteApplication>
    }

    interface OnAppSwitchAckListener {
        fun onAppSwitchAck()
    }

    interface OnAppSwitchEventListener {
        fun onAppSwitchReceived(application: RemoteApplication, sectionLastEdit: Long)
    }

    interface OnAppIconResponseListener {
        fun onAppIconReceived(path: String, iconFile: File)
        fun onAppIconNotFound(path: String)
    }

    interface OnAppOpenAckListener {
        fun onAppOpenAckReceived(response: String)
    }

    interface OnAppOpenRequestReceivedListener {
        fun onAppOpenRequestReceived(application: String): Boolean
    }

    interface OnSectionResponseListener {
        fun onSectionAlreadyUpToDate(sectionID: String)
        fun onSectionUpdateReceived(sectionID: String, lastEdit: Long, section: Section)
        fun onSectionNotFound(sectionID: String)
    }

    interface OnSectionRequestListener {
        @Throws(SectionPacket.AlreadyUpToDateException::class, SectionPacket.NotFoundException::class)
        fun onSectionRequestReceived(sectionID: String, lastEdit: Long): Section
    }

    interface OnModifiedSectionAckListener {
        fun onModifiedSectionAck()
    }

    interface OnModifiedSectionEventListener {
        fun onModifiedSectionEvent(sectionID: String, section: Section)
    }

    interface OnShortcutIconResponseListener {
        fun onShortcutIconReceived(id: String, iconFile: File)
        fun onShortcutIconNotFound(id: String)
    }

    interface OnImageRequestListener {
        fun onAppIconRequestReceived(path: String): File?
        fun onShortcutIconRequestReceived(id: String): File?
    }

    //---------------------- Adapters ----------------------

    /**
     * Passes the payload of a keyboard shortcut acknowledgement to the custom
     * OnKeyboardShortcutAcknowledgedListener listener
     */
    private class KeyboardShortcutAckAdapter(private val listener: OnKeyboardShortcutAcknowledgedListener): OnPacketAcknowledgedListener {
        override fun onPacketAcknowledged(packet: DEPacket) {
            packet.load()
            // Kotlin's String(ByteArray) decodes as UTF-8, so the remote side must encode this
            // reply the same way.
            val response = String(packet.payload)
            listener.onKeyboardShortcutAcknowledged(response)
        }
    }


    /**
     * General response adapter for LinkManager class which includes a custom listener that receives a
     * packet with its payload set
     */
    private class KeyboardShortcutReceiverAdapter(private val listener: OnKeyboardShortcutReceivedListener): OnPacketReceivedListener {
        override fun onPacketReceived(packet: DEPacket): DEPacket? {
            val request = packet as KeyboardShortcutPacket
            request.load()

            val success = listener.onKeyboardShortcutReceived(request.application, request.keys)
            // The reply is built from the request so it carries the same packetID, along with the
            // listener's success flag.
            return KeyboardShortcutPacket.createResponse(request, success)
        }
    }
    private class AppListResponseAdapter(private val listener: OnAppListResponseListener): OnPacketAcknowledgedListener {
        override fun onPacketAcknowledged(packet: DEPacket) {
            val response = packet as AppListPacket
            response.load()

            listener.onAppListResponseReceived(response.apps)
        }
    }

    private class AppListRequestAdapter(private val listener: OnAppListRequestListener): OnPacketReceivedListener {
        override fun onPacketReceived(packet: DEPacket): DEPacket? {
            val request = packet as AppListPacket
            request.load()

            val apps = listener.onAppListRequestReceived()
            // The returned list is sent back as the payload of a reply tied to the request.
            return AppListPacket.createResponse(request, apps)
        }
    }

    private class AppSwitchAckAdapter(private val listener: OnAppSwitchAckListener): OnPacketAcknowledgedListener {
        override fun onPacketAcknowledged(packet: DEPacket) {
            // Only the arrival of the acknowledgement is reported, and the packet is not loaded.
            listener.onAppSwitchAck()
        }
    }

    private class AppSwitchEventAdapter(private val listener: OnAppSwitchEventListener): OnPacketReceivedListener {
        override fun onPacketReceived(packet: DEPacket): DEPacket? {
            val request = packet as AppSwitchPacket
            request.load()

            listener.onAppSwitchReceived(request.application, request.sectionLastEdit)
            // The sender still gets its acknowledgement callback only if the remote side replies.
            return null // No response packet is sent here
        }
    }

    private class AppIconResponseAdapter(private val listener: OnAppIconResponseListener, private val app: RemoteApplication): OnPacketAcknowledgedListener {
        override fun onPacketAcknowledged(packet: DEPacket) {
            val response = packet as ImagePacket
            response.load()

            // Types other than -1 and 1 are ignored, so the listener may get no call at all.
            when(response.type) {
                -1 -> listener.onAppIconNotFound(app.path)
                1 -> listener.onAppIconReceived(app.path, response.imageFile)
            }
        }
    }

    private class ShortcutIconResponseAdapter(private val listener: OnShortcutIconResponseListener, private val id: String): OnPacketAcknowledgedListener {
        override fun onPacketAcknowledged(packet: DEPacket) {
            val response = packet as ImagePacket
            response.load()

            // Only -1 and 2 reach the listener. An app icon type (1) answered to this request is
            // ignored.
            when(response.type) {
                -1 -> listener.onShortcutIconNotFound(id)
                2 -> listener.onShortcutIconReceived(id, response.imageFile)
            }
        }
    }


    private class AppOpenAckAdapter(private val listener: OnAppOpenAckListener): OnPacketAcknowledgedListener {
        override fun onPacketAcknowledged(packet: DEPacket) {
            packet.load()
            // Decoded as UTF-8, like the keyboard shortcut reply.
            val response = String(packet.payload)
            listener.onAppOpenAckReceived(response)
        }
    }

    private class AppOpenRequestAdapter(private val listener: OnAppOpenRequestReceivedListener): OnPacketReceivedListener {
        override fun onPacketReceived(packet: DEPacket): DEPacket? {
            val request = packet as AppOpenPacket
            request.load()

            val success = listener.onAppOpenRequestReceived(request.application)
            // The reply carries the request's packetID and whether the listener opened the
            // application.
            return AppOpenPacket.createResponse(request, success)
        }
    }

    private class SectionResponseAdapter(private val listener: OnSectionResponseListener, private val sectionID: String) : OnPacketAcknowledgedListener{
        override fun onPacketAcknowledged(packet: DEPacket){
            // load() is called on the generic type before the cast. The runtime object is
            // already a SectionPacket via getSpecializedPacket.
            packet.load()

            // A status other than the three constants calls no listener method.
            when ((packet as SectionPacket).status) {
                SectionPacket.STATUS_UP_TO_DATE -> listener.onSectionAlreadyUpToDate(sectionID)
                SectionPacket.STATUS_UPDATE_NEEDED -> listener.onSectionUpdateReceived(sectionID, packet.sectionLastEdit, packet.section)
                SectionPacket.STATUS_NOT_FOUND -> listener.onSectionNotFound(sectionID)
            }
        }

    }

    private class SectionRequestAdapter(private val listener: OnSectionRequestListener) : OnPacketReceivedListener {
        override fun onPacketReceived(packet: DEPacket): DEPacket? {
            val request = packet as SectionPacket
            request.load()
            return try {
                // Any Section returned counts as success. The two declared exceptions become
                // status-specific replies, and any other exception propagates to the caller of
                // onPacketReceived.
                val localSection = listener.onSectionRequestReceived(request.sectionId,request.sectionLastEdit)
                SectionPacket.createResponse(request, localSection)
            } catch (e: SectionPacket.AlreadyUpToDateException){
                SectionPacket.createResponseUpToDate(request)
            } catch (e: SectionPacket.NotFoundException){
                SectionPacket.createResponseNotFound(request)
            }
        }
    }

}
