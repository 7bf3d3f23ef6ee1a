package com.lorrovo.rutinas.presentation.cuenta

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Process
import android.util.Log
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.core.content.ContextCompat
import com.lorrovo.frontend.features.cuenta.ui.AccountAction
import com.lorrovo.rutinas.domain.model.TrustedContact
import com.lorrovo.rutinas.presentation.cuenta.sections.emergencyCallIntent
import com.lorrovo.rutinas.presentation.cuenta.sections.phoneContactPickerIntent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readAccountState(state: State<AccountUiState>): AccountUiState = state.value

private fun readNotificationPermission(state: MutableState<Boolean>): Boolean = state.value

private fun writeNotificationPermission(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSection(state: MutableState<AccountAction>): AccountAction = state.value

private fun writeSection(state: MutableState<AccountAction>, action: AccountAction) {
    state.value = action
}

private fun readSignIn(state: MutableState<Boolean>): Boolean = state.value

private fun writeSignIn(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readObservedAuthSuccess(state: MutableState<Int>): Int = state.value

private fun writeObservedAuthSuccess(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun readConsumedRootRequest(state: MutableState<Int>): Int = state.value

private fun writeConsumedRootRequest(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun dismissSignInFormPrimary(vm: AccountViewModel, signIn: MutableState<Boolean>) {
    writeSignIn(signIn, false)
    vm.dismissAuthForm()
}

private fun dismissSignInFormSecondary(vm: AccountViewModel, signIn: MutableState<Boolean>) {
    writeSignIn(signIn, false)
    vm.dismissAuthForm()
}

private fun readEditor(state: MutableState<TrustedContact>): TrustedContact = state.value

private fun writeEditor(state: MutableState<TrustedContact>, contact: TrustedContact) {
    state.value = contact
}

private fun readContactSource(state: MutableState<Boolean>): Boolean = state.value

private fun writeContactSource(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPickerOwner(state: MutableState<String?>): String? = state.value

private fun writePickerOwner(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun readSelectedOwner(state: State<String?>): String? = state.value

private fun readAttemptedCallId(state: MutableState<String?>): String? = state.value

private fun writeAttemptedCallId(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun readPendingCallOwner(state: MutableState<String?>): String? = state.value

private fun writePendingCallOwner(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun readPendingCallId(state: MutableState<String?>): String? = state.value

private fun writePendingCallId(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun readPendingCallPhone(state: MutableState<String?>): String? = state.value

private fun writePendingCallPhone(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun readDialFallback(state: MutableState<TrustedContact?>): TrustedContact? = state.value

private fun writeDialFallback(state: MutableState<TrustedContact?>, value: TrustedContact?) {
    state.value = value
}

private fun launchContact(
    context: Context,
    vm: AccountViewModel,
    attemptedCallId: MutableState<String?>,
    contact: TrustedContact,
    whatsapp: Boolean
): Boolean = try {
    context.startActivity(emergencyCallIntent(contact, whatsapp = whatsapp))
    // The call is recorded only after startActivity returns without throwing. WhatsApp launches
    // are never recorded, and they never set attemptedCallId.
    if (!whatsapp) {
        writeAttemptedCallId(attemptedCallId, contact.id)
        vm.recordCall()
    }
    true
} catch (e: ActivityNotFoundException) {
    // The number is shown so the user can still dial it by hand when no app can handle the intent.
    vm.message("No hay una aplicación disponible. El teléfono es ${contact.phone}.")
    false
} catch (e: SecurityException) {
    vm.message("No pudimos iniciar la llamada. Revisá el permiso de teléfono.")
    false
}

private fun onCallPermissionResult(
    vm: AccountViewModel,
    pendingCallOwner: MutableState<String?>,
    pendingCallId: MutableState<String?>,
    pendingCallPhone: MutableState<String?>,
    selectedOwner: State<String?>,
    context: Context,
    attemptedCallId: MutableState<String?>,
    dialFallback: MutableState<TrustedContact?>,
    granted: Boolean
) {
    // Snapshot and clear the pending call before any check, so every permission result frees the
    // slot, even one that is then ignored. Otherwise requestContactCall would keep refusing new
    // calls.
    val permissionOwner = readPendingCallOwner(pendingCallOwner)
    val permissionContact = readPendingCallId(pendingCallId)
    val permissionPhone = readPendingCallPhone(pendingCallPhone)
    writePendingCallOwner(pendingCallOwner, null)
    writePendingCallId(pendingCallId, null)
    writePendingCallPhone(pendingCallPhone, null)
    val currentState = vm.state.value
    // Match both id and phone, so a contact whose number was edited while the dialog was open is
    // not called at the old number.
    val contact = currentState.contacts.contacts.firstOrNull {
        it.id == permissionContact && it.phone == permissionPhone
    }
    // Ignore the result if the account changed while the permission dialog was open.
    if (permissionOwner != currentState.account.ownerKey || permissionOwner != readSelectedOwner(selectedOwner) || contact == null) {
        return
    }
    if (granted) {
        launchContact(context, vm, attemptedCallId, contact, whatsapp = false)
    } else {
        // When permission is denied, the contact is stored as the dial fallback instead of being
        // called.
        writeDialFallback(dialFallback, contact)
    }
}

private fun requestContactCall(
    context: Context,
    requestPhonePermission: ManagedActivityResultLauncher<String, Boolean>,
    vm: AccountViewModel,
    attemptedCallId: MutableState<String?>,
    pendingCallId: MutableState<String?>,
    state: State<AccountUiState>,
    pendingCallOwner: MutableState<String?>,
    pendingCallPhone: MutableState<String?>,
    contact: TrustedContact,
    whatsapp: Boolean
): Boolean {
    // Only plain calls need CALL_PHONE; the WhatsApp route skips the permission check.
    if (!whatsapp && ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.CALL_PHONE
        ) != PackageManager.PERMISSION_GRANTED
    ) {
        // Only one permission request may be in flight. A second tap while one is pending is
        // dropped, and false is returned.
        if (readPendingCallId(pendingCallId) != null) return false
        // Owner, id and phone are captured now so onCallPermissionResult can check that the same
        // account and contact are still current.
        writePendingCallOwner(pendingCallOwner, readAccountState(state).account.ownerKey)
        writePendingCallId(pendingCallId, contact.id)
        writePendingCallPhone(pendingCallPhone, contact.phone)
        requestPhonePermission.launch(Manifest.permission.CALL_PHONE)
        // False means no call was placed yet; the call is placed later, after the permission
        // result.
        return false
    }
    return launchContact(context, vm, attemptedCallId, contact, whatsapp)
}

private fun onContactPickerResult(
    context: Context,
    scope: CoroutineScope,
    pickerOwner: MutableState<String?>,
    selectedOwner: State<String?>,
    vm: AccountViewModel,
    editor: MutableState<TrustedContact>,
    result: ActivityResult
) {
    // Clear the owner before checking the result, so a later result cannot match a stale launch.
    val launchedFor = readPickerOwner(pickerOwner)
    writePickerOwner(pickerOwner, null)
    val uri = result.data?.data
    // Results are used only if the picker was opened for the owner that is still selected.
    // Otherwise the contact would land in another account's editor.
    if (result.resultCode == Activity.RESULT_OK && uri != null && launchedFor == readSelectedOwner(selectedOwner)) {
        // This checks whether this process actually holds read access to the returned URI. The
        // answer is logged and passed on to loadPickedContact.
        val readGranted = context.checkUriPermission(
            uri,
            Process.myPid(),
            Process.myUid(),
            Intent.FLAG_GRANT_READ_URI_PERMISSION
        ) == PackageManager.PERMISSION_GRANTED
        Log.i(
            "AccountContactPicker",
            "Picker result: authority=${uri.authority}, resultFlags=${result.data?.flags}, readGrant=$readGranted"
        )
        // Loading runs in the scope with the owner captured at launch, so loadPickedContact can
        // compare it with selectedOwner again later.
        scope.launch {
            loadPickedContact(launchedFor, uri, readGranted, vm, context, selectedOwner, editor)
        }
    } else {
        Log.i(
            "AccountContactPicker",
            "Picker returned no usable selection: resultCode=${result.resultCode}, hasUri=${uri != null}, ownerMatches=${launchedFor == readSelectedOwner(selectedOwner)}"
        )
    }
}

private fun launchAgendaPicker(
    contactPicker: ManagedActivityResultLauncher<Intent, ActivityResult>,
    vm: AccountViewModel,
    pickerOwner: MutableState<String?>,
    owner: String
) {
    // The owner is set before launching so the result callback can match it. Both failure branches
    // reset it, so a picker that never opened leaves no owner behind.
    writePickerOwner(pickerOwner, owner)
    try {
        contactPicker.launch(phoneContactPickerIntent())
    } catch (e: ActivityNotFoundException) {
        writePickerOwner(pickerOwner, null)
        vm.message("No hay una agenda disponible. Podés escribir el contacto manualmente.")
    } catch (e: SecurityException) {
        writePickerOwner(pickerOwner, null)
        vm.message("Android no permite abrir esa agenda desde este perfil. Podés escribir el contacto manualmente.")
    }
}

private fun readDeleting(state: MutableState<TrustedContact?>): TrustedContact? = state.value

private fun writeDeleting(state: MutableState<TrustedContact?>, value: TrustedContact?) {
    state.value = value
}

private fun readChoosing(state: MutableState<TrustedContact?>): TrustedContact? = state.value

private fun writeChoosing(state: MutableState<TrustedContact?>, value: TrustedContact?) {
    state.value = value
}

private fun readConfirm(state: MutableState<String?>): String? = state.value

private fun writeConfirm(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun readPhotoSource(state: MutableState<Boolean>): Boolean = state.value

private fun writePhotoSource(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPreview(state: MutableState<Uri?>): Uri? = state.value

private fun writePreview(state: MutableState<Uri?>, value: Uri?) {
    state.value = value
}

private fun readCameraUri(state: MutableState<Uri?>): Uri? = state.value

private fun writeCameraUri(state: MutableState<Uri?>, value: Uri?) {
    state.value = value
}

private fun readAccepting(state: MutableState<Boolean>): Boolean = state.value

private fun writeAccepting(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
