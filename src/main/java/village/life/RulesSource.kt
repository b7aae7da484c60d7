package village.life

/**
 * The grandpa scene rule table, read from the plain text resource village/grandpa_rules.txt: one
 * scene a line, `id | locations | weather kinds | temperature | felt temperature | hours | flags`,
 * ranges written `min..max`, lists comma separated, flags from `idle walk stand`.
 */
object RulesSource {
    private const val RESOURCE = "/village/grandpa_rules.txt"

    fun load(): Map<String, LocationRule> {
        val text = checkNotNull(RulesSource::class.java.getResourceAsStream(RESOURCE)) { "missing $RESOURCE" }
            .bufferedReader().use { it.readText() }
        val rules = LinkedHashMap<String, LocationRule>()
        for (raw in text.lines()) {
            val line = raw.substringBefore('#').trim()
            if (line.isEmpty()) continue
            val fields = line.split('|').map { it.trim() }
            check(fields.size == 7) { "bad rule line: $raw" }
            val flags = list(fields[6])
            val temperature = fields[3].split("..")
            val felt = fields[4].split("..")
            val hours = fields[5].split("..")
            rules[fields[0]] = LocationRule(
                list(fields[1]),
                list(fields[2]),
                LocationRule.Span(temperature[0].toFloat(), temperature[1].toFloat()),
                LocationRule.Span(felt[0].toFloat(), felt[1].toFloat()),
                hours[0].toInt()..hours[1].toInt(),
                "idle" in flags,
                "walk" in flags,
                "stand" in flags
            )
        }
        return rules
    }

    private fun list(field: String): List<String> =
        if (field == "-") emptyList() else field.split(',', ' ').map { it.trim() }.filter { it.isNotEmpty() }
}
