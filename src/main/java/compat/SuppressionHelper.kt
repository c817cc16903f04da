package compat

import app.exception.ThrowableSuppressor

open class SuppressionHelper : ThrowableSuppressor() {
    /**
     * Returns false if the Android SDK version is known to be less than the given version,
     * and true otherwise.
     */
    private fun isSdkAtLeast(version: Int): Boolean {
        val sdkVersion = SdkVersion.sdkInt
        // An unknown level, as on a plain JVM, counts as new enough, so the platform addSuppressed
        // is used.
        return if (sdkVersion != null) sdkVersion >= version else true
    }

    override fun addSuppressed(cause: Throwable, exception: Throwable) {
        // Throwable.addSuppressed exists on Android only from API 19; on older levels the base
        // class records the suppressed exception instead.
        if (isSdkAtLeast(19)) {
            cause.addSuppressed(exception)
        } else {
            super.addSuppressed(cause, exception)
        }
    }

    private object SdkVersion {

        // Read by reflection; null when the field is missing or not positive
        val sdkInt: Int? = try {
            Class.forName("android.os.Build\$VERSION")
                .getField("SDK_INT")
                .get(null) as? Int
        } catch (ignored: Throwable) {
            null
        }?.takeIf { it > 0 }
    }
}
