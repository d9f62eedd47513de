/*
 * Describes one configuration form field, with choice options and nested child fields.
 */
package chat.mowan.core.config

data class ConfigField(
    val key: String,
    val label: String,
    val type: String,
    val required: Boolean,
    val options: List<Option> = emptyList(),
    val children: List<ConfigField> = emptyList(),
)
