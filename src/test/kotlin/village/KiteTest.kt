package village

import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class KiteTest {
    @Test
    fun kiteEventRunsGrandpasKiteSceneToItsEnd() = VillageFixture().use { v ->
        assertTrue(v.event("kite"))
        assertTrue(v.logged("grandpa: GrandpaKiteScene started"))
        v.tick(60000)
        assertTrue(v.logged("grandpa: track 0 "))
        assertTrue(v.logged("grandpa: GrandpaKiteScene finished"))
    }
}
