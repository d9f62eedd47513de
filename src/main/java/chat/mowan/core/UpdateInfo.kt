package chat.mowan.core

/** 一条版本更新信息。 */
data class UpdateInfo(
    val versionCode: Long,
    val versionName: String,
    val apkUrl: String,
    val force: Boolean,
    val notes: String,
)
