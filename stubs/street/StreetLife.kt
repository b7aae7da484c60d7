// Stands in for the host's generic street module (street.StreetLife): the road of a landscape. Symbols registered by
// symbol name spawn on it from time to time, drive along and are removed when they have left the road.
package street

import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.RsMotionEvent
import symbol.StreetSymbol
import kotlin.random.Random

class StreetLife(private val landscapeVectorScale: Float = 1f, val roadLength: Float = 2000f) : Container("street") {
    private val factories = LinkedHashMap<String, (StreetLife) -> StreetSymbol>()
    val symbols = ArrayList<StreetSymbol>()
    var maxCount = 2
    private var nextSpawn = 0L

    fun getLandscapeVectorScale(): Float = landscapeVectorScale

    fun register(symbolName: String, factory: (StreetLife) -> StreetSymbol) {
        factories[symbolName] = factory
    }

    fun spawn(symbolName: String): StreetSymbol {
        val symbol = factories.getValue(symbolName)(this)
        addChild(symbol)
        symbols.add(symbol)
        symbol.spawn()
        return symbol
    }

    /** Taps the first symbol on the road whose name contains the given text; false when there is none. */
    fun tap(name: String): Boolean {
        val symbol = symbols.firstOrNull { it.name.contains(name, ignoreCase = true) } ?: return false
        symbol.tap(RsMotionEvent(symbol.x, symbol.y))
        return true
    }

    override fun hostFrame(dt: Long) {
        nextSpawn -= dt
        if (nextSpawn <= 0 && factories.isNotEmpty()) {
            nextSpawn = 10000L + Random.nextLong(20000L)
            if (symbols.size < maxCount) spawn(factories.keys.random())
        }
        super.hostFrame(dt)
        for (symbol in symbols.toList()) {
            if (symbol.getMoveState() == StreetSymbol.MOVE_GONE || symbol.isDisposed) {
                symbols.remove(symbol)
                if (!symbol.isDisposed) symbol.dispose()
            }
        }
    }
}
