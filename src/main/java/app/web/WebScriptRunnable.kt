// The credentials library's provider factory and framework provider are Kotlin-internal.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.web

import android.os.Build
import androidx.core.content.ContextCompat
import androidx.credentials.CredentialProvider
import androidx.credentials.CredentialProviderFactory
import androidx.credentials.CredentialProviderFrameworkImpl
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption

/**
 * Work posted to the UI thread by [GoogleSignInBridge]: mode 0 starts Google sign-in
 * with [script] as the web client id, any other mode evaluates [script] in the bridge's WebView.
 */
class WebScriptRunnable(
    val bridge: GoogleSignInBridge,
    val script: String,
    val mode: Int,
) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                val request = GetCredentialRequest(listOf(GetSignInWithGoogleOption.Builder(script).build()))
                val activity = bridge.activity
                val executor = ContextCompat.getMainExecutor(activity)
                val callback = GoogleSignInCallback(bridge)
                val fallback = CredentialProviderFactory(activity)
                val sdk = Build.VERSION.SDK_INT
                // Prefer the platform credential provider where available, otherwise use the fallback provider.
                var provider: CredentialProvider? = null
                // From SDK 34 the platform provider is used when the device has it, with the
                // fallback provider otherwise. Older SDKs always use the fallback.
                if (sdk >= 34) {
                    val platform = CredentialProviderFrameworkImpl(activity)
                    if (platform.isAvailableOnDevice()) {
                        provider = platform
                    }
                    if (provider == null) {
                        provider = fallback.getBestAvailableProvider()
                    }
                } else if (sdk <= 33) {
                    provider = fallback.getBestAvailableProvider()
                }
                // With no provider, the failure still goes through the callback, so the page
                // always gets an answer.
                if (provider == null) {
                    callback.onError(
                        GetCredentialProviderConfigurationException(
                            "getCredentialAsync no provider dependencies found - please ensure the desired provider dependencies are added",
                        )
                    )
                } else {
                    provider.onGetCredential(activity, request, null, executor, callback)
                }
            }

            else -> bridge.webView.evaluateJavascript(script, null)
        }
    }
}
