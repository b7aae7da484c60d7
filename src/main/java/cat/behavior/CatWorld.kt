package cat.behavior

import scene.Level
import ixritix.IxriTix
import village.life.Actor
import village.life.Hotspots
import village.life.VillageLifePart
import village.location.Location
import java.util.WeakHashMap

/** When the cat last visited the bench and the milk bowl (ms), kept for the life part. */
class CatVisits {
    var lastBenchTime: Long = 0L
    var lastMilkTime: Long = 0L

    companion object {
        internal val byPart = WeakHashMap<VillageLifePart, CatVisits>()
    }
}

/** The cat's milk bowl. */
val VillageLifePart.milk: Hotspots
    get() = hotspots

/** The cat's visits, as its scripts and gates read them. */
val VillageLifePart.villageState: CatVisits
    get() = CatVisits.byPart.getOrPut(this) { CatVisits() }

/** The body's size on screen: its own scale times the scale of its skeleton. */
fun IxriTix.getScreenScale(): Float = scale * content.scale

/** The depth of the level with the given location id, where a walk onto that level starts. */
operator fun Actor.Tracks.get(locationId: Int): Float = Level.of(Location.Kind.values()[locationId]).centerZ()
