/*
 * Tracks per-landscape flags in a map keyed by landscape id. The map is loaded from settings when
 * the collection is first used and saved back as a whole only by the collection's apply.
 * LandscapeInfo.apply only puts an info in the map.
 */
package yo.lib.mp.model.landscape

import org.json.JSONArray
import org.json.JSONObject
import services.AppServices
import yo.lib.mp.model.YoModel

object LandscapeServer {
    fun resolvePhotoLandscapeId(shortId: String) = "http://landscape.${YoModel.rootDomain}/l/$shortId"
}

class LandscapeInfo(val id: String) {
    @JvmField var isNew = false
    @JvmField var isNotified = false
    @JvmField var isRedownloadPending = false

    fun setNew(value: Boolean) { isNew = value }
    fun setNotified(value: Boolean) { isNotified = value }
    fun setRedownloadPending(value: Boolean) { isRedownloadPending = value }
    /**
     * Replaces any info with the same id. Nothing is saved until LandscapeInfoCollection.apply
     * runs.
     */
    fun apply() = LandscapeInfoCollection.put(this)
}

object LandscapeInfoCollection {
    val infos = LinkedHashMap<String, LandscapeInfo>()

    /** Saved as {id: [new, notified, redownload pending]}. */
    init {
        val saved = JSONObject(AppServices.settings().getString("landscapes", "{}")!!)
        for (id in saved.keys()) {
            val flags = saved.getJSONArray(id)
            // Each saved array needs three booleans in this order, or getBoolean throws during
            // loading.
            put(LandscapeInfo(id).apply { isNew = flags.getBoolean(0); isNotified = flags.getBoolean(1); isRedownloadPending = flags.getBoolean(2) })
        }
    }

    fun getOrNull(id: String) = infos[id]
    /**
     * Putting an existing id replaces its value but keeps its place in the insertion-ordered map.
     */
    fun put(info: LandscapeInfo) { infos[info.id] = info }

    fun apply() {
        val saved = JSONObject()
        infos.values.forEach { saved.put(it.id, JSONArray(listOf(it.isNew, it.isNotified, it.isRedownloadPending))) }
        // Overwrites the whole saved object, so ids dropped from the map also disappear from
        // settings.
        AppServices.settings().edit().putString("landscapes", saved.toString()).apply()
    }
}
