package chat.mowan.core.config

/** A tone set: the default tone and all tones offered. */
data class ToneSet(val default: String, val tones: List<String>)
