/*
 * Device helpers for the general channel: the biometric prompt's builder and its two answer paths,
 * each answering once through MainActivity.deliverBoolean with the call's shared flag, the
 * recorder factory and a blank-text check.
 */
package unnamed

import android.content.Context
import android.content.DialogInterface
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.media.MediaRecorder
import java.util.concurrent.Executor
import kotlin.jvm.internal.Ref
import ly.taboorak.app.MainActivity

object BiometricCompat {
    /**
     * Throws where this build has no BiometricPrompt, so the caller answers false.
     */
    fun prepare() {
        Class.forName("android.hardware.biometrics.BiometricPrompt")
    }

    fun newBuilder(context: Context) = BiometricPrompt.Builder(context)

    fun setNegativeButton(
        builder: BiometricPrompt.Builder,
        label: CharSequence,
        executor: Executor,
        listener: DialogInterface.OnClickListener,
    ): BiometricPrompt.Builder = builder.setNegativeButton(label, executor, listener)
}

object BiometricCompat30 {
    /**
     * Weak biometrics or the device credential, the same set MainActivity.canAuthenticateDevice
     * checks.
     */
    fun configureAuthenticators(builder: BiometricPrompt.Builder): BiometricPrompt.Builder =
        builder.setAllowedAuthenticators(
            BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL,
        )
}

class NegativeButtonListener(
    private val responded: Ref.BooleanRef,
    private val activity: MainActivity,
    private val result: MethodResult,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) = MainActivity.deliverBoolean(responded, activity, result, false)
}

/**
 * A failed single attempt leaves the prompt open, so only success and errors answer.
 */
class BiometricAuthCallback(
    private val responded: Ref.BooleanRef,
    private val activity: MainActivity,
    private val result: MethodResult,
) : BiometricPrompt.AuthenticationCallback() {
    override fun onAuthenticationSucceeded(authResult: BiometricPrompt.AuthenticationResult?) =
        MainActivity.deliverBoolean(responded, activity, result, true)

    override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) =
        MainActivity.deliverBoolean(responded, activity, result, false)
}

object RecorderFactory {
    /**
     * API 31+.
     */
    fun create(context: Context) = MediaRecorder(context)
}

object StringUtils {
    fun isBlankText(text: String) = text.isBlank()
}
