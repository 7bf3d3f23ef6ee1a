package com.lorrovo.rutinas.presentation

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.hilt.navigation.compose.hiltViewModel
import com.google.firebase.firestore.FirebaseFirestore
import com.lorrovo.frontend.core.design.HelpiPictogramDark
import com.lorrovo.frontend.core.design.LocalAutoReadSteps
import com.lorrovo.frontend.core.design.LocalPictogramBackground
import com.lorrovo.frontend.core.network.ConnectivityMonitor
import com.lorrovo.frontend.features.cuenta.ui.AccountAction
import com.lorrovo.frontend.app.RutinasNavigation
import com.lorrovo.frontend.features.rutinas.data.EjecucionManager
import com.lorrovo.frontend.features.rutinas.data.RutinasRepository
import com.lorrovo.frontend.features.rutinas.data.local.RoomProvider
import com.lorrovo.frontend.features.rutinas.data.remote.FirestoreRestMutations
import com.lorrovo.rutinas.data.account.AccountSessionProvider
import com.lorrovo.rutinas.data.notifications.NextRoutineReminders
import com.lorrovo.rutinas.data.notifications.NotificationPayload
import com.lorrovo.rutinas.data.notifications.NotificationRegistrationWorker
import com.lorrovo.rutinas.data.notifications.RoutineApiMutations
import com.lorrovo.rutinas.data.port.LocalStepHelp
import com.lorrovo.rutinas.domain.model.GeneralPreferences
import com.lorrovo.rutinas.domain.port.EstadoRutinaMensaje
import com.lorrovo.rutinas.domain.port.SessionProvider
import com.lorrovo.rutinas.integration.FrontendSessionAdapter
import com.lorrovo.rutinas.presentation.cuenta.AccountScreen
import com.lorrovo.rutinas.presentation.cuenta.AccountViewModel
import com.lorrovo.rutinas.presentation.rutinas.EjecucionScreen
import com.lorrovo.rutinas.presentation.rutinas.ExecutionAccessPolicy
import com.lorrovo.rutinas.presentation.theme.HelpiRutinasTheme
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/** The app's start: the routines shell with the account screen in its account slots. */
@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {
    @Inject lateinit var accountSession: SessionProvider
    @Inject lateinit var localStepHelp: LocalStepHelp
    @Inject lateinit var notificationMutations: RoutineApiMutations
    @Inject lateinit var nextRoutineReminders: NextRoutineReminders

    private var link by mutableStateOf<String?>(null)
    private var payload by mutableStateOf<NotificationPayload?>(null)

    private fun read(intent: Intent?) {
        link = intent?.dataString
        payload = intent?.getBundleExtra("notification_data")?.let { data ->
            NotificationPayload.parse(
                data.keySet().mapNotNull { key -> data.getString(key)?.let { key to it } }.toMap(),
                accountSession.usuarioActual()?.uid,
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        read(intent)
        val database = RoomProvider.get(applicationContext)
        val session = FrontendSessionAdapter(accountSession)
        val repository = RutinasRepository(
            database, FirebaseFirestore.getInstance(), FirestoreRestMutations(notificationMutations),
            session, ConnectivityMonitor(applicationContext),
        )
        val executionManager = EjecucionManager(database.ejecucionDao(), session) {
            NotificationRegistrationWorker.enqueue(applicationContext)
        }
        setContent {
            val user by (accountSession as AccountSessionProvider).changes.collectAsState()
            val account: AccountViewModel = hiltViewModel()
            val ui by account.state.collectAsState()
            val preferences = ui.preferences
            HelpiRutinasTheme(
                darkTheme = preferences.theme == GeneralPreferences.Theme.DARK,
                lowStimulus = preferences.lowStimulus,
                readingScale = preferences.readingScale,
            ) {
                CompositionLocalProvider(
                    LocalAutoReadSteps provides preferences.autoReadSteps,
                    LocalPictogramBackground provides
                        if (preferences.pictogramBackground == GeneralPreferences.PictogramBackground.WHITE) Color.White else HelpiPictogramDark,
                ) {
                    val routineId = ExecutionDeepLink.routineId(link)
                    val rol = accountSession.usuarioActual()?.rol
                    if (routineId != null && (rol == null || ExecutionAccessPolicy.canOpen(rol))) {
                        EjecucionScreen(routineId, hiltViewModel())
                    } else {
                        RutinasNavigation(
                            repository = repository,
                            executionManager = executionManager,
                            session = remember(user) { FrontendSessionAdapter(accountSession) },
                            accountContent = { root -> AccountScreen(account, root, link) },
                            accountLink = link,
                            executionContactsContent = { AccountScreen(account, 0, null, AccountAction.EMERGENCY) },
                            displayName = ui.account.displayName.ifBlank { null },
                            notificationDestination = payload?.destination,
                            notificationEventId = payload?.eventId,
                            notificationExecutionId = payload?.executionId,
                            companionContent = { AccountScreen(account, 0, null, AccountAction.COMPANION) },
                            stepHelp = { localStepHelp.select(it, EstadoRutinaMensaje.EN_PROGRESO) },
                        )
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        read(intent)
    }

    override fun onResume() {
        super.onResume()
        nextRoutineReminders.requestReconciliation()
    }
}
