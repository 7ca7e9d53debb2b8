/*
 * Handles the /audio path: it reads path and type from the request's data object and hands them,
 * with the request, to the shared audio player manager.
 */
package app.flutter.audio

import app.scheme2.PathDispatcher
import app.scheme2.SchemeParamsParser
import app.scheme2.SchemeRequest

class AudioDispatcher : PathDispatcher {
  private val audioManager = AudioPlayerManager.getInstance()
  override fun dispatcher(schemeRequest: SchemeRequest): Boolean{
    val json = SchemeParamsParser().parseParams(schemeRequest)
    val data = json.getJSONObject("data")
    val path = data.optString("path")
    val type = data.optString("type")
    // An empty or missing path rejects the request with false, while an empty type is still passed
    // on.
    if (path.isEmpty()) return false
    audioManager.handleCommand(schemeRequest, type, path)
    return true
  }

  override fun getExpectedPath() = "/audio"
}
