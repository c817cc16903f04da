package app.routing

import okhttp3.Route

/**
 * A set of routes that previously failed to connect.
 */
class RouteDatabase {

    /**
     * Guarded by this instance's monitor; every read and write goes through a synchronized method.
     */
    private val failedRoutes = mutableSetOf<Route>()

    @Synchronized fun removeFailedRoute(route: Route) {
        failedRoutes.remove(route)
    }

    @Synchronized fun addFailedRoute(failedRoute: Route) {
        failedRoutes.add(failedRoute)
    }

    @Synchronized fun containsFailedRoute(route: Route): Boolean {
        return route in failedRoutes
    }
}
