package spine

/** The grandma-script base, under the name GoWalkAction imports it by. */
typealias SpineScript = character.SpineScript
