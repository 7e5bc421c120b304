// Stand-in for androidx.credentials' CredentialManager: the provider behind it is Google Play
// services, which this machine lacks. It answers a Sign in with Google request for the account
// named by the system property "padd.google.account" and with NoCredentialException when none is
// set. Only what the app calls.
package androidx.credentials

import android.content.Context
import android.os.Bundle
import android.os.CancellationSignal
import android.util.Base64
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.UUID
import java.util.concurrent.Executor
import org.json.JSONObject

interface CredentialManagerCallback<R, E : Any> {
    fun onResult(result: R)
    fun onError(e: E)
}

abstract class CredentialOption

abstract class Credential(val type: String, val data: Bundle)

class CustomCredential(type: String, data: Bundle) : Credential(type, data)

class GetCredentialRequest private constructor(val credentialOptions: List<CredentialOption>) {
    class Builder {
        private val options = ArrayList<CredentialOption>()
        fun addCredentialOption(option: CredentialOption) = apply { options.add(option) }
        fun build() = GetCredentialRequest(options.toList())
    }
}

class GetCredentialResponse(val credential: Credential)

class CredentialManager private constructor() {
    fun getCredentialAsync(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        // Answers at once on the executor, with no sign-in sheet, without using context, and
        // reading the cancellation signal only once. The androidx CredentialManager with a Google
        // option shows Google's sign-in UI from that context and returns a token signed by Google.
        executor.execute {
            val google = request.credentialOptions.filterIsInstance<GetSignInWithGoogleOption>().firstOrNull()
            val account = System.getProperty(ACCOUNT_SETTING).orEmpty()
            when {
                cancellationSignal?.isCanceled == true -> callback.onError(GetCredentialCancellationException("cancelled"))
                google == null -> callback.onError(GetCredentialProviderConfigurationException("no provider for these options"))
                account.isEmpty() -> callback.onError(NoCredentialException("no account on this device"))
                else -> {
                    // An ID token in the JWT layout: header.payload.signature, unsigned here.
                    val claims = JSONObject().put("email", account).put("aud", google.serverClientId)
                        .put("jti", UUID.randomUUID().toString())
                    val token = listOf("""{"alg":"none"}""", claims.toString(), "").joinToString(".") {
                        Base64.encodeToString(it.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
                    }
                    val data = Bundle().apply {
                        putString(GoogleIdTokenCredential.EMAIL, account)
                        putString(GoogleIdTokenCredential.ID_TOKEN, token)
                    }
                    callback.onResult(GetCredentialResponse(CustomCredential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data)))
                }
            }
        }
    }

    companion object {
        /** The system property naming the Google account this device holds. */
        const val ACCOUNT_SETTING = "padd.google.account"

        @JvmStatic
        fun create(context: Context) = CredentialManager()
    }
}
