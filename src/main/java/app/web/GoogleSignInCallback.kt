package app.web

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import o.i_2
import o.p_2
import o.r_2
import p.c
import p.e_2

class GoogleSignInCallback(
    val bridge: GoogleSignInBridge,
) : i_2<r_2, e_2> {
    override fun b(result: r_2) {
        when (val credential = result.a) {
            is p_2 -> {
                // Only a Google ID token credential yields a token. Any other credential type is
                // reported as an error.
                if (credential.type == "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL") {
                    val idToken = GoogleIdTokenCredential.createFrom(credential.data).idToken
                    GoogleSignInBridge.deliverToken(bridge, idToken, null)
                } else GoogleSignInBridge.deliverToken(bridge, null, "Google did not return a sign-in.")
            }

            else -> GoogleSignInBridge.deliverToken(bridge, null, "Google did not return a sign-in.")
        }
    }

    override fun a(e: e_2) {
        val msg = when (e) {
            is c -> "Google sign-in was cancelled."
            else -> "Google sign-in failed: " + (e.message ?: e.a())
        }
        GoogleSignInBridge.deliverToken(bridge, null, msg)
    }
}
