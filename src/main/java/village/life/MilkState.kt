package village.life

/** The milk bowl state is the bowl hotspot itself. */
typealias MilkState = Hotspots
