package app.web

import android.os.Build
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import E.h_2
import i.a_2
import o.l_2
import o.o_2
import o.q_2
import p.f_2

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
                val options = ArrayList<GetSignInWithGoogleOption>()
                val option = GetSignInWithGoogleOption.Builder(script).build()
                options.add(option)
                val request = q_2(options.toList())
                val activity = bridge.activity
                val executor = a_2.a(activity)
                val callback = GoogleSignInCallback(bridge)
                val fallback = h_2(8, activity)
                val sdk = Build.VERSION.SDK_INT
                // Prefer the platform credential provider where available, otherwise use the fallback provider.
                var provider: l_2? = null
                // From SDK 34 the platform provider is used when the device has it, with the
                // fallback provider otherwise. Older SDKs always use the fallback.
                if (sdk >= 34) {
                    val platform = o_2(activity)
                    if (platform.isAvailableOnDevice()) {
                        provider = platform
                    }
                    if (provider == null) {
                        provider = fallback.f()
                    }
                } else if (sdk <= 33) {
                    provider = fallback.f()
                }
                // With no provider, the failure still goes through the callback, so the page
                // always gets an answer.
                if (provider == null) {
                    callback.a(
                        f_2(
                            "androidx.credentials.TYPE_GET_CREDENTIAL_PROVIDER_CONFIGURATION_EXCEPTION",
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
