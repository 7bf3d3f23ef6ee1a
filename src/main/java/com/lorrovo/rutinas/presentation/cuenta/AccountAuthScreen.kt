/*
 * Renders the sign-in and registration form, keeping the field values and mode flags as local
 * Compose state and checking them in a local submit function before calling the host's callbacks.
 * The host owns the request: it passes in busy, error and notice and receives trimmed input
 * through onSignIn, onRegister or onPasswordReset. A single createAccount flag switches between
 * the two modes, and switching clears the secret fields. The private password field and the small
 * internal label composables keep the main layout short, and the visibility icon names its field.
 */
package com.lorrovo.rutinas.presentation.cuenta

import android.util.Patterns
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.lorrovo.frontend.core.design.HelpiBack
import com.lorrovo.frontend.core.design.HelpiButton
import com.lorrovo.frontend.core.design.HelpiScreenHeader
import com.lorrovo.frontend.core.design.HelpiTextField
import com.lorrovo.rutinas.domain.port.Rol

@Composable
fun AccountAuthScreen(
    busy: Boolean,
    error: String?,
    onClearError: () -> Unit,
    onSignIn: (email: String, password: String) -> Unit,
    onRegister: (nombre: String, email: String, password: String, rol: Rol, respaldo: String) -> Unit,
    onBack: () -> Unit,
    notice: String? = null,
    onPasswordReset: (email: String) -> Unit = {},
) {
    // The mode, role, email and name use rememberSaveable, so they survive configuration changes;
    // the secrets below use plain remember and come back empty after recreation.
    var createAccount by rememberSaveable { mutableStateOf(false) }
    var tutorMode by rememberSaveable { mutableStateOf(false) }
    var email by rememberSaveable { mutableStateOf("") }
    var name by rememberSaveable { mutableStateOf("") }
    // The password and the local backup key are never saved with rememberSaveable, so a rotation
    // clears them while the email and name remain.
    var password by remember { mutableStateOf("") }
    var tutorBackup by remember { mutableStateOf("") }
    // Holds the message from the local checks; while it is non-null it is shown instead of the
    // host's error.
    var validation by remember { mutableStateOf<String?>(null) }
    val focusManager = LocalFocusManager.current
    val scrollState = rememberScrollState()
    // Keyed on createAccount, so the effect runs on first composition and again on every mode
    // switch, scrolling the form back to the top.
    LaunchedEffect(createAccount) { scrollState.scrollTo(0) }

    // The busy guard repeats the disabled button's check, because the keyboard's Done action can
    // still call submit while a request runs.
    fun submit() {
        if (busy) return
        // The checks run in order and only the first failure is shown: in register mode, a blank
        // name with a bad email reports only the name.
        validation =
            when {
                createAccount && name.isBlank() -> "Escribí tu nombre para crear la cuenta."
                // The email is trimmed before matching, and the same trimmed value is sent on. A
                // trailing space therefore neither fails the check nor reaches the callback.
                !Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches() -> "Escribí un correo válido."
                password.isBlank() -> "Escribí tu contraseña."
                // The length rules apply only when registering, so sign-in accepts any non-blank
                // password, for example "abc". The password is never trimmed, so spaces count
                // toward the 6.
                createAccount && password.length < 6 -> "La contraseña necesita al menos 6 caracteres."
                // The backup key is required only for the Usuario role: a 5-character key fails
                // here, and a Tutor skips this check.
                createAccount && !tutorMode && tutorBackup.length < 6 -> "La clave local necesita al menos 6 caracteres."
                else -> null
            }
        // Returning here keeps the callbacks from ever seeing invalid input; the message just set
        // is rendered below.
        if (validation != null) return
        focusManager.clearFocus()
        // The host error is cleared before calling out, so an earlier failure does not stay on
        // screen during the new attempt.
        onClearError()
        if (createAccount) {
            // tutorBackup is passed for both roles. Picking Tutor does not clear it, so a key
            // typed earlier can still be sent with Rol.TUTOR.
            onRegister(name.trim(), email.trim(), password, if (tutorMode) Rol.TUTOR else Rol.USUARIO, tutorBackup)
        } else {
            onSignIn(email.trim(), password)
        }
    }

    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
            Column(
                modifier = Modifier.widthIn(max = 480.dp).fillMaxWidth().imePadding().verticalScroll(scrollState)
                    .padding(horizontal = 24.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Back navigation is disabled while busy, like every other control, so the user
                // cannot leave during a request.
                HelpiBack("Cuenta", onBack, enabled = !busy)
                HelpiScreenHeader(
                    title = if (createAccount) "Crear mi cuenta" else "Iniciar sesión",
                    eyebrow = "TU ESPACIO EN HELPI",
                    subtitle =
                        if (createAccount) {
                            "Creá tu espacio para organizar tus rutinas y acompañarte cada día."
                        } else {
                            "Entrá a tu cuenta para continuar con tus rutinas."
                        },
                )
                Column {
                    Column(verticalArrangement = Arrangement.spacedBy(20.dp)) {
                        if (createAccount) {
                            // The name field exists only in register mode. Editing it, unlike
                            // editing the email, leaves any shown message in place.
                            HelpiTextField(
                                value = name,
                                onValueChange = { name = it },
                                label = "Nombre",
                                enabled = !busy,
                                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                                modifier = Modifier.fillMaxWidth(),
                            )
                        }
                        // Only the email field clears both the local message and the host error as
                        // the user types.
                        HelpiTextField(
                            value = email,
                            onValueChange = {
                                email = it
                                validation = null
                                onClearError()
                            },
                            label = "Correo",
                            enabled = !busy,
                            placeholder = "nombre@ejemplo.com",
                            keyboardOptions =
                                KeyboardOptions(
                                    autoCorrectEnabled = false,
                                    keyboardType = KeyboardType.Email,
                                    imeAction = ImeAction.Next,
                                ),
                            modifier = Modifier.fillMaxWidth(),
                        )
                        // In sign-in mode the password is the last field, so Done submits. In
                        // register mode it uses Next, because the role and key fields follow.
                        AuthPasswordField(
                            label = "Contraseña",
                            value = password,
                            onChange = { password = it },
                            enabled = !busy,
                            hint = if (createAccount) "Usá al menos 6 caracteres." else null,
                            last = !createAccount,
                            submit = ::submit,
                        )
                        if (createAccount) {
                            Text("¿Cómo vas a usar Helpi?", style = MaterialTheme.typography.titleMedium)
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // Both chips read the single tutorMode flag, so exactly one is
                                // selected at any time.
                                FilterChip(
                                    selected = !tutorMode,
                                    onClick = { tutorMode = false },
                                    label = { Text("Usuario") },
                                    enabled = !busy,
                                )
                                FilterChip(
                                    selected = tutorMode,
                                    onClick = { tutorMode = true },
                                    label = { Text("Tutor") },
                                    enabled = !busy,
                                )
                            }
                            Text(
                                if (tutorMode) {
                                    "Acompañá a otra persona y ayudala a organizar sus rutinas. " +
                                        "Podrás vincular sus cuentas después."
                                } else {
                                    "Organizá tus rutinas. Podrás aceptar la invitación de un tutor cuando lo necesites."
                                },
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            // The backup key field appears only for the Usuario role. It is the
                            // last field there, so its Done action submits.
                            if (!tutorMode) {
                                AuthPasswordField(
                                    label = "Clave de seguridad",
                                    value = tutorBackup,
                                    onChange = { tutorBackup = it },
                                    enabled = !busy,
                                    hint = "Al menos 6 caracteres. Protege acciones importantes en este dispositivo; no se usa para ingresar a la cuenta del tutor.",
                                    last = true,
                                    submit = ::submit,
                                )
                            }
                        }
                        if (!createAccount) {
                            // The reset link checks only the email, using the same pattern as
                            // submit, and reports a failure through the shared validation message.
                            TextButton(
                                onClick = {
                                    validation =
                                        if (Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()) null
                                        else "Escribí un correo válido."
                                    if (validation == null) {
                                        // The same steps as a successful submit: drop focus, clear
                                        // the host error, then hand over the trimmed email.
                                        focusManager.clearFocus()
                                        onClearError()
                                        onPasswordReset(email.trim())
                                    }
                                },
                                enabled = !busy,
                            ) {
                                Text("Olvidé mi contraseña")
                            }
                        }
                        // Polite live-region semantics let screen readers announce a host notice,
                        // for example after a reset request, without interrupting.
                        notice?.let {
                            Text(
                                it,
                                color = MaterialTheme.colorScheme.onSurface,
                                modifier =
                                    Modifier.semantics {
                                        liveRegion = LiveRegionMode.Polite
                                    },
                            )
                        }
                        (validation ?: error)?.let { message ->
                            Surface(
                                color = MaterialTheme.colorScheme.errorContainer,
                                shape = RoundedCornerShape(12.dp),
                            ) {
                                // Shows the local validation message if there is one, otherwise
                                // the host error. Only one of them is ever shown, and nothing is
                                // shown when both are null.
                                ValidationMessage(message)
                            }
                        }
                        // The button and the keyboard Done actions share submit, so both paths run
                        // the same checks.
                        HelpiButton(
                            onClick = ::submit,
                            enabled = !busy,
                            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                            shape = RoundedCornerShape(14.dp),
                        ) {
                            SubmitLabel(busy, createAccount)
                        }
                    }
                }
                Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        if (createAccount) "¿Ya tenés una cuenta?" else "¿Es tu primera vez?",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // A mode switch wipes the password, the backup key and both messages but keeps
                    // the email, the name and tutorMode, so returning to register restores the
                    // earlier role choice.
                    TextButton(
                        onClick = {
                            focusManager.clearFocus()
                            createAccount = !createAccount
                            password = ""
                            tutorBackup = ""
                            validation = null
                            onClearError()
                        },
                        enabled = !busy,
                    ) {
                        SwitchModeLabel(createAccount)
                    }
                    // "Hoy no" leaves through the same onBack callback as the header's back
                    // control.
                    TextButton(onClick = onBack, enabled = !busy) {
                        Text("Hoy no")
                    }
                }
            }
        }
    }
}

@Composable
private fun AuthPasswordField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    enabled: Boolean,
    hint: String?,
    last: Boolean,
    submit: () -> Unit,
) {
    // Each field instance keeps its own visibility flag, hidden by default. It uses plain
    // remember, so recreation hides the text again.
    var visible by remember { mutableStateOf(false) }
    val focusManager = LocalFocusManager.current
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Both keyboard actions are supplied, but the imeAction chosen from last decides which one
        // the keyboard triggers: Done submits and Next moves focus.
        HelpiTextField(
            value = value,
            onValueChange = onChange,
            label = label,
            enabled = enabled,
            keyboardOptions =
                KeyboardOptions(
                    keyboardType = KeyboardType.Password,
                    imeAction = if (last) ImeAction.Done else ImeAction.Next,
                ),
            keyboardActions =
                KeyboardActions(
                    onDone = { submit() },
                    onNext = { focusManager.moveFocus(FocusDirection.Next) },
                ),
            visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
            trailingIcon = {
                IconButton(onClick = { visible = !visible }, enabled = enabled) {
                    // The field label goes into the icon description, so the two toggles in
                    // register mode read differently.
                    VisibilityToggleIcon(label, visible)
                }
            },
            modifier = Modifier.fillMaxWidth(),
        )
        // The hint is optional. With null, only the text field is rendered.
        hint?.let {
            Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/** Error text inside the error container; a live region, so screen readers announce it. */
@Composable
internal fun ValidationMessage(message: String) {
    Text(
        message,
        color = MaterialTheme.colorScheme.onErrorContainer,
        modifier = Modifier.padding(12.dp).semantics { liveRegion = LiveRegionMode.Polite },
    )
}

/** While busy a small spinner replaces the label. */
@Composable
internal fun SubmitLabel(busy: Boolean, createAccount: Boolean) {
    if (busy) {
        // Sized and colored with onPrimary so the spinner fits inside the primary button.
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            strokeWidth = 2.dp,
            color = MaterialTheme.colorScheme.onPrimary,
        )
    } else {
        Text(if (createAccount) "Crear cuenta" else "Ingresar")
    }
}

/**
 * Labels the switch with the mode the user would move to, not the current one.
 */
@Composable
internal fun SwitchModeLabel(createAccount: Boolean) {
    Text(if (createAccount) "Ya tengo cuenta" else "Crear una cuenta")
}

/** The description names the field, so two toggles on one form can be told apart. */
@Composable
internal fun VisibilityToggleIcon(label: String, visible: Boolean) {
    // The icon shows the action a tap performs: VisibilityOff while the text is visible and
    // Visibility while it is masked.
    Icon(
        if (visible) Icons.Rounded.VisibilityOff else Icons.Rounded.Visibility,
        contentDescription = if (visible) "Ocultar $label" else "Mostrar $label",
    )
}
