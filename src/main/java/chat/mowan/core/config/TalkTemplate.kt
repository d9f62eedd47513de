package chat.mowan.core.config

/** A sample script for a scene of a stage. */
data class TalkTemplate(val scene: String, val script: String)
