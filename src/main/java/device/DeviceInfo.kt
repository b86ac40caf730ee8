/*
 * Builds one line with the maker, model, SDK level, display size and density, read through the app
 * context.
 */
package device

import android.os.Build
import services.AppServices

object DeviceInfo {
    fun dump() = AppServices.context().resources.displayMetrics.run {
        "device: ${Build.MANUFACTURER} ${Build.MODEL}, sdk=${Build.VERSION.SDK_INT}, display=${widthPixels}x$heightPixels, density=$density"
    }
}
