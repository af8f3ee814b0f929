/*
 * Turns the outcome of a Credential Manager get-credential request into exactly one call to
 * GoogleSignInBridge.deliverToken, passing either an ID token or an error message.
 */
package app.web

import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

class GoogleSignInCallback(
    val bridge: GoogleSignInBridge,
) : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
    override fun onResult(result: GetCredentialResponse) {
        when (val credential = result.credential) {
            is CustomCredential -> {
                // Only a CustomCredential of the Google ID token type is parsed. Any other
                // credential type or class gets the same generic error with a null token.
                if (credential.type == "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL") {
                    val idToken = GoogleIdTokenCredential.createFrom(credential.data).idToken
                    GoogleSignInBridge.deliverToken(bridge, idToken, null)
                } else GoogleSignInBridge.deliverToken(bridge, null, "Google did not return a sign-in.")
            }

            else -> GoogleSignInBridge.deliverToken(bridge, null, "Google did not return a sign-in.")
        }
    }

    override fun onError(e: GetCredentialException) {
        // A cancellation gets its own message. Any other failure uses the exception's message, or
        // its type string when the message is null.
        val msg = when (e) {
            is GetCredentialCancellationException -> "Google sign-in was cancelled."
            else -> "Google sign-in failed: " + (e.message ?: e.type)
        }
        GoogleSignInBridge.deliverToken(bridge, null, msg)
    }
}
