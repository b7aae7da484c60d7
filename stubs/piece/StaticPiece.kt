// Stands in for the host's static landscape piece (piece.StaticPiece): a part that puts one still symbol, named as
// the piece, into its parent part's content at a given distance from the camera.
package piece

import landscapes.ViewBounds
import rs.lib.mp.pixi.Container

class StaticPiece(val name: String, val distance: Float) : ViewBounds(name) {
    override fun buildGroups() {
        val parentContent = parentPart?.content ?: return
        if (parentContent.getChildByNameOrNull(name) == null) {
            parentContent.addChild(Container(name))
        }
    }
}
