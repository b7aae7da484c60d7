package animal.move

/** The script flag that keeps moves from turning the actor towards where it goes. */
const val NO_AUTO_TURN_FLAG = "noAutoTurn"

/** The script flag SetFlagAction sets and clears. */
const val COMMAND_FLAG = "flag"

/** Lets moves turn the actor towards their destination (on by default), or not. */
class SetAutoTurnAction(private val value: Boolean) : BaseCommand() {
    override fun getStateName(): String = "setAutoTurn($value)"

    override fun start() {
        if (value) actor.flags.remove(NO_AUTO_TURN_FLAG) else actor.flags.add(NO_AUTO_TURN_FLAG)
        complete()
    }
}

/** Switches the body's motion on or off; off, the body stands still whatever its velocity. */
class SetEnabledAction(private val value: Boolean) : BaseCommand() {
    override fun getStateName(): String = "setEnabled($value)"

    override fun start() {
        actor.motion.enabled = value
        actor.motion.apply()
        complete()
    }
}

/** Sets or clears the script's command flag. */
class SetFlagAction(private val value: Boolean) : BaseCommand() {
    override fun getStateName(): String = "setFlag($value)"

    override fun start() {
        if (value) actor.flags.add(COMMAND_FLAG) else actor.flags.remove(COMMAND_FLAG)
        complete()
    }
}
