// The start: a short host example that does the host's part and no more. It builds the host landscape (clock, context,
// view) as the village landscape with its parts, runs preload, init and attach, plays, then reads typed commands from
// standard input, one a line (see HELP). Also the fixture the tests build the village with.
package host

import ixritix.IxriTix
import platform.Platform
import rs.core.LogSink
import rs.core.Trace
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.KeyEvent
import rs.lib.mp.pixi.RsMotionEvent
import time.Clock
import village.life.VillageLandscape
import village.life.VillageLifePart

const val HELP = """commands, one a line:
  <special event name>     e.g. kite, fish, cat: doSpecialEvent, prints whether it was handled
  key N                    doKeyEvent with key code N, action 0
  shot ID | track ID       interactionController.applyShot / applyTrack (shots: start with --screenshot)
  wind V | rain on|off | season NAME | hour H    change the host context and fire its signals
  tap NAME                 a tap on that actor
  tick MS                  advance the clock in frames of 33 ms
  status                   each actor: script, position, direction, animation on track 0 (track 1 with its alpha)
  trace on|off             print a line per animation set on a track
  help | quit"""

/** The host with the village landscape in it. */
class VillageHost(private val out: (String) -> Unit = { LogSink.write(it) }) {
    val landscape = VillageLandscape()
    val life: VillageLifePart get() = landscape.villageLife
    var isStarted = false
        private set

    /** Preload (ticking the clock until the preload task has finished), init, attach and play. */
    fun start() {
        val preload = landscape.preload()
        var waited = 0L
        while (!preload.isFinished && waited < 60000L) {
            Clock.advance(Clock.FRAME_MS)
            waited += Clock.FRAME_MS
        }
        check(preload.isFinished) { "preload did not finish" }
        landscape.init()
        landscape.attach()
        landscape.setPlay(true)
        isStarted = true
    }

    fun stop() {
        if (!isStarted) return
        isStarted = false
        landscape.detach()
        landscape.dispose()
    }

    fun tick(ms: Long) = Clock.advance(ms)

    /** Every actor on the stage, by name. */
    fun actors(): Map<String, IxriTix> {
        val result = LinkedHashMap<String, IxriTix>()
        fun walk(node: DisplayObject) {
            if (node is IxriTix && !node.isDisposed) {
                var name = node.name ?: node.javaClass.simpleName.lowercase()
                var i = 2
                while (result.containsKey(name)) name = "${node.name ?: node.javaClass.simpleName.lowercase()}$i".also { i++ }
                result[name] = node
            }
            if (node is DisplayObjectContainer) for (child in node.children.toList()) walk(child)
        }
        walk(landscape.stage)
        return result
    }

    fun status(): List<String> = actors().map { (name, actor) ->
        val script = actor.script?.javaClass?.simpleName ?: "-"
        val track0 = actor.spineObject.state.getCurrent(0)
        val anim = (track0?.animationName ?: "-") + if (track0 != null && !track0.loop && track0.isComplete) " (ended)" else ""
        val track1 = actor.spineObject.state.getCurrent(1)?.let { ", track 1 ${it.animationName} alpha ${it.alpha}" } ?: ""
        val hidden = if (actor.isVisible) "" else ", hidden"
        val skin = actor.spineObject.skeleton.skin?.let { ", skin $it" } ?: ""
        "$name: script $script, x ${actor.worldX}, y ${actor.worldY}, z ${actor.worldZ}, direction ${actor.direction}, track 0 $anim$track1$hidden$skin"
    } + landscape.street.symbols.map {
        "${it.name}: x ${it.x}, vx ${it.vx}, target speed ${it.targetSpeed}, color #%06x".format(it.color)
    } + (landscape.pineTrees.content?.children ?: emptyList()).map { "${it.name}: sway ${it.x}" }

    /** Runs one command line; false when the host should stop. */
    fun command(line: String): Boolean {
        val parts = line.trim().split(Regex("\\s+"))
        val cmd = parts[0]
        val arg = parts.getOrNull(1)
        when {
            cmd.isEmpty() -> {}
            cmd == "quit" || cmd == "exit" -> return false
            cmd == "help" -> out(HELP)
            cmd == "key" && arg != null -> landscape.keyEvent(KeyEvent(0, arg.toInt()))
            cmd == "shot" && arg != null -> life.interactionController.applyShot(arg)
            cmd == "track" && arg != null -> life.interactionController.applyTrack(arg)
            cmd == "wind" && arg != null -> landscape.setWindSpeed(arg.toFloat())
            cmd == "rain" && arg != null -> landscape.setRain(arg == "on")
            cmd == "season" && arg != null -> landscape.setSeason(arg)
            cmd == "hour" && arg != null -> landscape.setHour(arg.toFloat())
            cmd == "tick" && arg != null -> tick(arg.toLong())
            cmd == "trace" && arg != null -> Trace.enabled = arg == "on"
            cmd == "status" -> status().forEach(out)
            cmd == "tap" && arg != null -> {
                val actor = actors()[arg]
                if (actor != null) actor.tap(RsMotionEvent(actor.x, actor.y))
                else if (!landscape.street.tap(arg)) out("no actor $arg")
            }
            parts.size == 1 -> out("$cmd: " + if (landscape.specialEvent(cmd)) "handled" else "not handled")
            else -> out("unknown command: $line")
        }
        landscape.threadController.flush()
        return true
    }
}

/** Arguments: --trace (trace on from the start), --screenshot (the host's screenshot mode, in which shots are taken). */
fun main(args: Array<String>) {
    if ("--trace" in args) Trace.enabled = true
    if ("--screenshot" in args) Platform.isScreenshotMode = true
    val host = VillageHost()
    host.start()
    val input = System.`in`.bufferedReader()
    while (true) {
        val line = input.readLine() ?: break
        val goOn = try {
            host.command(line)
        } catch (e: RuntimeException) {
            LogSink.write("error: $e")
            true
        }
        if (!goOn) break
    }
    host.stop()
}
