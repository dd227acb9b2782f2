/*
 * The reminder store: one JSON array of {id, title, body, channel} in the SharedPreferences
 * "taboorak_reminders_v1" under "items". Saving a reminder replaces any stored one with its id.
 */
package unnamed

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import java.io.Serializable
import org.json.JSONArray
import org.json.JSONObject

object ReminderScheduler {
    class Reminder(val id: Int, val title: String, val body: String, val channel: String)

    /**
     * Private preferences, opened again on each load and store.
     */
    private fun prefs(context: Context) = context.getSharedPreferences("taboorak_reminders_v1", Context.MODE_PRIVATE)

    fun loadReminders(context: Context): List<Reminder> {
        /**
         * A missing key reads as an empty array. An object lacking id, title, body or channel
         * makes getInt or getString throw JSONException.
         */
        val items = JSONArray(prefs(context).getString("items", null) ?: "[]")
        return (0 until items.length()).map { index ->
            items.getJSONObject(index).run {
                Reminder(getInt("id"), getString("title"), getString("body"), getString("channel"))
            }
        }
    }

    /**
     * Rewrites the whole array. apply updates the in-memory preferences at once, so the next load
     * already sees the change.
     */
    private fun store(context: Context, reminders: List<Reminder>) {
        val items = JSONArray()
        reminders.forEach {
            items.put(JSONObject().put("id", it.id).put("title", it.title).put("body", it.body).put("channel", it.channel))
        }
        prefs(context).edit().putString("items", items.toString()).apply()
    }

    /**
     * Stored [1, 2] and saving 1 gives [2] plus the new 1, so a replaced reminder moves to the
     * end.
     */
    fun saveReminder(context: Context, reminder: Reminder) =
        store(context, loadReminders(context).filter { it.id != reminder.id } + reminder)

    @JvmStatic
    fun removeReminder(context: Context, id: Int) = store(context, loadReminders(context).filter { it.id != id })

    /**
     * Only edits the store, the same as removeReminder. An unknown id still rewrites the unchanged
     * list.
     */
    fun cancelReminder(context: Context, id: Int) = removeReminder(context, id)

    /**
     * A Bundle holding each pair's value under its name.
     */
    @JvmStatic
    fun toBundle(pairs: Array<NamedValue>): Bundle =
        Bundle(pairs.size).apply {
            for (pair in pairs) {
                // Parcelable is tested first, so a value that is both goes in as Parcelable. Null
                // passes the cast as null; any other value that is not Serializable throws
                // ClassCastException.
                when (val value = pair.value) {
                    is Parcelable -> putParcelable(pair.name, value)
                    else -> putSerializable(pair.name, value as Serializable?)
                }
            }
        }
}

class NamedValue(val name: String, val value: Any?)
