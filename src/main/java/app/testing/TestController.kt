/*
 * Runs manual test scenarios from the debug menu: loading location info with a user retry loop,
 * reading cached weather, and opening the guide, an app page or landscape pages. The location test
 * pairs an error handler with a Waiter through the shared loadingCallback field: an error stores
 * its retry handle and starts the waiter, whose action resolves that handle, until the finish
 * listener disables the waiter. The data tests run only when DebugFlags.isDebug is set.
 */
package app.testing

import core.DebugFlags
import core.DebugLog
import core.Logger
import core.Waiter
import guide.GuideOptions
import main.AppActivity
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationId
import yo.lib.mp.model.location.LocationInfoLoadTask
import yo.lib.mp.model.location.ServerLocationInfoRequest
import yo.lib.mp.model.location.weather.CurrentWeather
import yo.lib.mp.model.location.weather.ForecastWeather

class TestController(private val fragment: HostFragment) {
    private fun getActivity(): AppActivity {
        return fragment.requireAppActivity()
    }

    /**
     * On finish, logs the task error and disables the waiter so no further retry fires.
     */
    private class LoadListener(private val task: LocationInfoLoadTask, private val nextAction: Waiter) : (TaskEvent) -> Unit {
        override fun invoke(event: TaskEvent) {
            DebugLog.info("LocationInfoLoadTask finished, error=" + task.getError())
            nextAction.setEnabled(false)
        }
    }

    /**
     * Runs once the composite task has finished both cache loads; each temperature is logged only
     * when its own task succeeded, and the forecast uses its first interval when there is one.
     */
    private class CacheWeatherListener(
        private val task: Task,
        private val currentWeather: CurrentWeather,
        private val forecastTask: Task,
        private val forecastWeather: ForecastWeather
    ) : (TaskEvent) -> Unit {
        override fun invoke(event: TaskEvent) {
            DebugLog.info("cache weather loaded")
            DebugLog.info("current, error=" + task.getError())
            if (task.isSuccess()) {
                DebugLog.info("current temperature=" + currentWeather.weather.temperature.getValue())
            }
            DebugLog.info("forecast, error=" + forecastTask.getError())
            if (forecastTask.isSuccess()) {
                val first = forecastWeather.getForecastIntervals().firstOrNull()
                if (first != null) {
                    DebugLog.info("interval temperature=" + first.getWeather().temperature.getValue())
                }
            }
        }
    }

    fun reset() {
    }

    /**
     * The finished line is logged right after the load starts, not when it completes, and also
     * when debug is off.
     */
    fun runTests() {
        if (DebugFlags.isDebug) {
            loadCacheWeather()
            getActivity().renderThread().post {}
        }
        Logger.log("TestController", "test: finished!")
    }

    fun runLocationTest() {
        if (DebugFlags.isDebug) {
            loadLocationInfo("1608258")
        }
    }

    /**
     * Forces the guide to show in test mode even if it has been seen before.
     */
    fun openGuide() {
        val controller = getActivity().guideController()
        val options = GuideOptions(controller)
        options.isTest = true
        options.setForceShow(true)
        options.setIgnoreSeen(true)
        controller.start(options)
    }

    fun openAppPage() {
        fragment.navigator().openApp("com.yowindow.ocean", null)
    }

    fun openCommentsPage() {
        fragment.navigator().openUrl("http://landscape.${YoModel.rootDomain}/l/634#commento-db1dd97f031ec47e51d863af21e2088dac75a7fa3ddedf03adb0da351f54d923")
    }

    fun openLandscapePage() {
        val landscapeId = "http://landscape." + YoModel.rootDomain + "/l/2866"
        val props = HashMap<String, Any?>()
        props.put("extra_scroll_to_landscape", landscapeId)
        props.put("extra_scroll_to_middle", true)
        // Overlays are hidden first; the props ask the landscape screen to scroll to this
        // landscape and center it.
        fragment.hideOverlays()

        getActivity().openLandscape(landscapeId, props)
    }

    /**
     * A null id falls back to a fixed normalized id; the task is set so the user can retry after
     * an error.
     */
    private fun loadLocationInfo(idArg: String?) {
        val id = idArg ?: LocationId.normalizeId("1613491")
        val request = ServerLocationInfoRequest(id)
        request.clientItem = "test"
        val task = LocationInfoLoadTask(request)
        task.setUserCanRetryAfterError(true)

        val nextAction = Waiter {
            // checkNotNull throws if the waiter fires before any error has stored a handle.
            checkNotNull(loadingCallback).resolve(true, false)
        }

        // Each error stores its retry handle, consumes the event and restarts the waiter whose
        // action resolves the handle.
        task.onErrorSignal.add {
            loadingCallback = it.retryHandle()
            it.consume()
            nextAction.setEnabled(true)
            nextAction.start()
        }
        task.onFinishSignal.add(LoadListener(task, nextAction))
        task.start()
    }

    private fun loadCacheWeather() {
        // The Location is built on the shared location manager and selects a fixed id before its
        // weather objects are read.
        val location = Location(YoModel.locationManager, "test")
        location.select("3143244")
        val weather = location.weather
        val current = weather.current
        val forecast = weather.forecast
        val task = current.loadCacheRecordTask()
        val forecastTask = forecast.loadCacheRecordsTask()
        // Grouping the two loads gives a single callback after both have finished.
        val group = CompositeTask()
        group.add(task)
        group.add(forecastTask)
        group.setOnFinishCallbackFun(CacheWeatherListener(task, current, forecastTask, forecast))
        group.start()
    }

    /**
     * Written by the error handler and read by the waiter's action; holds the most recent retry
     * handle.
     */
    private var loadingCallback: TaskEvent.RetryHandle? = null
}
