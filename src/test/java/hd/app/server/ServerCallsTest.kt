package hd.app.server

import hd.app.data.Account
import hd.app.data.AccountError
import hd.app.data.Binding
import hd.app.data.City
import hd.app.data.DeviceLimit
import hd.app.data.Folder
import hd.app.data.Purchases
import hd.app.data.SavedChart
import hd.app.data.Server
import hd.app.data.Snapshot
import hd.app.data.Sync
import hd.app.data.Telemetry
import hd.app.data.TextStore
import hd.app.theme.Platform
import hd.app.theme.PlatformBits
import hd.app.theme.TestPlatform
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import java.time.LocalDate
import java.time.LocalTime
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** The app's own clients against the stand-in server, one device = one data folder. */
class ServerCallsTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var server: StandInServer

    /**
     * The order matters: the platform is installed first, so Account.load and Sync.reload read the
     * new device's folder.
     */
    private fun use(d: PlatformBits) = d.also { Platform.install(it); Account.load(); Sync.reload() }
    /**
     * Overriding deviceName lets the server list devices by the names the test asserts.
     */
    private fun device(name: String) = use(object : PlatformBits by TestPlatform(tmp.newFolder()) { override val deviceName = name })
    private fun code(email: String) = server.log.last { it.startsWith("code for $email: ") }.substringAfterLast(' ')
    /**
     * Signing in means requesting a code, then verifying with the latest one logged for that
     * address.
     */
    private fun signIn(email: String) { Account.start(email, true); Account.verify(email, code(email)) }

    @Before fun start() {
        val texts = tmp.newFolder("texts")
        File(texts, "gate.1.txt").writeText("@free gate.1 view=short\nКратко.\n\n@paid gate.1 view=full\nПолностью.\n")
        // Only the name "texts" resolves to a folder. Any other name gives null.
        server = StandInServer { mapOf("texts" to texts.path)[it] }.start()
        Server.url = server.url
    }

    @After fun stop() = server.stop()

    @Test fun signsInWithThePrintedCodeAndRefusesAThirdDevice() {
        val phone = device("Телефон")
        signIn("a@example.org")
        assertEquals(Account.number(), Account.info()!!.number)
        // The tablet is a second data folder signing in to the same account, which the server
        // still accepts.
        device("Планшет"); signIn("a@example.org")
        device("Ноутбук")
        Account.start("a@example.org", true)
        // A third device is refused with DeviceLimit, which lists the two devices already signed
        // in, in sign-in order.
        val limit = assertThrows(DeviceLimit::class.java) { Account.verify("a@example.org", code("a@example.org")) }
        assertEquals(listOf("Телефон", "Планшет"), limit.devices.map { it.name })
        // Passing the first device's id as replace swaps the phone out for the laptop.
        Account.verify("a@example.org", code("a@example.org"), replace = limit.devices[0].id)
        assertEquals(listOf("Планшет", "Ноутбук"), Account.info()!!.devices.map { it.name })
        // The replaced phone's token is refused, which signs it out.
        use(phone)
        // On the phone's folder, the old token is rejected, which throws and clears the session.
        assertThrows(AccountError::class.java) { Account.info() }
        assertNull(Account.session)
    }

    @Test fun anAnswerThatBreaksOffReadsAsNoServer() {
        device("Телефон")
        // A server that starts its answer, then drops the connection mid-body.
        val broken = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        // The thread takes one connection and reads the request. It sends headers and a chunk
        // announced as 0x10 (16) bytes. It then closes after sending only one byte of that chunk.
        thread {
            broken.accept().use { s ->
                s.getInputStream().read(ByteArray(4096))
                s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n10\r\n{".toByteArray())
            }
        }
        Server.url = "http://localhost:${broken.localPort}"
        val error = assertThrows(AccountError::class.java) { Account.start("a@example.org", true) }
        broken.close()
        // A body cut off mid-chunk is reported as the no-connection error, not as a bad answer.
        assertTrue(error.message!!.startsWith("Нет связи с сервером"))
    }

    @Test fun billingLeavesEverythingLocked() {
        device("Телефон"); signIn("p@example.org")
        Purchases.refresh()
        val me = SavedChart("c1", "Я", LocalDate.of(1990, 5, 1), LocalTime.NOON, City("Москва", "", "Europe/Moscow"))
        // Payment stays pending, redeeming "FREE" is refused, and no purchase appears, so nothing
        // is unlocked.
        assertEquals("pending", Purchases.payStatus(Purchases.pay("month", true, me).id).first)
        assertThrows(AccountError::class.java) { Purchases.redeem("FREE", "subscription", me) }
        assertTrue(Purchases.list.isEmpty())
        assertFalse(Purchases.editor || Account.unlocked)
    }

    @Test fun syncCarriesAChartBetweenTwoDataFolders() {
        // Each device runs the binding migration with empty lists before it signs in.
        val a = device("A"); Binding.migrate(emptyList(), emptyList())
        signIn("s@example.org"); Sync.enable()
        val n = Account.number()!!
        val chart = SavedChart("c1", "Анна", LocalDate.of(1990, 5, 1), LocalTime.of(8, 30), City("Москва", "", "Europe/Moscow"), "f1", owner = n)
        val folder = Folder("f1", "Семья", n)
        // exchange returns null when it produces no result, hence !!. commit then applies the
        // result locally.
        Sync.commit(Sync.exchange(Snapshot(listOf(chart), listOf(folder)))!!)

        device("B"); Binding.migrate(emptyList(), emptyList())
        signIn("s@example.org")
        // Device B sends an empty snapshot and gets back A's chart and folder as the merged
        // result.
        val pulled = Sync.exchange(Snapshot(emptyList(), emptyList()))!!
        Sync.commit(pulled)
        assertEquals(Snapshot(listOf(chart), listOf(folder)), pulled.merged)
        val renamed = chart.copy(name = "Анна К.")
        Sync.commit(Sync.exchange(Snapshot(listOf(renamed), listOf(folder)))!!)

        use(a)
        // Device A still sends the old chart but gets B's renamed one back, so the server's newer
        // copy wins.
        assertEquals(listOf(renamed), Sync.exchange(Snapshot(listOf(chart), listOf(folder)))!!.merged.charts)
    }

    @Test fun freeTextsComeAndPaidKeysAreDenied() {
        device("Телефон"); signIn("t@example.org")
        // The free request returns only the short entry's text, keyed by the key plus its view
        // attribute.
        assertEquals(mapOf("gate.1 view=short" to "Кратко."), TextStore.blocking("gate.1", false, null).toMap())
        // The paid request gives no full entry, because this account has no purchase.
        assertNull(TextStore.blocking("gate.1", true, null)["gate.1 view=full"])
        // A denied key is not asked for again.
        val asked = server.log.count { it.startsWith("POST /v1/texts 200") }
        // Asking again for the denied key must send nothing. The sleep gives any request time to
        // go out.
        TextStore.want("gate.1", "gate.1 view=full", null)
        Thread.sleep(300)
        assertEquals(1, asked)
        // No texts request of any status has been added after the denial.
        assertEquals(asked, server.log.count { it.startsWith("POST /v1/texts") })
    }

    @Test fun telemetryFlushEmptiesItsQueue() {
        val d = device("Телефон")
        // The event is queued on disk. flush sends it to the server and deletes the queue file.
        Telemetry.event("chart_created")
        Telemetry.flush()
        assertEquals(listOf("chart_created"), server.events.map { it.getValue("name").jsonPrimitive.content })
        assertFalse(File(d.dataDir, "telemetry-queue.jsonl").exists())
    }
}
