package village.life

/** The script of an IxriTix actor, as the actor sees its current script. */
typealias ScriptIxriTix = Actor
