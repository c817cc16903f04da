package io.flutter.plugins.geofencing

/**
 * Keys shared by the geofencing plugin, its broadcast receiver and its worker; renaming them loses
 * stored handles.
 */
object PluginPreferences {
    /** Intent extra carrying a geofence's Dart callback handle. */
    const val CALLBACK_HANDLE_KEY = "callback_handle"

    /** SharedPreferences file that holds the background dispatcher's handle. */
    const val sharedPreferencesKey = "geofencing_plugin_cache"

    /** Key of the background dispatcher's handle in that file. */
    const val callbackHandleKey = "callback_dispatch_handler"
}
