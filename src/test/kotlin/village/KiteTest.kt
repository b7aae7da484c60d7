package village

import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class KiteTest {
    @Test
    fun kiteEventRunsGrandpasKiteSceneToItsEnd() = VillageFixture().use { v ->
        assertTrue(v.event("kite"))
        assertTrue(v.logged("grandpa: GrandpaKiteScene started"))
        v.tick(60000)
        // Takes the kite, holds it up while it unrolls and flies, rolls it up and puts it away.
        for (anim in listOf("track 0 item/take", "track 1 item/hold", "track 0 stand", "track 0 item/put_away")) {
            assertTrue(v.logged("grandpa: $anim"), anim)
        }
        assertTrue(v.logged("grandpa: GrandpaKiteScene finished"))
    }
}
