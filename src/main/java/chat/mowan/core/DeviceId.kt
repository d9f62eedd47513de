/*
 * Returns this install's client id, creating and storing a random UUID on first use so that every
 * later call returns the same string.
 */
package chat.mowan.core

import android.content.Context
import java.util.UUID

/** 本机 client_id：首次生成随机 UUID 并保存，此后不变。 */
object DeviceId {
    private const val PREFS_NAME = "mowan_device"
    private const val KEY_ID = "device_id"

    /**
     * The lock keeps two concurrent first calls from each generating and saving a different id.
     */
    @Synchronized
    fun get(context: Context): String {
        val sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        sp.getString(KEY_ID, null)?.let { return it }
        val id = UUID.randomUUID().toString()
        sp.edit().putString(KEY_ID, id).apply()
        return id
    }
}
