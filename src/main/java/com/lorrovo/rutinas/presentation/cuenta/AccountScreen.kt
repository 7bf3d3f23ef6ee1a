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

private fun setInvitingTutor(invitingTutor: MutableState<Boolean>, value: Boolean) {
    invitingTutor.value = value
}

private fun invitingTutor(invitingTutor: State<Boolean>): Boolean = invitingTutor.value

private fun tutorEmail(tutorEmail: State<String>): String = tutorEmail.value

private fun setTutorEmail(tutorEmail: MutableState<String>, value: String) {
    tutorEmail.value = value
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
    setHandledInvitation(handledInvitation, invitationKey)
    setPendingInvitation(pendingInvitation, null)
}

private fun handlePhotoResult(
    vm: AccountViewModel,
    cameraUri: MutableState<Uri?>,
    preview: MutableState<Uri?>,
    success: Boolean
) {
    // On failure the preview keeps its previous value.
    if (success) {
        setPreview(preview, cameraUri(cameraUri))
    } else {
        vm.message("No se cambió la foto.")
    }
}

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
            // The current message is cleared so the sign-in view does not open with a leftover
            // notice.
            vm.message(null)
            setSignIn(signIn, true)
        }

        // "logout" must match a branch in onConfirmAction, which maps it to vm.logout(false).
        AccountAction.SIGN_OUT -> setConfirm(confirm, "logout")
        AccountAction.EMERGENCY -> {
            // The section opens first. A call is requested only when some contact is marked
            // primary, so with no primary contact only the section is shown.
            setSection(section, action)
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
    // The preference is stored whether or not the permission is granted. POST_NOTIFICATIONS is a
    // runtime permission only from API 33, so older versions skip the request.
    vm.notifications(enabled)
    if (enabled && Build.VERSION.SDK_INT >= 33 &&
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
    // The owner is read before saving so the callback can compare it later. If the selected owner
    // changed while the save was running, the editor stays open.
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
    // The dialog state is cleared right after the request, without waiting for the deletion to
    // finish.
    vm.deleteContact(contact.id)
    setDeleting(deleting, null)
}

private fun onSelectPrimary(
    vm: AccountViewModel,
    contact: TrustedContact,
    choosing: MutableState<TrustedContact?>
) {
    // As with deletion, the chooser closes without waiting for the result.
    vm.selectPrimary(contact.id)
    setChoosing(choosing, null)
}

private fun onConfirmAction(
    action: String,
    vm: AccountViewModel,
    confirm: MutableState<String?>
) {
    // The pending confirmation is cleared before the action is dispatched, so the dialog closes
    // whatever the action does. Any string other than the four listed falls through to
    // requestTutorChange.
    setConfirm(confirm, null)
    when (action) {
        "logout" -> vm.logout(false)
        "logoutAll" -> vm.logout(true)
        "delete" -> vm.startSensitive(SensitiveActionType.DELETE_ACCOUNT)
        "revoke" -> vm.revokeTutor()
        else -> vm.requestTutorChange()
    }
}

private fun bitmapValue(bitmap: State<Bitmap?>): Bitmap? = bitmap.value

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
    // Cancelling is ignored while the state is busy.
    if (!uiState(state).busy) vm.cancelValidation()
}

@Composable
private fun Confirmation(
    title: String,
    text: String,
    confirm: () -> Unit,
    cancel: () -> Unit
) {
    // Tapping outside the dialog and pressing "Cancelar" both run the same cancel callback.
    AccountDialog(
        onDismissRequest = cancel,
        title = { Text(title) },
        text = { Text(text) },
        confirm = { HelpiButton(confirm) { Text("Confirmar") } },
        dismiss = { TextButton(onClick = cancel) { Text("Cancelar") } }
    )
}
