/*
 * Stand-in for the part of the phone that Robolectric, the host here, leaves out: at process start
 * the platform creates the manifest's content providers, among them androidx.startup's
 * InitializationProvider, which initialises WorkManager. Robolectric creates a provider only when
 * it is first resolved, so boot() resolves it, as the platform would have done at start.
 */
package cloud.fenrevex.twelvev.stubs

import android.content.Context

object PhoneHost {
    fun boot(context: Context) {
        context.contentResolver
            .acquireContentProviderClient("${context.packageName}.androidx-startup")
            ?.close()
    }
}
