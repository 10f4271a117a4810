/*
 * TestPlatform's seal and unseal are checked with an authenticated cipher, whose failures surface
 * as AEADBadTagException. Sealed bytes open again with a second instance over the same folder, so
 * the key is kept on disk. They fail to open once changed, or when opened with another folder's
 * key.
 */
package hd.app.theme

import javax.crypto.AEADBadTagException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class SealTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun sealedBytesOpenWithTheKeptKeyAndNotOnceChanged() {
        val dir = tmp.newFolder()
        val sealed = TestPlatform(dir).seal("текст".toByteArray())
        // the key is read back from texts.key by another instance
        assertArrayEquals("текст".toByteArray(), TestPlatform(dir).unseal(sealed))
        // Changing the final byte must break authentication, not yield altered plaintext.
        sealed[sealed.size - 1] = (sealed.last() + 1).toByte()
        assertThrows(AEADBadTagException::class.java) { TestPlatform(dir).unseal(sealed) }
        // A new folder gets its own key, so bytes sealed under the first folder's key do not open.
        assertThrows(AEADBadTagException::class.java) { TestPlatform(tmp.newFolder()).unseal(TestPlatform(dir).seal(byteArrayOf(1))) }
    }
}
