/*
 * Runs a two-step Google flow for one pending plugin call. First, Credential Manager shows the
 * account picker and returns an ID-token credential whose email names the account. Then the
 * Identity authorization client asks for the drive.file scope with offline access for that
 * account, possibly through a consent sheet launched by the launcher registered in load. The call
 * in progress is held in pending and the picked email in pendingEmail. done and fail both clear
 * pending before settling, so at most one settles a given call. Errors are reduced to short reason
 * strings by reasonOf.
 */
package com.talnezo.app

import android.accounts.Account
import android.app.Activity
import android.os.CancellationSignal
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException
import androidx.credentials.exceptions.NoCredentialException
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.AuthorizationResult
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Scope
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

/**
 * Native Google sign-in: the system account picker plus the consent sheet for the
 * Drive scope, returning a one-shot server auth code and the picked account's email.
 */
@CapacitorPlugin(name = "PaddGoogle")
class PaddGooglePlugin : Plugin() {

    private val DRIVE_SCOPE = "https://www.googleapis.com/auth/drive.file"

    /**
     * Set in load. It must exist before picked can launch a consent sheet.
     */
    private lateinit var consent: ActivityResultLauncher<IntentSenderRequest>
    /**
     * The one call awaiting an outcome. While it is null, done, fail and onConsent do nothing, so
     * late callbacks are dropped.
     */
    private var pending: PluginCall? = null
    /**
     * Carried from the picker step to done, where it is returned alongside the auth code.
     */
    private var pendingEmail = ""

    override fun load() {
        // Register the consent-sheet callback up front.
        consent = bridge.registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) {
            onConsent(it)
        }
    }

    /** {clientId} → {code, email}; otherwise rejects with a reason code. */
    @PluginMethod
    fun signIn(call: PluginCall) {
        val clientId = call.getString("clientId") ?: ""
        val activity = getActivity()
        // A missing clientId and a missing activity share the generic reason. The call is rejected
        // before pending is touched, so a call already in progress is unaffected.
        if (clientId.isEmpty() || activity == null) {
            call.reject("failed", "failed"); return
        }
        // The picker and consent sheet need Google Play Services.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) != ConnectionResult.SUCCESS) {
            call.reject("no_play_services", "no_play_services"); return
        }
        // Only one call is held at a time: the earlier one, if any, is rejected as cancelled and
        // replaced by this one.
        pending?.reject("cancelled", "cancelled")
        pending = call

        val option = GetSignInWithGoogleOption.Builder(clientId).build()
        val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
        // The picker result is delivered on the main executor and continues in picked, or is
        // turned into a reason by reasonOf.
        CredentialManager.create(activity).getCredentialAsync(
            activity, request, CancellationSignal(), ContextCompat.getMainExecutor(activity),
            object : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
                override fun onResult(result: GetCredentialResponse) = picked(activity, clientId, result)
                override fun onError(e: GetCredentialException) = fail(reasonOf(e))
            },
        )
    }

    private fun picked(activity: Activity, clientId: String, result: GetCredentialResponse) {
        val credential = result.credential
        // If the credential is not a CustomCredential or its data does not parse as a Google ID
        // token, the email is empty and the call fails with failed.
        val email: String = try {
            if (credential is CustomCredential)
                GoogleIdTokenCredential.createFrom(credential.data).email ?: ""
            else ""
        } catch (_: Exception) { "" }
        if (email.isEmpty()) {
            fail("failed")
            return
        }
        pendingEmail = email

        // Ask for Drive access with a server auth code for the picked account.
        val authRequest = AuthorizationRequest.builder()
            .setRequestedScopes(listOf(Scope(DRIVE_SCOPE)))
            .setAccount(Account(email, "com.google"))
            .requestOfflineAccess(clientId)
            .setPrompt(1)
            .build()
        // When the result has a resolution, the consent sheet is launched and the flow continues
        // in onConsent. Without one, the result already holds the grant and goes straight to done.
        Identity.getAuthorizationClient(activity).authorize(authRequest)
            .addOnSuccessListener {
                if (it.hasResolution() && it.pendingIntent != null) {
                    try {
                        consent.launch(IntentSenderRequest.Builder(it.pendingIntent!!.intentSender).build())
                    } catch (_: Exception) { fail("failed") }
                } else {
                    done(it)
                }
            }
            .addOnFailureListener { fail(reasonOf(it)) }
    }

    private fun onConsent(res: ActivityResult) {
        // A sheet result that arrives with no pending call, because it was already settled, is
        // dropped.
        pending ?: return
        val activity = getActivity() ?: run { fail("failed"); return }
        try {
            done(Identity.getAuthorizationClient(activity).getAuthorizationResultFromIntent(res.data))
        } catch (e: Exception) {
            // If the sheet returned RESULT_CANCELED and parsing fails with anything but an
            // ApiException, the reason is cancelled. An ApiException keeps the status-based reason
            // from reasonOf.
            fail(if (res.resultCode == Activity.RESULT_CANCELED && e !is ApiException) "cancelled" else reasonOf(e))
        }
    }

    private fun done(r: AuthorizationResult) {
        val code = r.serverAuthCode
        // A grant without a server auth code fails, even though consent succeeded.
        if (code.isNullOrEmpty()) {
            fail("failed")
            return
        }
        val call = pending ?: return
        pending = null
        call.resolve(JSObject().put("code", code).put("email", pendingEmail))
    }

    /**
     * The reason is passed as both message and code, so the page can check either.
     */
    private fun fail(reason: String) {
        val call = pending ?: return
        pending = null
        call.reject(reason, reason)
    }

    /**
     * The checks run in order: ApiException status codes come first, then message text, then
     * credential exception types. For example, a cancellation exception whose message contains
     * reauth maps to developer_error, not cancelled. Anything unmatched becomes failed.
     */
    private fun reasonOf(e: Exception): String {
        val m = e.message.orEmpty().lowercase()
        return when {
            e is ApiException && e.statusCode == CommonStatusCodes.DEVELOPER_ERROR -> "developer_error"
            e is ApiException && e.statusCode == CommonStatusCodes.CANCELED -> "cancelled"
            m.contains("28444") || m.contains("developer console") || m.contains("reauth") -> "developer_error"
            e is GetCredentialCancellationException -> "cancelled"
            e is NoCredentialException -> "no_account"
            e is GetCredentialProviderConfigurationException -> "no_play_services"
            else -> "failed"
        }
    }
}
