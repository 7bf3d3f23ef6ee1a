/*
 * Renders the account tab as a Compose screen that follows the view model's state flow and keeps
 * every piece of screen-local UI state in its own remember or rememberSaveable holder. Small
 * top-level handlers read and write those holders and call into the view model, so the composable
 * itself mostly wires callbacks. Activity result launchers handle the call permission, the
 * notification permission, the contact picker, the camera and the gallery. Before a launch the
 * code stores the current owner key, and the result callback checks it again, so a result that
 * arrives after the account changed is dropped. Dialogs are composed after the main content, and
 * each one is driven by a single nullable or boolean holder.
 */
package com.lorrovo.rutinas.presentation.cuenta

import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.lorrovo.frontend.core.design.HelpiButton
import com.lorrovo.frontend.features.cuenta.ui.AccountAction
import com.lorrovo.rutinas.domain.model.TrustedContact
import com.lorrovo.rutinas.presentation.cuenta.sections.AccountDialog
import com.lorrovo.rutinas.security.SensitiveActionType
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.os.Process
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.lorrovo.frontend.core.design.HelpiBack
import com.lorrovo.frontend.core.design.HelpiMessage
import com.lorrovo.frontend.features.cuenta.ui.AccountProfile
import com.lorrovo.frontend.features.cuenta.ui.AccountRoute
import com.lorrovo.rutinas.domain.port.ModoSesion
import com.lorrovo.rutinas.domain.port.Rol
import com.lorrovo.rutinas.presentation.cuenta.sections.AccountDataSection
import com.lorrovo.rutinas.presentation.cuenta.sections.ContactEditor
import com.lorrovo.rutinas.presentation.cuenta.sections.ContactSourceDialog
import com.lorrovo.rutinas.presentation.cuenta.sections.EmergencyCallSection
import com.lorrovo.rutinas.presentation.cuenta.sections.GeneralPreferencesSection
import com.lorrovo.rutinas.presentation.cuenta.sections.NotificationControlSection
import com.lorrovo.rutinas.presentation.cuenta.sections.ProfileHeaderSection
import com.lorrovo.rutinas.presentation.cuenta.sections.SessionAndVersionSection
import com.lorrovo.rutinas.presentation.cuenta.sections.TrustedContactsSection
import com.lorrovo.rutinas.presentation.cuenta.sections.TutorPasswordSection
import com.lorrovo.rutinas.presentation.cuenta.sections.emergencyCallIntent
import com.lorrovo.rutinas.presentation.cuenta.sections.phoneContactPickerIntent
import com.lorrovo.rutinas.presentation.cuenta.sections.readSelectedPhoneContact
import com.lorrovo.rutinas.security.ValidationHandle
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Thin accessor over a Compose state holder; reading `.value` during composition subscribes the
 * caller, so any dialog that depends on this flag recomposes when it flips.
 */
private fun setInvitingTutor(invitingTutor: MutableState<Boolean>, value: Boolean) {
    invitingTutor.value = value
}

private fun invitingTutor(invitingTutor: State<Boolean>): Boolean = invitingTutor.value

private fun assistedEmail(assistedEmail: State<String>): String = assistedEmail.value

private fun setAssistedEmail(assistedEmail: MutableState<String>, value: String) {
    assistedEmail.value = value
}

private fun pendingInvitation(pendingInvitation: State<String?>): String? =
    pendingInvitation.value

private fun setPendingInvitation(pendingInvitation: MutableState<String?>, value: String?) {
    pendingInvitation.value = value
}

private fun handledInvitation(handledInvitation: State<String>): String =
    handledInvitation.value

private fun setHandledInvitation(handledInvitation: MutableState<String>, value: String) {
    handledInvitation.value = value
}

// Marca la invitación como atendida y descarta la pendiente.
private fun dismissInvitation(
    invitationKey: String,
    handledInvitation: MutableState<String>,
    pendingInvitation: MutableState<String?>
) {
    // Records the key as handled before clearing the pending slot; the link effect in
    // AccountScreen compares incoming links against this saved key, so the same link is not
    // offered again after recomposition or state restoration.
    setHandledInvitation(handledInvitation, invitationKey)
    setPendingInvitation(pendingInvitation, null)
}

/**
 * Completes the camera flow: the file Uri was stored in `cameraUri` before `takePicture.launch`,
 * so on success that same Uri becomes the preview that drives the confirmation dialog; on failure
 * only a message is shown and the preview stays unset.
 */
private fun handlePhotoResult(
    vm: AccountViewModel,
    cameraUri: MutableState<Uri?>,
    preview: MutableState<Uri?>,
    success: Boolean
) {
    if (success) {
        setPreview(preview, cameraUri(cameraUri))
    } else {
        vm.message("No se cambió la foto.")
    }
}

/**
 * Routes a tap from the account home: PROFILE opens the photo-source dialog instead of a section,
 * SIGN_IN clears any message and shows the auth form, SIGN_OUT asks for logout confirmation, and
 * every other action just becomes the open section.
 */
private fun onAccountAction(
    vm: AccountViewModel,
    photoSource: MutableState<Boolean>,
    signIn: MutableState<Boolean>,
    confirm: MutableState<String?>,
    section: MutableState<AccountAction?>,
    state: State<AccountUiState>,
    context: Context,
    requestPhonePermission: ManagedActivityResultLauncher<String, Boolean>,
    attemptedCallId: MutableState<String?>,
    pendingCallId: MutableState<String?>,
    pendingCallOwner: MutableState<String?>,
    pendingCallPhone: MutableState<String?>,
    action: AccountAction
) {
    when (action) {
        AccountAction.PROFILE -> setPhotoSource(photoSource, true)
        AccountAction.SIGN_IN -> {
            vm.message(null)
            setSignIn(signIn, true)
        }

        AccountAction.SIGN_OUT -> setConfirm(confirm, "logout")
        // EMERGENCY opens its section and immediately tries to call the primary contact; with no
        // contact marked primary, only the section is shown and nothing is dialled.
        AccountAction.EMERGENCY -> {
            setSection(section, action)
            // Goes through requestContactCall with the whatsapp flag false, so the CALL_PHONE
            // permission check and the pending-call bookkeeping apply exactly as for a tap inside
            // the section.
            uiState(state).contacts.contacts.firstOrNull { it.isPrimary }?.let { contact ->
                requestContactCall(
                    context,
                    requestPhonePermission,
                    vm,
                    attemptedCallId,
                    pendingCallId,
                    state,
                    pendingCallOwner,
                    pendingCallPhone,
                    contact,
                    false
                )
            }
        }

        else -> setSection(section, action)
    }
}

private fun onNotificationsToggled(
    vm: AccountViewModel,
    requestNotifications: ManagedActivityResultLauncher<String, Boolean>,
    notificationPermission: MutableState<Boolean>,
    enabled: Boolean
) {
    // The preference is saved before the permission is considered, so enabling notifications is
    // stored even if the user later denies the runtime prompt; turning them off never touches the
    // permission.
    vm.notifications(enabled)
    // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices never see the
    // prompt; the launcher callback writes the result back into `notificationPermission`.
    if (enabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        !notificationPermissionGranted(notificationPermission)
    ) {
        requestNotifications.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
}

private fun onSaveContact(
    vm: AccountViewModel,
    state: State<AccountUiState>,
    selectedOwner: State<String?>,
    editor: MutableState<TrustedContact?>,
    contact: TrustedContact
) {
    // The owner is captured before the asynchronous save; `selectedOwner` follows the latest
    // composed owner key, so if the user switches from account A to B before the save completes,
    // the editor opened for B stays open.
    val owner = uiState(state).account.ownerKey
    vm.saveContact(contact) {
        if (selectedOwner(selectedOwner) == owner) setEditor(editor, null)
    }
}

private fun onDeleteContact(
    vm: AccountViewModel,
    contact: TrustedContact,
    deleting: MutableState<TrustedContact?>
) {
    // The delete request is sent first and the confirmation holder is cleared afterwards, which
    // closes the dialog without waiting for the view model.
    vm.deleteContact(contact.id)
    setDeleting(deleting, null)
}

private fun onSelectPrimary(
    vm: AccountViewModel,
    contact: TrustedContact,
    choosing: MutableState<TrustedContact?>
) {
    // Same order as deletion: request the primary change, then clear `choosing` so the
    // confirmation dialog disappears.
    vm.selectPrimary(contact.id)
    setChoosing(choosing, null)
}

private fun onConfirmAction(
    action: String,
    vm: AccountViewModel,
    confirm: MutableState<String?>
) {
    // The confirmation dialog closes before the action runs, so a slow view-model call cannot
    // leave the dialog on screen or accept a second confirm.
    setConfirm(confirm, null)
    // The keys match those of confirmationText; "delete" only starts a sensitive validation rather
    // than deleting, and "request" together with any unknown key falls to requestTutorChange.
    when (action) {
        "logout" -> vm.logout(false)
        "logoutAll" -> vm.logout(true)
        "delete" -> vm.startSensitive(SensitiveActionType.DELETE_ACCOUNT)
        "revoke" -> vm.revokeTutor()
        else -> vm.requestTutorChange()
    }
}

/**
 * Accessor for the decoded preview bitmap; it is null until produceState finishes decoding, or
 * when decoding fails.
 */
private fun bitmapValue(bitmap: State<Bitmap?>): Bitmap? = bitmap.value

/**
 * The accessors from here through validationError back the sensitive-action dialog: the typed
 * validation input, the new password, its repetition, the reveal toggle and the local mismatch
 * error.
 */
private fun input(input: State<String>): String = input.value

private fun setInput(input: MutableState<String>, value: String) {
    input.value = value
}

private fun password(password: State<String>): String = password.value

private fun setPassword(password: MutableState<String>, value: String) {
    password.value = value
}

private fun repeatedPassword(repeatedPassword: State<String>): String =
    repeatedPassword.value

private fun setRepeatedPassword(repeatedPassword: MutableState<String>, value: String) {
    repeatedPassword.value = value
}

private fun reveal(reveal: State<Boolean>): Boolean = reveal.value

private fun setReveal(reveal: MutableState<Boolean>, value: Boolean) {
    reveal.value = value
}

private fun validationError(validationError: State<String>): String = validationError.value

private fun setValidationError(validationError: MutableState<String>, value: String) {
    validationError.value = value
}

private fun onCancelValidation(vm: AccountViewModel, state: State<AccountUiState>) {
    // Dismissing the validation dialog does nothing while a submission is busy, so a tap outside
    // the dialog or a back press cannot cancel a request that is in flight.
    if (!uiState(state).busy) vm.cancelValidation()
}

@Composable
private fun Confirmation(
    title: String,
    text: String,
    confirm: () -> Unit,
    cancel: () -> Unit
) {
    // Generic yes/no dialog: both the outside-dismiss request and the Cancelar button call
    // `cancel`, so a caller only clears its own holder there.
    AccountDialog(
        onDismiss = cancel,
        title = { Text(title) },
        text = { Text(text) },
        confirm = { HelpiButton(confirm) { Text("Confirmar") } },
        dismiss = { TextButton(onClick = cancel) { Text("Cancelar") } }
    )
}

/**
 * The read/write pairs from here on are one-line accessors over the screen's holders; the later
 * set* and get-style helpers forward to them.
 */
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

/**
 * Closes the local form flag first and then tells the view model, so the auth screen stops
 * composing even if the view model's dismissal causes another state emission.
 */
private fun dismissSignInForm(vm: AccountViewModel, signIn: MutableState<Boolean>) {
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

/**
 * Starts the call intent built by emergencyCallIntent; only a phone call (whatsapp false) records
 * the attempted contact id and tells the view model, and that happens only after startActivity
 * returned without throwing.
 */
private fun launchContact(
    context: Context,
    vm: AccountViewModel,
    attemptedCallId: MutableState<String?>,
    contact: TrustedContact,
    whatsapp: Boolean
): Boolean = try {
    context.startActivity(emergencyCallIntent(contact, whatsapp = whatsapp))
    if (!whatsapp) {
        writeAttemptedCallId(attemptedCallId, contact.id)
        vm.recordCall()
    }
    true
} catch (e: ActivityNotFoundException) {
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
    // All three pending fields are read and then cleared before any check, so every permission
    // result frees the slot and requestContactCall can start a new request, even when this result
    // is ignored.
    val permissionOwner = readPendingCallOwner(pendingCallOwner)
    val permissionContact = readPendingCallId(pendingCallId)
    val permissionPhone = readPendingCallPhone(pendingCallPhone)
    writePendingCallOwner(pendingCallOwner, null)
    writePendingCallId(pendingCallId, null)
    writePendingCallPhone(pendingCallPhone, null)
    // Reads the view model's flow value directly rather than the composed state, because this
    // callback runs outside composition and needs the newest contacts.
    val currentState = vm.state.value
    // The contact must match both the stored id and the stored phone; if the number was edited
    // while the dialog was open, no contact matches and the call is dropped rather than dialling a
    // number the user did not tap.
    val contact = currentState.contacts.contacts.firstOrNull {
        it.id == permissionContact && it.phone == permissionPhone
    }
    // Ignore the result if the account changed while the permission dialog was open.
    if (permissionOwner != currentState.account.ownerKey || permissionOwner != readSelectedOwner(selectedOwner) || contact == null) {
        return
    }
    // Granted places the call at once; denied keeps the contact in `dialFallback`, which shows a
    // dialog offering the dialer instead.
    if (granted) {
        launchContact(context, vm, attemptedCallId, contact, whatsapp = false)
    } else {
        writeDialFallback(dialFallback, contact)
    }
}

/**
 * Returns true only when a call or chat intent was actually started; false means either a failure
 * message was shown or a permission request is now pending.
 */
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
    // The whatsapp path skips the CALL_PHONE check entirely and goes straight to launchContact.
    if (!whatsapp && ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.CALL_PHONE
        ) != PackageManager.PERMISSION_GRANTED
    ) {
        // Only one permission request runs at a time; a second tap while one is pending is
        // ignored, so a double tap cannot queue two requests that would overwrite the stored
        // contact.
        if (readPendingCallId(pendingCallId) != null) return false
        // Owner, id and phone are all stored before the launch because onCallPermissionResult
        // needs them to confirm that the account and the contact are unchanged.
        writePendingCallOwner(pendingCallOwner, readAccountState(state).account.ownerKey)
        writePendingCallId(pendingCallId, contact.id)
        writePendingCallPhone(pendingCallPhone, contact.phone)
        requestPhonePermission.launch(Manifest.permission.CALL_PHONE)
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
    editor: MutableState<TrustedContact?>,
    result: ActivityResult
) {
    // The owner is read and cleared at once, so every picker result, used or not, resets the slot.
    val launchedFor = readPickerOwner(pickerOwner)
    writePickerOwner(pickerOwner, null)
    val uri = result.data?.data
    // Accepts the result only when it is RESULT_OK, carries a Uri and was launched for the account
    // still selected; a cancelled picker, for instance, takes the logging branch.
    if (result.resultCode == Activity.RESULT_OK && uri != null && launchedFor == readSelectedOwner(selectedOwner)) {
        // Checks whether this process holds a read grant on the returned Uri; the result is only
        // logged and passed along, and does not decide whether the read is attempted.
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
        // Reading the row runs in the screen's coroutine scope, so it is cancelled if the screen
        // leaves composition.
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
    // The owner is written before the launch so the result callback can match it; both failure
    // branches clear it again so no stale owner remains when the picker never opened.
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

// The text entry dialog keeps its typed text in local state and reports it on confirm.
@Composable
private fun TextEntryDialog(title: String, label: String, confirm: (String) -> Unit, cancel: () -> Unit) {
    // The typed text lives in plain remember state, so it starts empty every time the dialog opens
    // and is not restored after recreation.
    var value by remember { mutableStateOf("") }
    // The confirm handler is remembered per `confirm` callback, but it reads the delegated `value`
    // at click time, so it always reports the latest typed text.
    AccountDialog(
        onDismiss = cancel,
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = value,
                onValueChange = { value = it },
                label = { textEntryDialogLabel(label) },
            )
        },
        confirm = { TextButton(onClick = remember(confirm) { { confirm(value) } }) { textEntryDialogConfirmLabel() } },
        dismiss = { TextButton(onClick = cancel) { textEntryDialogCancelLabel() } },
    )
}

/**
 * The helpers from here down forward to the read/write accessors above so call sites read as
 * getter and setter pairs.
 */
private fun uiState(state: State<AccountUiState>): AccountUiState = readAccountState(state)

private fun setPreview(preview: MutableState<Uri?>, value: Uri?) = writePreview(preview, value)

private fun cameraUri(cameraUri: MutableState<Uri?>): Uri? = readCameraUri(cameraUri)

private fun setPhotoSource(photoSource: MutableState<Boolean>, value: Boolean) =
    writePhotoSource(photoSource, value)

private fun setSignIn(signIn: MutableState<Boolean>, value: Boolean) = writeSignIn(signIn, value)

private fun setConfirm(confirm: MutableState<String?>, value: String?) = writeConfirm(confirm, value)

/**
 * Section is nullable here: null means the account home is shown rather than a section body.
 */
private fun setSection(section: MutableState<AccountAction?>, value: AccountAction?) {
    section.value = value
}

private fun notificationPermissionGranted(notificationPermission: MutableState<Boolean>): Boolean =
    readNotificationPermission(notificationPermission)

private fun selectedOwner(selectedOwner: State<String?>): String? = readSelectedOwner(selectedOwner)

private fun setEditor(editor: MutableState<TrustedContact?>, value: TrustedContact?) {
    editor.value = value
}

private fun setDeleting(deleting: MutableState<TrustedContact?>, value: TrustedContact?) =
    writeDeleting(deleting, value)

private fun setChoosing(choosing: MutableState<TrustedContact?>, value: TrustedContact?) =
    writeChoosing(choosing, value)

@Composable
private fun textEntryDialogLabel(label: String) {
    Text(label)
}

@Composable
private fun textEntryDialogConfirmLabel() {
    Text("Aceptar")
}

@Composable
private fun textEntryDialogCancelLabel() {
    Text("Cancelar")
}

/**
 * Reads the picked row off the main thread and opens the editor with it, only if the picker was
 * launched for the owner that is still selected. An unreadable row is shown as the message.
 */
private suspend fun loadPickedContact(
    launchedFor: String?,
    uri: Uri,
    readGranted: Boolean,
    vm: AccountViewModel,
    context: Context,
    selectedOwner: State<String?>,
    editor: MutableState<TrustedContact?>
) {
    // readSelectedPhoneContact runs on the IO dispatcher because it queries the content resolver;
    // its IllegalArgumentException is caught and its message shown to the user.
    val picked = try {
        withContext(Dispatchers.IO) { readSelectedPhoneContact(context.contentResolver, uri) }
    } catch (error: IllegalArgumentException) {
        Log.i("AccountContactPicker", "Picked contact unreadable: readGrant=$readGranted")
        vm.message(error.message)
        return
    }
    // The owner is checked again after the IO read because the account can change while the query
    // runs; the check in onContactPickerResult only covered the moment the result arrived.
    if (launchedFor != selectedOwner(selectedOwner)) return
    // The editor opens with a new contact whose name comes from the pair's first element and whose
    // phone comes from its second; saving then goes through onSaveContact.
    setEditor(editor, TrustedContact(name = picked.first, phone = picked.second))
}

// FileProvider "<package>.files" of R.xml.account_files; camera shots go to cache/account/.
private fun newCameraUri(context: Context): Uri {
    // The cache subdirectory is created on demand; a timestamped file name gives each shot its own
    // file, for example camera-1712345678901.jpg.
    val directory = File(context.cacheDir, "account").apply { mkdirs() }
    val file = File(directory, "camera-${System.currentTimeMillis()}.jpg")
    // FileProvider.getUriForFile throws IllegalArgumentException when the path is not covered by
    // the provider's configuration, which is why the camera button also catches that exception.
    return FileProvider.getUriForFile(context, "${context.packageName}.files", file)
}

/**
 * Returns a title-to-body pair for each confirm key set on this screen; the keys match the
 * branches of onConfirmAction, and the else branch serves "request".
 */
private fun confirmationText(action: String): Pair<String, String> = when (action) {
    "logout" -> "Cerrar sesión" to "Vas a salir de tu cuenta en este dispositivo."
    "logoutAll" -> "Borrar datos del dispositivo" to "Vas a cerrar la sesión en todos tus dispositivos."
    "delete" -> "Eliminar cuenta" to "Antes de eliminarla vamos a pedirte una validación."
    "revoke" -> "Revocar vínculo" to "Tu tutor dejará de acompañarte en Helpi."
    else -> "Solicitar acceso a datos" to "Vamos a enviarle la solicitud a tu tutor actual."
}

// Sensitive actions that also take a new password.
private val PasswordActions = setOf(
    SensitiveActionType.CHANGE_OWN_PASSWORD,
    SensitiveActionType.CHANGE_TUTOR_PASSWORD,
    SensitiveActionType.RECOVER_TUTOR_PASSWORD,
)

/**
 * A null action, meaning no sensitive action is known, gives the generic title "Confirmar".
 */
private fun sensitiveActionTitle(action: SensitiveActionType?): String = when (action) {
    SensitiveActionType.CHANGE_OWN_PASSWORD -> "Cambiar contraseña"
    SensitiveActionType.DELETE_ACCOUNT -> "Eliminar cuenta"
    SensitiveActionType.CHANGE_TUTOR_PASSWORD -> "Cambiar contraseña tutor"
    SensitiveActionType.RECOVER_TUTOR_PASSWORD -> "Recuperar contraseña tutor"
    SensitiveActionType.APPROVE_TUTOR_CHANGE -> "Aprobar acceso a datos"
    null -> "Confirmar"
}

/**
 * The Cuenta tab: the frontend's account home, the sign-in form and every account section.
 * A change of [rootRequest] brings the screen back to its home (or [initialSection]); [link] is
 * an invitation link, or the e-mail link of a pending validation.
 */
@Composable
fun AccountScreen(
    vm: AccountViewModel,
    rootRequest: Int,
    link: String?,
    initialSection: AccountAction? = null,
) {
    // Context, clipboard and coroutine scope are captured once per composition and reused by the
    // callbacks and launcher results below.
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    // collectAsState turns the view model's flow into Compose state; `current` is the snapshot
    // this recomposition renders, while `state` is passed to handlers that must read it later.
    val state = vm.state.collectAsState()
    val current = uiState(state)
    val account = current.account
    // rememberUpdatedState keeps one holder whose value is refreshed on every recomposition, so
    // callbacks created earlier, such as launcher results and save completions, compare against
    // the owner key in effect now.
    val selectedOwner = rememberUpdatedState<String?>(account.ownerKey)

    val section = rememberSaveable { mutableStateOf(initialSection) }
    val signIn = rememberSaveable { mutableStateOf(false) }
    val confirm = rememberSaveable { mutableStateOf<String?>(null) }
    val photoSource = rememberSaveable { mutableStateOf(false) }
    val preview = rememberSaveable { mutableStateOf<Uri?>(null) }
    val cameraUri = rememberSaveable { mutableStateOf<Uri?>(null) }
    // Starts at the current auth-success counter so a value already present at first composition
    // does not close a form the user has just opened.
    val observedAuthSuccess = rememberSaveable { mutableStateOf(current.authSuccess) }
    // Starts at the current rootRequest so the first run of the root effect only refreshes and
    // does not reset the section or close the form.
    val consumedRootRequest = rememberSaveable { mutableStateOf(rootRequest) }
    // Computed once per composition lifetime; below API 33 notifications need no runtime grant, so
    // the flag starts true there, and later changes come only from the request launcher.
    val notificationPermission = remember {
        mutableStateOf(
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        )
    }
    // Contact-valued holders use plain remember, so open editors and contact confirmations are not
    // restored after recreation.
    val editor = remember { mutableStateOf<TrustedContact?>(null) }
    val deleting = remember { mutableStateOf<TrustedContact?>(null) }
    val choosing = remember { mutableStateOf<TrustedContact?>(null) }
    val contactSource = rememberSaveable { mutableStateOf(false) }
    val pickerOwner = rememberSaveable { mutableStateOf<String?>(null) }
    val attemptedCallId = rememberSaveable { mutableStateOf<String?>(null) }
    val pendingCallId = rememberSaveable { mutableStateOf<String?>(null) }
    val pendingCallOwner = rememberSaveable { mutableStateOf<String?>(null) }
    val pendingCallPhone = rememberSaveable { mutableStateOf<String?>(null) }
    val dialFallback = remember { mutableStateOf<TrustedContact?>(null) }
    val invitingTutor = rememberSaveable { mutableStateOf(false) }
    val assistedEmail = rememberSaveable { mutableStateOf("") }
    val accepting = rememberSaveable { mutableStateOf(false) }
    val pendingInvitation = rememberSaveable { mutableStateOf<String?>(null) }
    val handledInvitation = rememberSaveable { mutableStateOf("") }
    val input = rememberSaveable { mutableStateOf("") }
    // The new password, its repetition, the reveal flag and the error text are in plain remember,
    // so they are not written into saved instance state; the validation input above is saveable.
    val password = remember { mutableStateOf("") }
    val repeatedPassword = remember { mutableStateOf("") }
    val reveal = remember { mutableStateOf(false) }
    val validationError = remember { mutableStateOf("") }

    // Each launcher is registered unconditionally on every composition, as registration requires;
    // its callback hands the result to the matching top-level handler.
    val requestPhonePermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        onCallPermissionResult(
            vm, pendingCallOwner, pendingCallId, pendingCallPhone, selectedOwner, context,
            attemptedCallId, dialFallback, granted
        )
    }
    val requestNotifications = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        writeNotificationPermission(notificationPermission, granted)
    }
    val contactPicker = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        onContactPickerResult(context, scope, pickerOwner, selectedOwner, vm, editor, result)
    }
    // TakePicture writes into the Uri passed to launch and reports only success, which is why the
    // Uri is kept in `cameraUri` for the callback.
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        handlePhotoResult(vm, cameraUri, preview, success)
    }
    // GetContent returns null when the user backs out, in which case the preview is left
    // unchanged.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) setPreview(preview, uri)
    }

    // Each root request (and the first showing) refreshes the account; a new one also closes the
    // sign-in form and goes back to the first section.
    LaunchedEffect(rootRequest) {
        // Example: consumed is 3 and a new rootRequest of 4 arrives; the values differ, so 4 is
        // stored, the section resets to initialSection and the form closes. A recomposition with 4
        // again skips this block, but the refresh below runs on every launch of the effect.
        if (rootRequest != readConsumedRootRequest(consumedRootRequest)) {
            writeConsumedRootRequest(consumedRootRequest, rootRequest)
            setSection(section, initialSection)
            dismissSignInForm(vm, signIn)
        }
        vm.refresh()
    }
    // A successful sign-in or sign-up closes the form.
    LaunchedEffect(current.authSuccess) {
        // authSuccess works as a counter that changes on each success; only a value different from
        // the last observed one closes the form, so recompositions with the same value do nothing.
        if (current.authSuccess != readObservedAuthSuccess(observedAuthSuccess)) {
            writeObservedAuthSuccess(observedAuthSuccess, current.authSuccess)
            writeSignIn(signIn, false)
        }
    }
    // A link completes the pending e-mail validation (or fills it in, when a new password is still
    // to be typed); any other link is offered as a tutor invitation.
    LaunchedEffect(link) {
        // The saveable handledInvitation stops a link from being processed twice, for example
        // after the effect relaunches on restore.
        if (link != null && link != handledInvitation(handledInvitation)) {
            // With an e-mail-link validation open, a password action puts the link into the input
            // field because a new password still has to be typed; any other action submits the
            // link at once with an empty password.
            if (uiState(state).validation?.mechanism == ValidationHandle.Mechanism.EMAIL_LINK) {
                setHandledInvitation(handledInvitation, link)
                if (uiState(state).action in PasswordActions) setInput(input, link) else vm.submitValidation(link, "")
            } else {
                // Any other link becomes a pending invitation and is not marked handled until the
                // user accepts or declines it in its dialog.
                setPendingInvitation(pendingInvitation, link)
            }
        }
    }
    // A finished or cancelled validation leaves no typed secret behind.
    LaunchedEffect(current.validation) {
        // The effect is keyed on the validation handle itself, so it also runs on the first
        // composition, where a null handle just sets fields that are already empty.
        if (current.validation == null) {
            setInput(input, "")
            setPassword(password, "")
            setRepeatedPassword(repeatedPassword, "")
            setReveal(reveal, false)
            setValidationError(validationError, "")
        }
    }

    // The two enabled conditions exclude each other, so at most one of these handlers intercepts
    // back at any time.
    BackHandler(enabled = readSignIn(signIn)) { dismissSignInForm(vm, signIn) }
    // Back on the initialSection, or on the home, is not intercepted and goes to the system or the
    // enclosing navigation.
    BackHandler(enabled = !readSignIn(signIn) && section.value != null && section.value != initialSection) {
        setSection(section, null)
    }

    val session = account.session
    // Shared by the home route and the sign-in button of sections that need a session, so both
    // paths get the same routing, including the emergency call.
    val openSection: (AccountAction) -> Unit = { action ->
        onAccountAction(
            vm, photoSource, signIn, confirm, section, state, context, requestPhonePermission,
            attemptedCallId, pendingCallId, pendingCallOwner, pendingCallPhone, action
        )
    }
    val toggleNotifications: (Boolean) -> Unit = { enabled ->
        onNotificationsToggled(vm, requestNotifications, notificationPermission, enabled)
    }
    // The flag splits the data section: ACCOUNT passes true for the privacy view and COMPANION
    // passes false for the companion view, never both at once.
    val accountData: @Composable (Boolean) -> Unit = { privacy ->
        AccountDataSection(
            account = account,
            verify = vm::verifyEmail,
            changePassword = { vm.startSensitive(SensitiveActionType.CHANGE_OWN_PASSWORD) },
            delete = { setConfirm(confirm, "delete") },
            invitation = { setInvitingTutor(invitingTutor, true) },
            accept = { writeAccepting(accepting, true) },
            request = { setConfirm(confirm, "request") },
            approve = { vm.startSensitive(SensitiveActionType.APPROVE_TUTOR_CHANGE) },
            reject = vm::rejectTutorChange,
            revoke = { setConfirm(confirm, "revoke") },
            changeAssistedPassword = { vm.startSensitive(SensitiveActionType.CHANGE_TUTOR_PASSWORD) },
            changeAssistedRoutineCreation = vm::assistedRoutineCreationAllowed,
            showPrivacy = privacy,
            showCompanion = !privacy,
        )
    }
    // The `linked` flag is true only when the session reports a linked tutor uid.
    val tutorPassword: @Composable () -> Unit = {
        TutorPasswordSection(
            linked = session?.tutorVinculadoUid != null,
            change = { vm.startSensitive(SensitiveActionType.CHANGE_TUTOR_PASSWORD) },
            recover = { vm.startSensitive(SensitiveActionType.RECOVER_TUTOR_PASSWORD) },
        )
    }
    // The busy bar, the refresh notice with its retry button (disabled while busy) and the current
    // message, shown above both the home and the section bodies.
    val notices: @Composable () -> Unit = {
        if (current.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        current.refreshNotice?.let {
            HelpiMessage(it)
            TextButton(onClick = vm::refresh, enabled = !current.busy) { Text("Reintentar") }
        }
        current.message?.let { HelpiMessage(it) }
    }

    // The sign-in form replaces the whole screen; otherwise a null section shows the home route,
    // and any other value shows that section's body.
    if (readSignIn(signIn)) {
        AccountAuthScreen(
            busy = current.busy,
            error = current.authError,
            onClearError = vm::clearAuthError,
            onSignIn = vm::signIn,
            onRegister = { name, email, secret, rol, backup -> vm.register(name, email, secret, rol, backup) },
            onBack = { dismissSignInForm(vm, signIn) },
            notice = current.authNotice,
            onPasswordReset = vm::sendPasswordReset,
        )
    } else if (section.value == null) {
        Column(Modifier.fillMaxSize()) {
            Column(Modifier.padding(horizontal = 22.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) { notices() }
            Box(Modifier.weight(1f)) {
                // The home receives a profile built from the account: a blank display name becomes
                // null, any mode other than REGISTRADO counts as guest, and the session role is
                // mapped by enum name.
                AccountRoute(
                    profile = AccountProfile(
                        name = account.displayName.ifBlank { null },
                        guest = account.modo != ModoSesion.REGISTRADO,
                        rol = session?.rol?.let { com.lorrovo.frontend.core.auth.Rol.valueOf(it.name) },
                        photoPath = account.localPhoto,
                        companionName = account.linkedName,
                    ),
                    onAction = openSection,
                )
            }
        }
    } else {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(22.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            HelpiBack("Cuenta", { setSection(section, null) })
            notices()
            // These three sections need a session; without one they show a sign-in prompt instead
            // of their content.
            val needsSession = section.value in setOf(AccountAction.COMPANION, AccountAction.ACCOUNT, AccountAction.TUTOR_PASSWORD)
            if (needsSession && session == null) {
                Text(section.value?.title.orEmpty(), style = MaterialTheme.typography.titleLarge)
                Text("Iniciá sesión para usar esta opción.")
                HelpiButton(onClick = { openSection(AccountAction.SIGN_IN) }) { Text("Iniciar sesión") }
            } else when (section.value) {
                AccountAction.EMERGENCY -> {
                    EmergencyCallSection(
                        contacts = current.contacts.contacts,
                        lastUse = account.lastEmergencyCallAt,
                        attemptedContactId = readAttemptedCallId(attemptedCallId),
                        // The section's second button passes true to copy the number; only calls
                        // go through requestContactCall.
                        call = { contact, copy ->
                            if (copy) {
                                // Copying counts as handled, so true is returned just as for a
                                // started call.
                                clipboard.setText(AnnotatedString(contact.phone))
                                vm.message("Número copiado.")
                                true
                            } else {
                                requestContactCall(
                                    context, requestPhonePermission, vm, attemptedCallId, pendingCallId,
                                    state, pendingCallOwner, pendingCallPhone, contact, false
                                )
                            }
                        },
                    )
                    // With no contacts there is nothing to call, so a shortcut to the contacts
                    // section is offered.
                    if (current.contacts.contacts.isEmpty()) {
                        TextButton(onClick = { setSection(section, AccountAction.CONTACTS) }) { Text("Agregar contactos") }
                    }
                }
                AccountAction.CONTACTS -> {
                    TrustedContactsSection(
                        book = current.contacts,
                        add = { writeContactSource(contactSource, true) },
                        edit = { setEditor(editor, it) },
                        delete = { setDeleting(deleting, it) },
                        primary = { setChoosing(choosing, it) },
                    )
                    // Shown only when the account reports a sync conflict; the button asks the
                    // view model to apply this device's contacts again.
                    if (account.syncConflict) {
                        HelpiMessage("Tus contactos cambiaron en otro dispositivo.")
                        TextButton(onClick = vm::reapplyContacts) { Text("Conservar los contactos de este dispositivo") }
                    }
                }
                // GENERAL and VOICE share one preferences component; the appearance and voice
                // flags choose which part is shown, and notification toggles go through the
                // permission-aware handler.
                AccountAction.GENERAL, AccountAction.VOICE -> {
                    GeneralPreferencesSection(
                        value = current.preferences,
                        theme = vm::theme,
                        notifications = toggleNotifications,
                        sound = vm::sound,
                        vibration = vm::vibration,
                        lowStimulus = vm::lowStimulus,
                        readingScale = vm::readingScale,
                        autoReadSteps = vm::autoReadSteps,
                        appearance = section.value == AccountAction.GENERAL,
                        voice = section.value == AccountAction.VOICE,
                        pictogramBackground = vm::pictogramBackground,
                    )
                    // Remote notification control needs a session, so a guest on the VOICE section
                    // sees only the local preferences.
                    if (section.value == AccountAction.VOICE && session != null) {
                        NotificationControlSection(
                            session = session,
                            settings = current.remoteNotifications,
                            enabled = vm::remoteNotifications,
                            parentalLock = vm::parentalLock,
                        )
                    }
                }
                AccountAction.COMPANION -> accountData(false)
                AccountAction.ACCOUNT -> {
                    ProfileHeaderSection(
                        name = account.displayName,
                        path = account.localPhoto,
                        change = { setPhotoSource(photoSource, true) },
                    )
                    accountData(true)
                    // The tutor password section appears inside ACCOUNT only for the USUARIO role.
                    if (session?.rol == Rol.USUARIO) tutorPassword()
                    SessionAndVersionSection(
                        registered = account.modo == ModoSesion.REGISTRADO,
                        logout = { all -> setConfirm(confirm, if (all) "logoutAll" else "logout") },
                    )
                }
                AccountAction.TUTOR_PASSWORD -> tutorPassword()
                else -> Unit
            }
        }
    }

    // Dialogs.
    readConfirm(confirm)?.let { action ->
        val (title, text) = confirmationText(action)
        // Confirm runs the keyed action through onConfirmAction; cancel only clears the key.
        Confirmation(title, text, { onConfirmAction(action, vm, confirm) }, { setConfirm(confirm, null) })
    }
    // Each dialog below is driven by its own holder, so several can be composed in the same frame;
    // both buttons close this chooser before launching.
    if (readPhotoSource(photoSource)) {
        AccountDialog(
            onDismiss = { setPhotoSource(photoSource, false) },
            title = { Text("Foto de perfil") },
            text = {
                Text("Elegí de dónde tomar la foto.")
                HelpiButton(
                    onClick = {
                        setPhotoSource(photoSource, false)
                        try {
                            // The file Uri is created and stored before the launch so
                            // handlePhotoResult can read it when TakePicture returns.
                            val uri = newCameraUri(context)
                            writeCameraUri(cameraUri, uri)
                            takePicture.launch(uri)
                        } catch (e: ActivityNotFoundException) {
                            vm.message("No hay una cámara disponible.")
                        } catch (e: IllegalArgumentException) {
                            vm.message("No hay una cámara disponible.")
                        }
                    },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                ) { Text("Tomar foto") }
                OutlinedButton(
                    onClick = {
                        setPhotoSource(photoSource, false)
                        try {
                            // The MIME filter limits the picker to images; its result goes to the
                            // GetContent callback above.
                            pickImage.launch("image/*")
                        } catch (e: ActivityNotFoundException) {
                            vm.message("No hay una galería disponible.")
                        }
                    },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                ) { Text("Elegir de la galería") }
            },
            confirm = { TextButton(onClick = { setPhotoSource(photoSource, false) }) { Text("Cancelar") } },
        )
    }
    readPreview(preview)?.let { uri ->
        val bitmap = produceState<Bitmap?>(null, uri) {
            // produceState is keyed on the Uri, so a new photo starts a new decode and the old one
            // is cancelled; decoding runs on the IO dispatcher.
            value = withContext(Dispatchers.IO) {
                runCatching {
                    context.contentResolver.openInputStream(uri)?.use {
                        // inSampleSize 4 divides each dimension by four, so a 4000×3000 photo
                        // decodes to 1000×750; any failure becomes null through runCatching and
                        // the dialog shows the text prompt instead.
                        BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = 4 })
                    }
                }.getOrNull()
            }
        }
        AccountDialog(
            onDismiss = { setPreview(preview, null) },
            title = { Text("Foto de perfil") },
            text = {
                bitmapValue(bitmap)?.let {
                    Image(it.asImageBitmap(), contentDescription = "Vista previa de la foto", modifier = Modifier.size(160.dp))
                } ?: Text("¿Usar esta foto?")
            },
            confirm = {
                HelpiButton(onClick = {
                    vm.setPhoto(uri.toString())
                    setPreview(preview, null)
                }) { Text("Usar foto") }
            },
            dismiss = { TextButton(onClick = { setPreview(preview, null) }) { Text("Cancelar") } },
        )
    }
    // The agenda option uses the current owner key, which the picker result must still match; the
    // manual option opens the editor with an empty contact.
    if (readContactSource(contactSource)) {
        ContactSourceDialog(
            agenda = {
                writeContactSource(contactSource, false)
                launchAgendaPicker(contactPicker, vm, pickerOwner, account.ownerKey)
            },
            manual = {
                writeContactSource(contactSource, false)
                setEditor(editor, TrustedContact(name = "", phone = ""))
            },
            cancel = { writeContactSource(contactSource, false) },
        )
    }
    // The editor is open whenever the holder is non-null; onSaveContact closes it only if the
    // account did not change during the save.
    editor.value?.let { contact ->
        ContactEditor(
            contact = contact,
            book = current.contacts,
            busy = current.busy,
            save = { onSaveContact(vm, state, selectedOwner, editor, it) },
            cancel = { setEditor(editor, null) },
        )
    }
    // Confirming deletion calls onDeleteContact, which also clears this holder.
    readDeleting(deleting)?.let { contact ->
        Confirmation(
            "Eliminar contacto",
            "¿Querés eliminar a ${contact.name} de tus contactos de confianza?",
            { onDeleteContact(vm, contact, deleting) },
            { setDeleting(deleting, null) },
        )
    }
    // Confirming calls onSelectPrimary, which clears the holder after asking for the change.
    readChoosing(choosing)?.let { contact ->
        Confirmation(
            "Contacto principal",
            "¿Querés que ${contact.name} sea tu contacto principal?",
            { onSelectPrimary(vm, contact, choosing) },
            { setChoosing(choosing, null) },
        )
    }
    readDialFallback(dialFallback)?.let { contact ->
        Confirmation(
            "Sin permiso de teléfono",
            "Podés abrir Teléfono con el número de ${contact.name} y llamar desde ahí.",
            {
                // ACTION_DIAL only opens the dialer with the number filled in and needs no
                // CALL_PHONE permission, which is why it is offered after a denial; the fallback
                // is cleared before the attempt.
                writeDialFallback(dialFallback, null)
                try {
                    context.startActivity(Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", contact.phone, null)))
                } catch (e: ActivityNotFoundException) {
                    vm.message("No hay una aplicación disponible. El teléfono es ${contact.phone}.")
                }
            },
            { writeDialFallback(dialFallback, null) },
        )
    }
    // The typed e-mail is trimmed before it is sent; its saveable holder is not cleared after
    // creation, so the next dialog starts with the same text.
    if (invitingTutor(invitingTutor)) {
        AccountDialog(
            onDismiss = { setInvitingTutor(invitingTutor, false) },
            title = { Text("Crear invitación") },
            text = {
                Text("Escribí el Gmail verificado de la persona que vas a acompañar.")
                OutlinedTextField(
                    value = assistedEmail(assistedEmail),
                    onValueChange = { setAssistedEmail(assistedEmail, it) },
                    label = { Text("Gmail") },
                    singleLine = true,
                )
            },
            confirm = {
                HelpiButton(onClick = {
                    setInvitingTutor(invitingTutor, false)
                    vm.invitation(assistedEmail(assistedEmail).trim())
                }) { Text("Crear") }
            },
            dismiss = { TextButton(onClick = { setInvitingTutor(invitingTutor, false) }) { Text("Cancelar") } },
        )
    }
    // The dialog follows the invitation in the view model's state; both dismissal paths clear it
    // there, while copying leaves it open.
    current.invitation?.let { invitation ->
        AccountDialog(
            onDismiss = vm::clearInvitation,
            title = { Text("Invitación creada") },
            text = {
                Text("Compartí este enlace con la persona que vas a acompañar.")
                SelectionContainer { Text(invitation) }
            },
            confirm = {
                HelpiButton(onClick = {
                    clipboard.setText(AnnotatedString(invitation))
                    vm.message("Enlace copiado.")
                }) { Text("Copiar enlace") }
            },
            dismiss = { TextButton(onClick = vm::clearInvitation) { Text("Listo") } },
        )
    }
    // Manual acceptance of a pasted link; the text is trimmed and the dialog closes before the
    // view model is called.
    if (readAccepting(accepting)) {
        TextEntryDialog(
            "Aceptar invitación",
            "Enlace de invitación",
            { value ->
                writeAccepting(accepting, false)
                vm.acceptInvitation(value.trim())
            },
            { writeAccepting(accepting, false) },
        )
    }
    // An invitation link waits until someone is signed in to accept it.
    pendingInvitation(pendingInvitation)?.takeIf { session != null }?.let { invitationKey ->
        Confirmation(
            "Invitación de tutor",
            "¿Querés aceptar la invitación para vincular a tu tutor?",
            {
                // Accepting and declining both go through dismissInvitation, so the link is marked
                // handled either way; without a session the prompt stays hidden and the link waits
                // in the pending slot.
                vm.acceptInvitation(invitationKey)
                dismissInvitation(invitationKey, handledInvitation, pendingInvitation)
            },
            { dismissInvitation(invitationKey, handledInvitation, pendingInvitation) },
        )
    }
    current.validation?.let { handle ->
        val byPassword = handle.mechanism == ValidationHandle.Mechanism.TUTOR_PASSWORD
        // Password actions add the new-password and repeat fields below the validation input,
        // whatever the validation mechanism.
        val needsPassword = current.action in PasswordActions
        // One reveal flag controls all fields: the first field is masked only for a tutor-password
        // validation, while the new-password fields are always masked unless revealed.
        val hidden = if (reveal(reveal)) VisualTransformation.None else PasswordVisualTransformation()
        AccountDialog(
            onDismiss = { onCancelValidation(vm, state) },
            title = { Text(sensitiveActionTitle(current.action)) },
            text = {
                Text(
                    if (byPassword) "Escribí la contraseña tutor para continuar."
                    else "Te enviamos un enlace por correo. Abrilo en este dispositivo o pegalo acá."
                )
                OutlinedTextField(
                    value = input(input),
                    onValueChange = {
                        setInput(input, it)
                        setValidationError(validationError, "")
                    },
                    label = { Text(if (byPassword) "Contraseña tutor" else "Enlace del correo") },
                    singleLine = true,
                    enabled = !current.busy,
                    visualTransformation = if (byPassword) hidden else VisualTransformation.None,
                    trailingIcon = {
                        IconButton(onClick = { setReveal(reveal, !reveal(reveal)) }) {
                            // The toggle is also shown on the e-mail-link field, where it changes
                            // only the masking of the new-password fields.
                            VisibilityToggleIcon("contraseñas", reveal(reveal))
                        }
                    },
                )
                if (needsPassword) {
                    OutlinedTextField(
                        value = password(password),
                        onValueChange = {
                            setPassword(password, it)
                            setValidationError(validationError, "")
                        },
                        label = { Text("Nueva contraseña") },
                        singleLine = true,
                        enabled = !current.busy,
                        visualTransformation = hidden,
                    )
                    OutlinedTextField(
                        value = repeatedPassword(repeatedPassword),
                        onValueChange = {
                            setRepeatedPassword(repeatedPassword, it)
                            setValidationError(validationError, "")
                        },
                        label = { Text("Repetí la nueva contraseña") },
                        singleLine = true,
                        enabled = !current.busy,
                        visualTransformation = hidden,
                    )
                }
                validationError(validationError).takeIf { it.isNotEmpty() }?.let {
                    // The error is set only by the local mismatch check and cleared by any edit to
                    // the three fields.
                    Text(it, color = MaterialTheme.colorScheme.error)
                }
                current.message?.let { Text(it) }
                if (!byPassword) {
                    // Resending applies only to e-mail-link validation; a tutor password has
                    // nothing to resend.
                    TextButton(onClick = vm::resend, enabled = !current.busy) { Text("Reenviar enlace") }
                }
            },
            confirm = {
                HelpiButton(
                    onClick = {
                        if (needsPassword && password(password) != repeatedPassword(repeatedPassword)) {
                            // Example: "abc1" typed against "abc2" shows the error and submits
                            // nothing; matching values, or an action that needs no password, go to
                            // the view model.
                            setValidationError(validationError, "Las contraseñas no coinciden.")
                        } else {
                            // For non-password actions the new-password field stays empty, so an
                            // empty string is submitted along with the input.
                            vm.submitValidation(input(input), password(password))
                        }
                    },
                    enabled = !current.busy,
                ) { Text("Confirmar") }
            },
            dismiss = {
                TextButton(onClick = { onCancelValidation(vm, state) }, enabled = !current.busy) { Text("Cancelar") }
            },
        )
    }
}
