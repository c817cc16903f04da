package app.routing

import java.io.IOException

/**
 * Exceptions thrown while connecting over a route.
 *
 * The first exception is kept as the cause; later ones are added to it as
 * suppressed exceptions, and the most recent one is tracked separately.
 */
class RouteConnectException(
  private val firstConnectException: IOException
) : RuntimeException(firstConnectException) {
  private var lastConnectException: IOException = firstConnectException

  fun addConnectException(e: IOException) {
    // Each later failure is attached to the first as suppressed, so the cause keeps the full
    // history while the latest stays directly reachable.
    firstConnectException.addSuppressed(e)
    lastConnectException = e
  }

  fun getFirstConnectException(): IOException {
    return firstConnectException
  }

  fun getLastConnectException(): IOException {
    return lastConnectException
  }
}
