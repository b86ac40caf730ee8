/*
 * Fetches one location's info as JSON text from the yo server address in settings, naming the
 * location by its id without the gn: prefix, followed by the client item.
 */
package app.location

import ui.ServerUrls
import yo.lib.mp.model.location.LocationId
import yo.lib.mp.model.location.ServerLocationInfoRequest
import java.net.URL

class AppGeoInfoDownloader

class AppLocationInfoDownloader : (ServerLocationInfoRequest) -> String {
    override fun invoke(request: ServerLocationInfoRequest) = URL(
        ServerUrls.url(ServerUrls.yoServerUrlKey()) + "/locations/" + LocationId.stripGn(request.id) + ".json?client=" + request.clientItem
    ).readText()
}
