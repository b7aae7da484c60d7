/*
 * Parses the rule table once, on the first getRules call, into Rule objects keyed by script id in
 * file order; Range and Rule only hold the parsed values.
 */
package village

/**
 * When each grandma script may run: seasons, temperature, feels-like temperature, hours, cloud
 * modes and weather, read by id from the plain-text table village/spawn_rules.txt.
 */
object SpawnRules {
    class Range(private val min: Float, private val max: Float) {
        fun getMin(): Float = min
        fun getMax(): Float = max
    }

    class Rule(
        private val seasons: List<String>,
        private val temperature: Range,
        private val feelsLike: Range,
        private val hours: IntRange,
        private val cloudModes: List<String>,
        private val activeView: Boolean,
        private val precipitation: Boolean,
        private val thunder: Boolean,
    ) {
        fun getSeasons(): List<String> = seasons
        fun getTemperature(): Range = temperature
        fun getFeelsLike(): Range = feelsLike
        fun getHours(): IntRange = hours
        fun getCloudModes(): List<String> = cloudModes
        fun allowsActiveView(): Boolean = activeView
        fun allowsPrecipitation(): Boolean = precipitation
        fun allowsThunder(): Boolean = thunder
    }

    /**
     * Loaded on first access only, so later calls return the same map.
     */
    private val table: Map<String, Rule> by lazy { load() }

    fun getRules(): Map<String, Rule> = table

    private fun load(): Map<String, Rule> {
        // A missing resource throws IllegalStateException with the message below.
        val text = checkNotNull(SpawnRules::class.java.getResourceAsStream("/village/spawn_rules.txt")) {
            "village/spawn_rules.txt is missing"
        }.bufferedReader().use { it.readText() }
        val result = LinkedHashMap<String, Rule>()
        for (line in text.lines()) {
            // Skips blank lines and lines whose first non-space character is #.
            if (line.isBlank() || line.trimStart().startsWith("#")) continue
            // Fields by position are id, seasons, temperature, feels-like, hours, cloud modes,
            // then three flags, so a line with fewer than nine fields throws.
            val fields = line.split("|").map { it.trim() }
            fun list(s: String) = s.split(",").map { it.trim() }.filter { it.isNotEmpty() }
            // Splits "min..max" in two, so "-5..10" gives -5 and 10.
            fun pair(s: String) = s.split("..").map { it.trim() }
            val temperature = pair(fields[2])
            val feelsLike = pair(fields[3])
            val hours = pair(fields[4])
            // A repeated id replaces the earlier rule but keeps its first position, and only the
            // exact text yes sets a flag.
            result[fields[0]] = Rule(
                list(fields[1]),
                Range(temperature[0].toFloat(), temperature[1].toFloat()),
                Range(feelsLike[0].toFloat(), feelsLike[1].toFloat()),
                hours[0].toInt()..hours[1].toInt(),
                list(fields[5]),
                fields[6] == "yes",
                fields[7] == "yes",
                fields[8] == "yes",
            )
        }
        return result
    }
}
