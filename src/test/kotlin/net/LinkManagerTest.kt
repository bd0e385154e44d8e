/*
 * Tests the link end to end over a real loopback connection made for each test. Each test
 * registers listeners on the computer side, sends from the phone side and checks the queued events
 * in order. next bounds every wait, so a lost packet fails the test rather than hanging it. close
 * tears down both sockets and the server after each test.
 */
package net

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import net.model.KeyboardKeys
import net.model.RemoteApplication
import net.packets.DEPacket
import net.packets.SectionPacket
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import section.model.Section

/**
 * Each test links a phone and a computer over a loopback socket; both sides' listeners put what they
 * get into one queue, in the order it happens.
 */
class LinkManagerTest {
    /**
     * Port 0 takes any free port, and backlog 1 holds the single connection. JUnit creates a new
     * instance for each test, so each test gets its own server and sockets.
     */
    private val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
    private val phone = LinkManager(Socket(server.inetAddress, server.localPort))
    private val computer = LinkManager(server.accept())
    private val events = LinkedBlockingQueue<Any>()

    /**
     * poll returns null after five seconds, so a missing event shows up as an assertion failure
     * against null.
     */
    private fun next(): Any? = events.poll(5, TimeUnit.SECONDS)

    @AfterEach
    fun close() {
        phone.socket.close()
        computer.socket.close()
        server.close()
    }

    private val ackListener = object: LinkManager.OnPacketAcknowledgedListener {
        override fun onPacketAcknowledged(packet: DEPacket) {
            // Records the reply as opType, flag and payload text, so a test can tell the
            // listener's reply from an empty acknowledgement.
            events.put(listOf(packet.opType, packet.responseFlag, String(packet.payload)))
        }
    }

    @Test
    fun `a packet of an unadapted type gets the event listener's reply, and the empty acknowledgement once it is removed`() {
        computer.setEventListener(42, object: LinkManager.OnPacketReceivedListener {
            override fun onPacketReceived(packet: DEPacket): DEPacket {
                // Queues the class rather than the packet, so the assertion checks that the
                // receiver got a plain DEPacket for opType 42.
                events.put(packet.javaClass)
                return DEPacket(packet.packetID, 42, DEPacket.RESPONSE, 2, "ok".toByteArray())
            }
        })
        // IDs -1 and -2 are set by hand. Being negative, they differ from the positive IDs that
        // the request factory hands out.
        phone.sendPacket(DEPacket(-1, 42, DEPacket.REQUEST, 3, "abc".toByteArray()), ackListener)
        assertEquals(DEPacket::class.java, next())
        assertEquals(listOf(42, DEPacket.RESPONSE, "ok"), next())

        computer.removeEventListener(42)
        phone.sendPacket(DEPacket(-2, 42, DEPacket.REQUEST, 3, "abc".toByteArray()), ackListener)
        // With the listener removed, the reply keeps opType 42 and the response flag, but its
        // payload is empty.
        assertEquals(listOf(42, DEPacket.RESPONSE, ""), next())
    }

    @Test
    fun `packets sent from several threads at once arrive whole`() {
        computer.setEventListener(42, object: LinkManager.OnPacketReceivedListener {
            override fun onPacketReceived(packet: DEPacket): DEPacket? {
                // Each sender fills its payloads with its own ID byte, 1 or 2. A payload holding
                // any other byte means frames from the two threads were mixed.
                events.put(packet.payload.all { it == packet.packetID.toByte() })
                return null
            }
        })
        val senders = (1..2).map { id ->
            thread { repeat(50) { phone.sendPacket(DEPacket(id.toLong(), 42, DEPacket.REQUEST, 100000, ByteArray(100000) { id.toByte() })) } }
        }
        // Stops at the first packet that does not arrive, so a broken stream fails after one timeout.
        assertEquals(List(100) { true }, generateSequence { next() }.take(100).toList())
        // Joined after the checks, so the test does not end while a sender is still writing.
        senders.forEach { it.join() }
    }

    @Test
    fun `keyboard shortcut reaches the other side as keys and its answer comes back, an unknown key is not sent`() {
        computer.setKeyboardShortcutListener(object: LinkManager.OnKeyboardShortcutReceivedListener {
            override fun onKeyboardShortcutReceived(application: String, keys: List<KeyboardKeys>): Boolean {
                events.put(listOf(application, keys))
                return false
            }
        })
        val listener = object: LinkManager.OnKeyboardShortcutAcknowledgedListener {
            override fun onKeyboardShortcutAcknowledged(response: String) { events.put(response) }
        }
        // Throws on the sending side. The next assertion receiving the editor shortcut first shows
        // that nothing from this call reached the computer.
        assertThrows<IllegalArgumentException> { phone.sendKeyboardShortcut("editor", "CTRL+NOPE", listener) }

        phone.sendKeyboardShortcut("editor", "CTRL+SHIFT+T", listener)
        assertEquals(listOf("editor", listOf(KeyboardKeys.CTRL, KeyboardKeys.SHIFT, KeyboardKeys.T)), next())
        // The listener returned false, and that Boolean comes back as its text.
        assertEquals("false", next())
    }

    @Test
    fun `the app list arrives in order, an empty one too`() {
        // A var that the listener reads at each request, so reassigning it below changes the next
        // response without registering again.
        var apps = listOf(RemoteApplication("/apps/editor"), RemoteApplication("/apps/browser"), RemoteApplication("/apps/mail"))
        computer.setAppListRequestListener(object: LinkManager.OnAppListRequestListener {
            override fun onAppListRequestReceived() = apps
        })
        val listener = object: LinkManager.OnAppListResponseListener {
            override fun onAppListResponseReceived(apps: List<RemoteApplication>) { events.put(apps) }
        }
        phone.requestAppList(listener)
        assertEquals(apps, next())

        apps = emptyList()
        phone.requestAppList(listener)
        // An empty list must still reach the listener; a lost response would show up as null from
        // next.
        assertEquals(apps, next())
    }

    @Test
    fun `an app switch reaches the other side and is acknowledged`() {
        computer.setAppSwitchEventListener(object: LinkManager.OnAppSwitchEventListener {
            override fun onAppSwitchReceived(application: RemoteApplication, sectionLastEdit: Long) {
                events.put(listOf(application, sectionLastEdit))
            }
        })
        phone.sendAppSwitchEvent(RemoteApplication("/apps/editor"), 1234L, object: LinkManager.OnAppSwitchAckListener {
            override fun onAppSwitchAck() { events.put("ack") }
        })
        // The order is asserted: the computer's listener runs before the acknowledgement reaches
        // the phone.
        assertEquals(listOf(RemoteApplication("/apps/editor"), 1234L), next())
        assertEquals("ack", next())
    }

    @Test
    fun `app and shortcut icons come back as files of their own, or as not found`() {
        val icon = File.createTempFile("icon", ".png")
        icon.deleteOnExit()
        // Four bytes, including 0 and -1, compared as a list after the round trip.
        icon.writeBytes(byteArrayOf(1, 2, 0, -1))
        computer.setImageRequestListener(object: LinkManager.OnImageRequestListener {
            // takeIf returns null for any other path or ID, and the assertions below expect that
            // to come back as not found.
            override fun onAppIconRequestReceived(path: String) = icon.takeIf { path == "/apps/editor" }
            override fun onShortcutIconRequestReceived(id: String) = icon.takeIf { id == "s1" }
        })
        val appListener = object: LinkManager.OnAppIconResponseListener {
            // iconFile != icon checks that the phone got a file of its own rather than the
            // computer's file.
            override fun onAppIconReceived(path: String, iconFile: File) { events.put(listOf(path, iconFile.readBytes().toList(), iconFile != icon)) }
            override fun onAppIconNotFound(path: String) { events.put("no app icon $path") }
        }
        val shortcutListener = object: LinkManager.OnShortcutIconResponseListener {
            override fun onShortcutIconReceived(id: String, iconFile: File) { events.put(listOf(id, iconFile.readBytes().toList(), iconFile != icon)) }
            override fun onShortcutIconNotFound(id: String) { events.put("no shortcut icon $id") }
        }
        phone.requestAppIcon(RemoteApplication("/apps/editor"), appListener)
        assertEquals(listOf("/apps/editor", listOf<Byte>(1, 2, 0, -1), true), next())
        phone.requestAppIcon(RemoteApplication("/apps/mail"), appListener)
        assertEquals("no app icon /apps/mail", next())
        phone.requestShortcutIcon("s1", shortcutListener)
        assertEquals(listOf("s1", listOf<Byte>(1, 2, 0, -1), true), next())
        phone.requestShortcutIcon("s2", shortcutListener)
        assertEquals("no shortcut icon s2", next())
    }

    @Test
    fun `an app open request is answered with the other side's result`() {
        computer.setAppOpenRequestListener(object: LinkManager.OnAppOpenRequestReceivedListener {
            override fun onAppOpenRequestReceived(application: String): Boolean {
                events.put(application)
                return true
            }
        })
        phone.requestAppOpen("/apps/editor", object: LinkManager.OnAppOpenAckListener {
            override fun onAppOpenAckReceived(response: String) { events.put(response) }
        })
        assertEquals("/apps/editor", next())
        // The Boolean true comes back as its text.
        assertEquals("true", next())
    }

    @Test
    fun `a section request is answered with the section, up to date or not found`() {
        val section = Section(1234L, listOf("CTRL+C", "CTRL+V", "ALT+F4"))
        computer.setSectionRequestListener(object: LinkManager.OnSectionRequestListener {
            override fun onSectionRequestReceived(sectionID: String, lastEdit: Long): Section {
                events.put(listOf(sectionID, lastEdit))
                // Choosing by ID covers all three replies: the section, AlreadyUpToDateException
                // for up to date, and NotFoundException for not found.
                return when(sectionID) {
                    "editor" -> section
                    "browser" -> throw SectionPacket.AlreadyUpToDateException()
                    else -> throw SectionPacket.NotFoundException()
                }
            }
        })
        val listener = object: LinkManager.OnSectionResponseListener {
            override fun onSectionAlreadyUpToDate(sectionID: String) { events.put("up to date $sectionID") }
            override fun onSectionUpdateReceived(sectionID: String, lastEdit: Long, section: Section) { events.put(listOf(sectionID, lastEdit, section)) }
            override fun onSectionNotFound(sectionID: String) { events.put("not found $sectionID") }
        }
        phone.requestSection("editor", 1000L, listener)
        assertEquals(listOf("editor", 1000L), next())
        // The request sent 1000, but the reply carries the section's own lastEdit, 1234.
        assertEquals(listOf("editor", 1234L, section), next())
        phone.requestSection("browser", 2000L, listener)
        assertEquals(listOf("browser", 2000L), next())
        assertEquals("up to date browser", next())
        phone.requestSection("mail", 0L, listener)
        assertEquals(listOf("mail", 0L), next())
        assertEquals("not found mail", next())
    }

    @Test
    fun `a modified section reaches the other side and is acknowledged`() {
        val section = Section(1234L, listOf("CTRL+C", "CTRL+V", "ALT+F4"))
        computer.setModifiedSectionEventListener(object: LinkManager.OnModifiedSectionEventListener {
            override fun onModifiedSectionEvent(sectionID: String, section: Section) { events.put(listOf(sectionID, section)) }
        })
        phone.notifyModifiedSection("editor", section, object: LinkManager.OnModifiedSectionAckListener {
            override fun onModifiedSectionAck() { events.put("ack") }
        })
        // Section is a data class, so this equality checks lastEdit and every shortcut in order.
        assertEquals(listOf("editor", section), next())
        assertEquals("ack", next())
    }
}
