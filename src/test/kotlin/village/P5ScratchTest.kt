package village

import org.junit.jupiter.api.Test

class P5ScratchTest {
    @Test
    fun fetch() = VillageFixture().use { v ->
        val g = v.host.life.grandpa
        val d = v.host.life.dog
        v.host.landscape.setHour(12f)
        v.event("dog_play")
        var last = ""
        for (i in 0 until 600) {
            v.tick(500)
            val s = g.script as? village.life.Actor
            val ds = d.script as? village.life.Actor
            val line = "g=${s?.javaClass?.simpleName} cur=${s?.commandQueue?.current?.javaClass?.simpleName} q=${s?.commandQueue?.map { it.javaClass.simpleName }} | d=${ds?.javaClass?.simpleName} cur=${ds?.commandQueue?.current?.javaClass?.simpleName} q=${ds?.commandQueue?.size} dx=${d.worldX} dz=${d.worldZ}"
            val sc = g.script
            val extra = if (sc is village.grandpa.DogFetchScene) listOf("stickInMouth", "progress", "throwCount", "endRequested").joinToString(",") { n -> val f = sc.javaClass.getDeclaredField(n); f.isAccessible = true; "$n=${f.get(sc)}" } + " t0=${g.spineObject.state.getCurrent(0)?.animationName}@${g.spineObject.state.getCurrent(0)?.trackTime}" else ""
            if (line.substringBefore(" dx") != last || i % 10 == 0) println("T=${i * 500} " + line + " " + extra)
            last = line.substringBefore(" dx")
            if (s !is village.grandpa.DogFetchScene) break
        }
        v.lines.filter { (it.contains("grandpa: ") || it.contains("dog: ")) && !it.contains("track 1") }.take(80).forEach { println("L " + it) }
    }
}
