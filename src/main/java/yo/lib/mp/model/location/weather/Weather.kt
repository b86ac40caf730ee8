/*
 * Loads cached weather for a location from a JSON file in the app's cache folder. CurrentWeather
 * reads the current temperature, and ForecastWeather rebuilds its interval list with one entry per
 * forecast record. Both return a Task that reads the file and completes at once on the calling
 * thread.
 */
package yo.lib.mp.model.location.weather

import org.json.JSONObject
import rs.lib.mp.task.Task
import services.AppServices
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationId
import java.io.File

/**
 * Starts as NaN until a cache record sets it.
 */
class Temperature(@JvmField var value: Double = Double.NaN) {
    fun getValue() = value
}

class MomentWeather(val temperature: Temperature = Temperature())

class ForecastInterval(private val weather: MomentWeather) {
    fun getWeather() = weather
}

class LocationWeather(location: Location) {
    val current = CurrentWeather(location)
    val forecast = ForecastWeather(location)
}

private fun cacheRecordTask(location: Location, read: (JSONObject) -> Unit) = object : Task() {
    override fun doStart() {
        // Example: id gn:3143244 reads cacheDir/weather/3143244.json. A missing file or a null id
        // throws, and Task.start turns that into an error.
        read(JSONObject(File(AppServices.context().cacheDir, "weather/" + LocationId.stripGn(location.id!!) + ".json").readText()))
        done(null)
    }
}

class CurrentWeather(private val location: Location) {
    val weather = MomentWeather()

    fun loadCacheRecordTask() = cacheRecordTask(location) {
        // Sets the value inside the existing Temperature, so anyone holding weather.temperature
        // sees the update.
        weather.temperature.value = it.getJSONObject("current").getDouble("temperature")
    }
}

class ForecastWeather(private val location: Location) {
    private val intervals = ArrayList<ForecastInterval>()

    fun getForecastIntervals(): List<ForecastInterval> = intervals

    fun loadCacheRecordsTask() = cacheRecordTask(location) {
        val records = it.getJSONArray("forecast")
        // Cleared only after the file and its forecast array have been read, so a failed read
        // keeps the previous intervals.
        intervals.clear()
        for (i in 0 until records.length()) {
            intervals.add(ForecastInterval(MomentWeather(Temperature(records.getJSONObject(i).getDouble("temperature")))))
        }
    }
}
