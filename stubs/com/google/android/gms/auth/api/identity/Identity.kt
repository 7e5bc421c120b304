// Stand-in for play-services-auth's Identity authorization client: Google's servers and the
// device's Play services are not on this machine. It grants the requested scopes with offline
// access to the account the Credential Manager stand-in signs in (system property
// "padd.google.account") and mints a one-time server auth code for that account, client id and
// scopes; any other account fails with SIGN_IN_REQUIRED. Task is the real play-services-tasks.
package com.google.android.gms.auth.api.identity

import android.accounts.Account
import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.util.Base64
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Scope
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class AuthorizationRequest private constructor(
    val requestedScopes: List<Scope>, val account: Account?, val serverClientId: String?, val prompt: Int,
) {
    class Builder {
        private var scopes: List<Scope> = emptyList()
        private var account: Account? = null
        private var clientId: String? = null
        private var prompt = 0
        fun setRequestedScopes(s: List<Scope>) = apply { scopes = s }
        fun setAccount(a: Account) = apply { account = a }
        fun requestOfflineAccess(serverClientId: String) = apply { clientId = serverClientId }
        fun setPrompt(p: Int) = apply { prompt = p }
        fun build() = AuthorizationRequest(scopes, account, clientId, prompt)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}

class AuthorizationResult(val serverAuthCode: String?, val grantedScopes: List<String>, val pendingIntent: PendingIntent?) {
    fun hasResolution(): Boolean = pendingIntent != null
}

class AuthorizationClient internal constructor() {
    fun authorize(request: AuthorizationRequest): Task<AuthorizationResult> {
        val held = System.getProperty(androidx.credentials.CredentialManager.ACCOUNT_SETTING).orEmpty()
        val name = request.account?.name.orEmpty()
        if (held.isEmpty() || (name.isNotEmpty() && name != held))
            return Tasks.forException(ApiException(Status(CommonStatusCodes.SIGN_IN_REQUIRED, "no such account: $name")))
        val scopes = request.requestedScopes.map { it.scopeUri }
        val code = request.serverClientId?.let {
            val grant = JSONObject().put("account", held).put("client", it).put("scopes", JSONArray(scopes))
                .put("nonce", UUID.randomUUID().toString())
            "4/" + Base64.encodeToString(grant.toString().toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        }
        return Tasks.forResult(AuthorizationResult(code, scopes, null))
    }

    /** The result the consent sheet returned in [data]; a sheet closed without one is cancelled. */
    fun getAuthorizationResultFromIntent(data: Intent?): AuthorizationResult {
        val code = data?.getStringExtra(EXTRA_CODE) ?: throw ApiException(Status(CommonStatusCodes.CANCELED))
        return AuthorizationResult(code, data.getStringArrayListExtra(EXTRA_SCOPES).orEmpty(), null)
    }

    companion object {
        const val EXTRA_CODE = "serverAuthCode"
        const val EXTRA_SCOPES = "grantedScopes"
    }
}

object Identity {
    @JvmStatic
    fun getAuthorizationClient(activity: Activity) = AuthorizationClient()
}
