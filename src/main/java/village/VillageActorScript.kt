package village

/** A script that drives one village actor's skeleton: the actor-script base. */
typealias VillageActorScript = village.life.Actor
