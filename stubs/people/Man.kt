// Stands in for the host street module's person (people.Man): a figure placed in its parent's world coordinates.
package people

import rs.lib.mp.gl.actor.Actor

class Man(name: String = "man") : Actor() {
    init {
        setName(name)
    }

    fun setWorldX(value: Float) {
        x = value
    }

    fun setWorldY(value: Float) {
        y = value
    }
}
