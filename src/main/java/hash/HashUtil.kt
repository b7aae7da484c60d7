package hash

import rs.lib.mp.pixi.DisplayObject

/** The name hashes display objects carry (DisplayObject.nameHash). */
object HashUtil {
    fun nameHash(name: String): Int = DisplayObject.hashOf(name)

    fun hashOf(name: String): Int = nameHash(name)
}
