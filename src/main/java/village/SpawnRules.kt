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

    private val table: Map<String, Rule> by lazy { load() }

    fun getRules(): Map<String, Rule> = table

    private fun load(): Map<String, Rule> {
        val text = checkNotNull(SpawnRules::class.java.getResourceAsStream("/village/spawn_rules.txt")) {
            "village/spawn_rules.txt is missing"
        }.bufferedReader().use { it.readText() }
        val result = LinkedHashMap<String, Rule>()
        for (line in text.lines()) {
            if (line.isBlank() || line.trimStart().startsWith("#")) continue
            val f = line.split("|").map { it.trim() }
            fun list(s: String) = s.split(",").map { it.trim() }.filter { it.isNotEmpty() }
            fun pair(s: String) = s.split("..").map { it.trim() }
            val t = pair(f[2])
            val fl = pair(f[3])
            val h = pair(f[4])
            result[f[0]] = Rule(
                list(f[1]),
                Range(t[0].toFloat(), t[1].toFloat()),
                Range(fl[0].toFloat(), fl[1].toFloat()),
                h[0].toInt()..h[1].toInt(),
                list(f[5]),
                f[6] == "yes",
                f[7] == "yes",
                f[8] == "yes",
            )
        }
        return result
    }
}
