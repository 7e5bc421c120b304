// Stand-in for Google's googleid library (Sign in with Google for Credential Manager): the
// option the app asks with and the credential it reads back. Only what the app calls.
package com.google.android.libraries.identity.googleid

import android.os.Bundle
import androidx.credentials.CredentialOption

class GetSignInWithGoogleOption private constructor(val serverClientId: String) : CredentialOption() {
    class Builder(private val serverClientId: String) {
        fun build() = GetSignInWithGoogleOption(serverClientId)
    }
}

class GoogleIdTokenCredential private constructor(val email: String?, val idToken: String) {
    companion object {
        const val TYPE_GOOGLE_ID_TOKEN_CREDENTIAL = "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL"
        const val EMAIL = "email"
        const val ID_TOKEN = "id_token"

        @JvmStatic
        fun createFrom(data: Bundle): GoogleIdTokenCredential {
            val token = data.getString(ID_TOKEN) ?: throw IllegalArgumentException("not a Google ID token credential")
            return GoogleIdTokenCredential(data.getString(EMAIL), token)
        }
    }
}
