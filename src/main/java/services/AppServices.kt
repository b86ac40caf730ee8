/*
 * Holds the application context set at start and builds on it: settings, the location cache
 * manager and notification controllers. Notifications go to a weather channel, with a title for
 * their kind and the resolved home location id as text.
 */
package services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import app.location.LocationCacheManager
import yo.lib.mp.model.YoModel

object AppServices {
    private lateinit var context: Context
    /**
     * Created and initialised on first access, which start forces right after storing the context.
     */
    private val locationCacheManager by lazy { LocationCacheManager().also { it.init() } }

    fun start(app: Context) {
        context = app
        locationCacheManager()
    }

    fun context() = context
    /**
     * Throws if called before start, because the context is not set yet.
     */
    fun settings() = context.getSharedPreferences("settings", Context.MODE_PRIVATE)!!
    fun locationCacheManager() = locationCacheManager
    /**
     * Returns a new controller on each call. The ids 1 and 2 are fixed, so a later post replaces
     * an earlier one of the same kind.
     */
    fun rainNotificationController() = HomeNotificationController(1, "Rain")
    fun temperatureLeapNotificationController() = HomeNotificationController(2, "Temperature leap")
}

class HomeNotificationController(private val id: Int, private val title: String) {
    /**
     * Both methods post the same notification and differ only through the controller's id and
     * title.
     */
    fun showRainNotification() = show()
    fun showLeapNotification() = show()

    private fun show() {
        val context = AppServices.context()
        val manager = context.getSystemService(NotificationManager::class.java)!!
        // Creating an existing channel again does not duplicate it, so this runs before every
        // post.
        manager.createNotificationChannel(NotificationChannel("weather", "Weather", NotificationManager.IMPORTANCE_DEFAULT))
        val home = YoModel.locationManager.resolveHomeId()
        manager.notify(id, Notification.Builder(context, "weather").setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title).setContentText(home).build())
    }
}
