// Stand-in for androidx.credentials' exception types (see CredentialManager.kt in stubs/).
package androidx.credentials.exceptions

/**
 * Open here, while androidx declares it abstract with an errorMessage property beside type.
 */
open class GetCredentialException(val type: String, message: CharSequence?) : Exception(message?.toString())

class GetCredentialCancellationException(message: CharSequence? = null) :
    GetCredentialException("android.credentials.GetCredentialException.TYPE_USER_CANCELED", message)

class NoCredentialException(message: CharSequence? = null) :
    GetCredentialException("android.credentials.GetCredentialException.TYPE_NO_CREDENTIAL", message)

class GetCredentialProviderConfigurationException(message: CharSequence? = null) :
    GetCredentialException("androidx.credentials.TYPE_GET_CREDENTIAL_PROVIDER_CONFIGURATION_EXCEPTION", message)
