package com.talnezo.app.alarms

/** The ring's sound ladder: which sources are tried, in what order, and why none played. */
object SoundPick {
    enum class Kind { CHOSEN, TONE, DEFAULT, PADD, RINGTONE }

    /** The kind that played, or the reasons every step gave. */
    class Result(val kind: Kind?, val error: String?)

    /** Runs [step] down the ladder (CHOSEN only when there is one) until a step returns null. */
    fun pick(hasChosen: Boolean, step: (Kind) -> String?): Result {
        val why = ArrayList<String>()
        for (k in Kind.values()) {
            if (k == Kind.CHOSEN && !hasChosen) continue
            val r = step(k) ?: return Result(k, null)
            why += "${k.name.lowercase()}: $r"
        }
        return Result(null, why.joinToString("; "))
    }

    /** The baked tone a slot plays: a known key, on the plan that has tones; null is the OS sound. */
    fun chosenTone(saved: String, plus: Boolean, keys: List<String>): String? =
        saved.takeIf { plus && it != "default" && it in keys }
}
