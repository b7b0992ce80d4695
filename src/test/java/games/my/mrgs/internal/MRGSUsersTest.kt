/*
 * Checks that setUserId on MRGSUsersImpl emits the new id to collectors of onUserChangedEvent and
 * updates currentUserIdOptional. Setting null empties the optional and emits an empty string.
 */
package games.my.mrgs.internal

import games.my.mrgs.MRGSUsers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MRGSUsersTest {

    @Test
    fun userChangeReachesFlowCollector() = runBlocking {
        val users = MRGSUsers.getInstance() as MRGSUsersImpl
        users.setUserId("u1")
        val seen = async(Dispatchers.Default) { users.onUserChangedEvent.first { it == "u2" } }
        users.setUserId("u2")
        // withTimeout makes a missing emission fail after 5 s instead of blocking the test.
        assertEquals("u2", withTimeout(5000) { seen.await() })
        assertEquals("u2", users.currentUserIdOptional.orElse(null))

        users.setUserId(null)
        // A new collector's first() is expected to return "" right after the null set, so the flow
        // hands new collectors the latest id.
        assertEquals("", withTimeout(5000) { users.onUserChangedEvent.first() })
        assertFalse(users.currentUserIdOptional.isPresent)
    }
}
