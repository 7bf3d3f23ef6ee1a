/*
 * Hosts the routines area of the app. One composable holds the screen state shared by the routine,
 * editor, pictogram, execution and account screens, and it passes the same MutableState objects to
 * the bottom bar and to the navigation host, so both read and write one copy. Effects keyed on the
 * session identity reset that state and leave identity-bound routes when the user changes.
 * Notification event ids open a tab, the companion screen or the history once each. Leaving for a
 * root tab goes through leaveFor, which asks before dropping an unsaved editor and clears a guest
 * execution, then openRoutineRoot leaves one copy of the tab on the back stack.
 */
package com.lorrovo.frontend.app

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.lorrovo.frontend.core.auth.ModoSesion
import com.lorrovo.frontend.core.auth.SessionProvider
import com.lorrovo.frontend.features.rutinas.data.EjecucionManager
import com.lorrovo.frontend.features.rutinas.data.ExecutionHistoryRepository
import com.lorrovo.frontend.features.rutinas.data.RutinasRepository
import com.lorrovo.frontend.features.rutinas.data.RutinasResult
import com.lorrovo.frontend.features.rutinas.data.local.RutinaSnapshotCodec
import com.lorrovo.frontend.features.rutinas.data.pictograms.PersonalPictogramRepository
import com.lorrovo.frontend.features.rutinas.data.pictograms.Pictogram
import com.lorrovo.frontend.features.rutinas.data.pictograms.PictogramCatalog
import com.lorrovo.frontend.features.rutinas.data.templates.RoutineTemplateCatalog
import com.lorrovo.frontend.features.rutinas.domain.ExecutionAccessPolicy
import com.lorrovo.frontend.features.rutinas.domain.StepHelpContent
import com.lorrovo.frontend.features.rutinas.domain.model.EjecucionSnapshot
import com.lorrovo.frontend.features.rutinas.domain.model.Rutina
import com.lorrovo.frontend.features.rutinas.ui.LocalRoutinePictograms
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * Routines navigation host: root tabs, notification deep links and the state
 * shared by the routine screens.
 */
@Composable
fun RutinasNavigation(
    repository: RutinasRepository,
    executionManager: EjecucionManager,
    session: SessionProvider,
    modifier: Modifier = Modifier,
    accountContent: @Composable (Int) -> Unit,
    accountLink: String? = null,
    executionContactsContent: (@Composable () -> Unit)? = null,
    displayName: String? = null,
    notificationDestination: String? = null,
    notificationEventId: String? = null,
    notificationExecutionId: String? = null,
    companionContent: (@Composable () -> Unit)? = null,
    stepHelp: suspend (String) -> StepHelpContent =
        { StepHelpContent.fromInstruction(it) },
) {
    val context = LocalContext.current
    // A new history repository is created whenever the context or the session object changes, so
    // it follows the session passed in.
    val executionHistory = remember(context, session) {
        ExecutionHistoryRepository(context, session)
    }
    // These are event ids already acted on. They are saved across recreation so a restored screen
    // does not replay the same notification. Each of the three notification effects keeps its own
    // value, so one event id is checked separately for tabs, the companion screen and history.
    var handledHistoryNavigation by rememberSaveable { mutableStateOf<String?>(null) }
    var handledNotificationDestination by rememberSaveable { mutableStateOf<String?>(null) }
    var handledCompanionNotification by rememberSaveable { mutableStateOf<String?>(null) }
    // Loaded once per context. This bundled catalog is later combined with the current owner's
    // personal pictograms to form pictograms.
    val catalog = remember(context) { PictogramCatalog(context).load() }
    val routineTemplates = remember(context) {
        RoutineTemplateCatalog(context).load()
    }
    val navigation = rememberNavController()
    // Null until the nav graph has a current entry. Several effects key on it, or on whether it is
    // null, so they wait until the graph is ready.
    val currentRoute = navigation.currentBackStackEntryAsState().value?.destination?.route
    // Main.immediate runs launched work right away when already on the main thread. Work launched
    // in this scope is not cancelled when an effect restarts.
    val scope = rememberCoroutineScope { Dispatchers.Main.immediate }
    val access = remember(session) { ExecutionAccessPolicy(session) }
    // Identity whose screens are currently shown; the identity effect below
    // resets the shared state when the session identity changes.
    val processedIdentityState = rememberSaveable { mutableStateOf(session.identity()) }
    // Because this is saved, after recreation it still equals the session identity, so the reset
    // effect does not run again.
    var processedIdentity by processedIdentityState

    val personalPictograms = remember(context, session) {
        PersonalPictogramRepository(context) { session.personalOwner() }
    }
    // Each new value from the repository's changes flow is a key of the loading effect below, so
    // the personal list reloads after every published change.
    val personalPictogramRevision by personalPictograms.changes.collectAsState()
    // Each owner change starts a new lookup and drops the previous owner's
    // result before it can be shown.
    val currentPictogramOwner = session.personalOwner()
    // Pairs the loaded list with the owner it was loaded for. It is not saved, so the list is
    // loaded again after recreation.
    var personalPictogramState by remember {
        mutableStateOf<Pair<String?, List<Pictogram>>>(null to emptyList())
    }
    // Pairs an error message with its owner, where a null message means there is no error. The
    // navigation host receives it so the pictogram screen can show it.
    val personalPictogramErrorState = remember {
        mutableStateOf<Pair<String?, String?>>(null to null)
    }
    var personalPictogramError by personalPictogramErrorState
    // Example: if the list stored here belongs to u1 but the session now reports u2 or null, only
    // the bundled catalog is exposed. While u1 is still current, the catalog is followed by u1's
    // pictograms.
    val pictograms = catalog + personalPictogramState.second.takeIf {
        personalPictogramState.first == currentPictogramOwner && currentPictogramOwner != null
    }.orEmpty()
    // Owner and id of the personal pictogram draft being edited. Both must be set for a discard to
    // reach the repository.
    val personalDraftOwnerState = rememberSaveable { mutableStateOf<String?>(null) }
    var personalDraftOwner by personalDraftOwnerState
    val personalDraftIdState = rememberSaveable { mutableStateOf<String?>(null) }
    var personalDraftId by personalDraftIdState
    val personalEditorDirtyState = rememberSaveable { mutableStateOf(false) }
    var personalEditorDirty by personalEditorDirtyState
    // The busy flags are not saved, so after recreation no save is treated as in progress.
    val personalEditorBusyState = remember { mutableStateOf(false) }
    var personalEditorBusy by personalEditorBusyState
    // Keyed on whether the route is pictogramas, so entering or leaving that screen reloads the
    // list, as do owner changes and repository revisions. A restart cancels the lookup that was
    // still running.
    LaunchedEffect(currentPictogramOwner, personalPictogramRevision, currentRoute == "pictogramas") {
        // Cleared first so nothing from a previous owner or revision shows while loading. The
        // error is also reset for the new owner.
        personalPictogramState = null to emptyList()
        personalPictogramError = currentPictogramOwner to null
        // With no personal owner (a guest or an unregistered session), the list stays empty and
        // only the catalog is shown.
        val owner = currentPictogramOwner ?: return@LaunchedEffect
        try {
            val ownPictograms = personalPictograms.list(owner)
            // A result is only applied while its owner is still the session's owner.
            if (session.personalOwner() == owner) {
                personalPictogramState = owner to ownPictograms
            }
        } catch (cancellation: CancellationException) {
            // Cancellation is rethrown so a restarted effect stops here instead of being reported
            // as a load error.
            throw cancellation
        } catch (_: Exception) {
            // Any other failure becomes a message, but only while the same owner is still the
            // session's owner.
            if (session.personalOwner() == owner) {
                personalPictogramError = owner to
                    "No se pudieron cargar tus pictogramas. Volvé a entrar en Pictogramas."
            }
        }
    }

    // Routines are saved as an encoded snapshot; an empty string stands for none.
    val routineSaver = remember {
        // Example: a null routine is saved as an empty string and restored as null. A routine is
        // saved as the string RutinaSnapshotCodec.encode returns and decoded on restore.
        Saver<Rutina?, String>(
            save = { rutina -> rutina?.let { RutinaSnapshotCodec.encode(it) }.orEmpty() },
            restore = { value ->
                value.takeIf { it.isNotEmpty() }?.let(RutinaSnapshotCodec::decode)
            },
        )
    }
    // The selected routine survives recreation so detail screens on the back
    // stack can be restored.
    val selectedRoutineState = rememberSaveable(stateSaver = routineSaver) {
        mutableStateOf<Rutina?>(null)
    }
    var selectedRoutine by selectedRoutineState
    // The states built with plain remember below start over after recreation. Only the
    // rememberSaveable ones keep their values.
    val executionStartingState = remember { mutableStateOf(false) }
    var executionStarting by executionStartingState

    val localStatusState = remember { mutableStateOf<String?>(null) }
    var localStatus by localStatusState
    // The routine list the screens show. It is filled by refreshRoutines and by the connectivity
    // collector, both of which drop results that arrive after an identity change.
    val itemsState = remember { mutableStateOf<List<Rutina>>(emptyList()) }
    var items by itemsState
    val messageState = remember { mutableStateOf<String?>(null) }
    var message by messageState
    val activeExecutionState = remember { mutableStateOf<EjecucionSnapshot?>(null) }
    var activeExecution by activeExecutionState
    val pendingLaunchState = remember { mutableStateOf<EjecucionSnapshot?>(null) }
    var pendingLaunch by pendingLaunchState
    val editorBusyState = remember { mutableStateOf(false) }
    var editorBusy by editorBusyState
    val editingRoutineState = rememberSaveable(stateSaver = routineSaver) {
        mutableStateOf<Rutina?>(null)
    }
    var editingRoutine by editingRoutineState
    // Id for a routine created in the editor. It is generated once and saved, so a recreated
    // editor keeps the same id.
    val newRoutineIdState = rememberSaveable { mutableStateOf(UUID.randomUUID().toString()) }
    val editorDraftNameState = rememberSaveable { mutableStateOf("") }
    var editorDraftName by editorDraftNameState
    val editorDraftDescriptionState = rememberSaveable {
        mutableStateOf("")
    }
    var editorDraftDescription by editorDraftDescriptionState
    // A counter rather than a flag: openRoutineRoot increments it each time the account tab is
    // opened, even when that tab is already showing.
    val accountHomeResetState = rememberSaveable { mutableStateOf(0) }
    var accountHomeReset by accountHomeResetState
    val editorDirtyState = rememberSaveable { mutableStateOf(false) }
    var editorDirty by editorDirtyState
    // A non-null destination shows the leave-without-saving dialog. The identity recorded with it
    // is compared on confirm.
    val pendingDestinationState = remember { mutableStateOf<HelpiTab?>(null) }
    var pendingDestination by pendingDestinationState
    val pendingDestinationIdentityState = remember { mutableStateOf<String?>(null) }
    var pendingDestinationIdentity by pendingDestinationIdentityState

    // Reads the owner and id, then clears the local draft state before launching the repository
    // discard, so the screens drop the draft without waiting for the delete.
    fun discardPersonalDraft() {
        val draftOwner = personalDraftOwner
        val draftId = personalDraftId
        personalDraftId = null
        personalDraftOwner = null
        personalEditorDirty = false
        personalEditorBusy = false
        if (draftOwner != null && draftId != null) {
            scope.launch { personalPictograms.discard(draftOwner, draftId) }
        }
    }

    // Confirms leaving an unsaved editor; the choice only applies to the
    // identity that asked for it.
    pendingDestination?.let { destination ->
        AlertDialog(
            onDismissRequest = { pendingDestination = null },
            title = { Text("Salir sin guardar") },
            text = {
                Text(
                    if (currentRoute == "pictograma-editor") {
                        "El pictograma todavía no está guardado. Podés seguir editando o salir sin guardar."
                    } else {
                        "La rutina todavía no está guardada. Podés seguir editando o salir sin guardar."
                    },
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        pendingDestination = null
                        if (pendingDestinationIdentity != session.identity()) return@TextButton
                        if (currentRoute == "pictograma-editor") {
                            // Same steps as discardPersonalDraft: the owner and id are read before
                            // they are cleared, then the stored draft is discarded.
                            val draftOwner = personalDraftOwner
                            val draftId = personalDraftId
                            personalDraftOwner = null
                            personalDraftId = null
                            personalEditorDirty = false
                            personalEditorBusy = false
                            if (draftOwner != null && draftId != null) {
                                scope.launch { personalPictograms.discard(draftOwner, draftId) }
                            }
                        }
                        editorDirty = false
                        editingRoutine = null
                        editorDraftName = ""
                        editorDraftDescription = ""
                        openRoutineRoot(navigation, { accountHomeReset += 1 }, destination)
                    },
                ) {
                    Text("Salir sin guardar")
                }
            },
            dismissButton = {
                TextButton(onClick = { pendingDestination = null }) {
                    Text("Seguir editando")
                }
            },
        )
    }

    // Collection restarts only when the repository object changes. drop(1) skips the first emitted
    // value, so only later connectivity values trigger a reload of the list held in itemsState.
    LaunchedEffect(repository) {
        repository.observarConectividad()
            .drop(1)
            .collect(
                RoutinesCollector(
                    repository = repository,
                    session = session,
                    routines = itemsState,
                )
            )
    }

    // Keyed on whether currentRoute is null rather than on the route itself, so ordinary route
    // changes do not run this link check again.
    LaunchedEffect(accountLink, currentRoute != null) {
        // Links outside the routines scheme open the account root. Routine links leave navigation
        // unchanged. A link that starts the app waits for the nav graph.
        if (accountLink != null && currentRoute != null && !accountLink.startsWith("helpi://rutinas")) {
            // Links outside the routines scheme open the account root.
            navigation.navigate("cuenta") { launchSingleTop = true }
        }
    }

    // Keyed on the route and on both identities, so an event that arrives before the graph is
    // ready, or while the identity reset is still pending, is tried again once those settle.
    LaunchedEffect(notificationEventId, currentRoute, processedIdentity, session.identity()) {
        val destination = notificationDestination
        val eventId = notificationEventId

        // Acts only when all of these hold: the event is unhandled, the graph is ready, the reset
        // for this identity is done, a user is signed in, and a destination is given.
        if (
            eventId != null &&
            eventId != handledNotificationDestination &&
            currentRoute != null &&
            processedIdentity == session.identity() &&
            session.usuarioActual() != null &&
            destination != null
        ) {
            // An unknown destination returns before the event is marked, so it is ignored without
            // being recorded as handled.
            val tab = when (destination) {
                "routines" -> HelpiTab.ROUTINES
                "pictograms" -> HelpiTab.PICTOGRAMS
                "account" -> HelpiTab.ACCOUNT
                else -> return@LaunchedEffect
            }
            // Marked before leaving, because the route change that follows re-runs this effect.
            // The event stays handled even if leaveFor only opens the confirmation dialog.
            handledNotificationDestination = eventId

            leaveFor(
                navigation = navigation,
                scope = scope,
                personalEditorBusy = personalEditorBusy,
                personalEditorDirty = personalEditorDirty,
                session = session,
                setPendingDestinationIdentity = { pendingDestinationIdentity = it },
                setPendingDestination = { pendingDestination = it },
                discardPersonalDraft = { discardPersonalDraft() },
                editorBusy = editorBusy,
                editorDirty = editorDirty,
                setEditingRoutine = { editingRoutine = it },
                setEditorDraftName = { editorDraftName = it },
                setEditorDraftDescription = { editorDraftDescription = it },
                executionStarting = executionStarting,
                executionManager = executionManager,
                setActiveExecution = { activeExecution = it },
                onAccountHomeRequested = { accountHomeReset += 1 },
                tab = tab,
            )
            // The identity is captured before the listing, so a result for a previous session is
            // not applied. The listing runs in the screen's scope: the navigation above changes
            // currentRoute, a key of this effect, which would cancel it midway.
            if (tab == HelpiTab.ROUTINES) scope.launch {
                val operationIdentity = session.identity()
                // refreshRoutines returns the current items when the identity changed or the
                // listing failed, so this assignment leaves the list as it was in those cases.
                items = refreshRoutines(
                    repository = repository,
                    session = session,
                    items = { items },
                    selectedRoutine = { selectedRoutine },
                    setSelectedRoutine = { selectedRoutine = it },
                    navigation = navigation,
                    operationIdentity = operationIdentity,
                )
            }
        }
    }

    // Runs on each identity change. On first composition and after recreation, processedIdentity
    // already matches, so nothing is reset.
    LaunchedEffect(session.identity()) {
        if (processedIdentity == session.identity()) return@LaunchedEffect
        processedIdentity = session.identity()
        // The draft owner and id are read before clearing, so the draft files can still be
        // discarded for the previous owner.
        val ownerToDelete = personalDraftOwner
        val draftIdToDelete = personalDraftId
        personalDraftOwner = null
        personalDraftId = null
        personalEditorDirty = false
        personalEditorBusy = false
        if (ownerToDelete != null && draftIdToDelete != null) {
            scope.launch { personalPictograms.discard(ownerToDelete, draftIdToDelete) }
        }
        // State tied to the previous user is dropped, including a pending leave dialog, an active
        // or pending execution and the loaded routines.
        selectedRoutine = null
        executionStarting = false
        message = null
        pendingDestination = null
        editorDirty = false
        editorBusy = false
        activeExecution = null
        pendingLaunch = null
        editingRoutine = null
        editorDraftName = ""
        editorDraftDescription = ""
        items = emptyList()
        localStatus = null
        // Routes that show one user's execution, editor, detail, contacts or history send the new
        // user back to the routines root, while root tabs stay. Example: historial?executionId=e1
        // matches through startsWith.
        if (
            currentRoute in setOf("ejecucion", "editor", "detalle", "ayuda-contactos", "pictograma-editor") ||
            currentRoute?.startsWith("historial") == true
        ) {
            navigation.navigate("rutinas") {
                // popUpTo keeps rutinas and removes what is above it, and launchSingleTop avoids
                // pushing a second copy.
                popUpTo("rutinas")
                launchSingleTop = true
            }
        }
    }

    // Opens the companion screen once per account notification event.
    LaunchedEffect(
        processedIdentity,
        session.identity(),
        currentRoute,
        notificationDestination,
        notificationEventId,
    ) {
        val companionEventId = notificationEventId
        // Requires the account route, so the account tab opened by the notification effect comes
        // first. This effect then pushes the companion screen on top of it, once per event id.
        if (
            processedIdentity == session.identity() &&
            session.usuarioActual() != null &&
            currentRoute == "cuenta" &&
            notificationDestination == "account" &&
            companionContent != null &&
            companionEventId != null &&
            companionEventId != handledCompanionNotification
        ) {
            handledCompanionNotification = companionEventId
            navigation.navigate("acompanante") { launchSingleTop = true }
        }
    }

    // Requires the routines route, so history opens on top of rutinas. Example: event ev1 with
    // execution ex1 navigates to historial?executionId=ex1 once, and a later ev1 is ignored.
    LaunchedEffect(processedIdentity, session.identity(), currentRoute, notificationEventId, notificationExecutionId) {
        val eventId = notificationEventId
        val executionId = notificationExecutionId
        if (
            processedIdentity == session.identity() &&
            session.usuarioActual() != null &&
            currentRoute == "rutinas" &&
            eventId != null &&
            eventId != handledHistoryNavigation &&
            executionId != null
        ) {
            handledHistoryNavigation = eventId
            navigation.navigate("historial?executionId=$executionId") {
                launchSingleTop = true
            }
        }
    }

    // Routine screens read the bundled catalog plus the current owner's pictograms through this
    // local.
    CompositionLocalProvider(LocalRoutinePictograms provides pictograms) {
        // The bottom bar and the host receive the same state objects, so a write from either side
        // is seen by the other and by the effects above.
        Scaffold(
        modifier = modifier,
        bottomBar = {
            RutinasNavigationBottomBar(
                route = currentRoute,
                nav = navigation,
                personalDirty = personalEditorDirtyState,
                session = session,
                personalDraftOwner = personalDraftOwnerState,
                personalDraftId = personalDraftIdState,
                scope = scope,
                personalRepository = personalPictograms,
                editorDirty = editorDirtyState,
                editingRoutine = editingRoutineState,
                editorName = editorDraftNameState,
                editorDescription = editorDraftDescriptionState,
                executionManager = executionManager,
                accountRootRequest = accountHomeResetState,
                personalBusy = personalEditorBusyState,
                discardOwner = pendingDestinationIdentityState,
                discardDestination = pendingDestinationState,
                saving = editorBusyState,
                executionBusy = executionStartingState,
                currentExecution = activeExecutionState,
            )()
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        RutinasNavigationHost(
            nav = navigation,
            accountContent = accountContent,
            accountRootRequest = accountHomeResetState,
            companionContent = companionContent,
            session = session,
            history = executionHistory,
            executionManager = executionManager,
            repository = repository,
            templates = routineTemplates,
            access = access,
            detailedRoutine = selectedRoutineState,
            editorDirty = editorDirtyState,
            editingRoutine = editingRoutineState,
            editorName = editorDraftNameState,
            editorDescription = editorDraftDescriptionState,
            scope = scope,
            visibleIdentity = processedIdentityState,
            displayName = displayName,
            executionContactsContent = executionContactsContent,
            pictogramOwner = currentPictogramOwner,
            personalDraftOwner = personalDraftOwnerState,
            personalDraftId = personalDraftIdState,
            personalDirty = personalEditorDirtyState,
            personalRepository = personalPictograms,
            pictograms = pictograms,
            newRoutineId = newRoutineIdState,
            stepHelp = stepHelp,
            status = localStatusState,
            routines = itemsState,
            pendingExecution = pendingLaunchState,
            currentExecution = activeExecutionState,
            executionBusy = executionStartingState,
            pictogramError = personalPictogramErrorState,
            personalBusy = personalEditorBusyState,
            discardOwner = pendingDestinationIdentityState,
            discardDestination = pendingDestinationState,
            saving = editorBusyState,
            executionMessage = messageState,
        )(padding)
    }
    }
}

/**
 * Joins the user's uid, role, both linked uids and creation permission with colons, so a change in
 * any of them counts as a new identity. Each field is printed with toString, a null one as null.
 * Example: uid a, rol b, no linked uids and permission c give a:b:null:null:c. With no user the
 * identity is guest.
 */
internal fun SessionProvider.identity(): String =
    usuarioActual()?.let { user ->
        listOf(user.uid, user.rol, user.usuarioACargoUid, user.tutorVinculadoUid, user.puedeCrearRutinas)
            .joinToString(":")
    } ?: "guest"

/**
 * Returns the uid only for a REGISTRADO session with a non-blank uid. Otherwise it returns null,
 * which leaves the pictogram list to the catalog alone.
 */
internal fun SessionProvider.personalOwner(): String? =
    usuarioActual()?.uid.takeIf { !it.isNullOrBlank() && modo() == ModoSesion.REGISTRADO }

/** The form the route and action files call, over their shared state objects. */
internal suspend fun refreshRoutines(
    repository: RutinasRepository,
    session: SessionProvider,
    routines: MutableState<List<Rutina>>,
    detailedRoutine: MutableState<Rutina?>,
    nav: NavHostController,
    identidadEsperada: String,
): List<Rutina> = refreshRoutines(
    repository, session, { routines.value }, { detailedRoutine.value }, { detailedRoutine.value = it },
    nav, identidadEsperada,
)

/**
 * Lists routines and returns the list the caller should store. The current list is returned when
 * the identity changed during the call or when the result is not a success.
 */
private suspend fun refreshRoutines(
    repository: RutinasRepository,
    session: SessionProvider,
    items: () -> List<Rutina>,
    selectedRoutine: () -> Rutina?,
    setSelectedRoutine: (Rutina?) -> Unit,
    navigation: NavHostController,
    operationIdentity: String,
): List<Rutina> {
    val result = repository.listar()
    // Checked after the suspending call, because the user may have switched while the listing ran.
    if (session.identity() != operationIdentity) return items()
    // On success, the selected routine is re-pointed to its updated copy, matched by id and
    // ownerUid. A selection that was not in the previous list is left untouched. Example: selected
    // r1 owned by o1 was listed, the new list lacks it, so the selection becomes null.
    return (result as? RutinasResult.Success)?.value?.also { updated ->
        val selected = selectedRoutine()?.takeIf { selected ->
            items().any { it.id == selected.id && it.ownerUid == selected.ownerUid }
        } ?: return@also
        setSelectedRoutine(updated.firstOrNull { it.id == selected.id && it.ownerUid == selected.ownerUid })
        // A selected routine that is gone must not stay open as a detail screen.
        if (selectedRoutine() == null && navigation.currentDestination?.route == "detalle") {
            // Pops only when the detail screen is on top. Other screens keep their back stack.
            navigation.popBackStack()
        }
    } ?: items()
}

/**
 * The entry point for other files: the account counter is incremented through the shared state
 * object.
 */
internal fun NavHostController.openRoot(accountRootRequest: MutableState<Int>, tab: HelpiTab) =
    openRoutineRoot(this, { accountRootRequest.value += 1 }, tab)

/** Opens a root tab with a single copy on the back stack. */
private fun openRoutineRoot(
    navigation: NavHostController,
    onAccountHomeRequested: () -> Unit,
    tab: HelpiTab,
) {
    // Incremented before navigating, so this also happens when the account tab is already open.
    if (tab == HelpiTab.ACCOUNT) onAccountHomeRequested()
    // Pops back to rutinas and keeps it, removing the screens stacked above it.
    navigation.popBackStack("rutinas", false)
    // After the pop, rutinas is already on top, so navigating to it again is skipped.
    if (tab == HelpiTab.ROUTINES && navigation.currentDestination?.route == "rutinas") return
    // Other tabs replace everything above the start destination, and launchSingleTop keeps only
    // one copy of the tab.
    navigation.navigate(tab.route) {
        popUpTo(navigation.graph.startDestinationId)
        launchSingleTop = true
    }
}

// Leaving an unsaved editor asks first; leaving an execution clears a guest
// execution before the tab opens.
private fun leaveFor(
    navigation: NavHostController,
    scope: CoroutineScope,
    personalEditorBusy: Boolean,
    personalEditorDirty: Boolean,
    session: SessionProvider,
    setPendingDestinationIdentity: (String) -> Unit,
    setPendingDestination: (HelpiTab) -> Unit,
    discardPersonalDraft: () -> Unit,
    editorBusy: Boolean,
    editorDirty: Boolean,
    setEditingRoutine: (Rutina?) -> Unit,
    setEditorDraftName: (String) -> Unit,
    setEditorDraftDescription: (String) -> Unit,
    executionStarting: Boolean,
    executionManager: EjecucionManager,
    setActiveExecution: (EjecucionSnapshot?) -> Unit,
    onAccountHomeRequested: () -> Unit,
    tab: HelpiTab,
) {
    // Read from the controller at call time rather than from the composed route value.
    val route = navigation.currentDestination?.route
    if (route == "pictograma-editor") {
        // While a pictogram save is running, the request is dropped without showing a dialog.
        if (personalEditorBusy) return
        if (personalEditorDirty) {
            // Stores the destination and the asking identity for the dialog. Navigation waits for
            // confirmation.
            setPendingDestinationIdentity(session.identity())
            setPendingDestination(tab)
            return
        }
        // A draft with no unsaved changes is discarded without asking.
        discardPersonalDraft()
    }
    if (route == "editor") {
        if (editorBusy) return
        if (editorDirty) {
            setPendingDestinationIdentity(session.identity())
            setPendingDestination(tab)
            return
        }
        // A routine editor with no unsaved changes has its draft cleared before leaving.
        setEditingRoutine(null)
        setEditorDraftName("")
        setEditorDraftDescription("")
    }
    // Execution screens are left asynchronously: a guest's execution is cleared first, and the tab
    // opens only if the identity did not change during that call.
    if (route == "ejecucion" || route == "ayuda-contactos") {
        // While an execution is starting, the request to leave is dropped.
        if (executionStarting) return
        scope.launch {
            val operationIdentity = session.identity()
            // Only when there is no current user (a guest) is the execution cleared here.
            if (session.usuarioActual() == null) executionManager.limpiarInvitado()
            if (session.identity() != operationIdentity) return@launch
            setActiveExecution(null)
            openRoutineRoot(navigation, onAccountHomeRequested, tab)
        }
    } else openRoutineRoot(navigation, onAccountHomeRequested, tab)
}

/** The form the route files call: [leaveFor] over their shared state objects. */
internal fun leaveFor(
    nav: NavHostController,
    scope: CoroutineScope,
    personalBusy: MutableState<Boolean>,
    personalDirty: MutableState<Boolean>,
    session: SessionProvider,
    discardOwner: MutableState<String?>,
    discardDestination: MutableState<HelpiTab?>,
    personalDraftOwner: MutableState<String?>,
    personalDraftId: MutableState<String?>,
    personalRepository: PersonalPictogramRepository,
    saving: MutableState<Boolean>,
    editorDirty: MutableState<Boolean>,
    editingRoutine: MutableState<Rutina?>,
    editorName: MutableState<String>,
    editorDescription: MutableState<String>,
    executionBusy: MutableState<Boolean>,
    executionManager: EjecucionManager,
    currentExecution: MutableState<EjecucionSnapshot?>,
    accountRootRequest: MutableState<Int>,
    destination: HelpiTab,
): Unit = leaveFor(
    nav, scope, personalBusy.value, personalDirty.value, session,
    { discardOwner.value = it }, { discardDestination.value = it },
    {
        // Discards through the shared state objects, so the host and the bottom bar see the
        // cleared draft.
        rutinasNavigationDiscardPersonalDraft(
            scope, personalDraftOwner, personalDraftId, personalDirty, personalBusy, personalRepository,
        )
    },
    saving.value, editorDirty.value, { editingRoutine.value = it }, { editorName.value = it },
    { editorDescription.value = it }, executionBusy.value, executionManager,
    { currentExecution.value = it }, { accountRootRequest.value += 1 }, destination,
)

/** discardPersonalDraft over the shared state objects: clears the draft, then discards its files. */
internal fun rutinasNavigationDiscardPersonalDraft(
    scope: CoroutineScope,
    draftOwner: MutableState<String?>,
    draftId: MutableState<String?>,
    draftDirty: MutableState<Boolean>,
    actionBusy: MutableState<Boolean>,
    repository: PersonalPictogramRepository,
) {
    // The owner and id are read before clearing. The local state is then cleared at once, without
    // waiting for the repository discard launched after it.
    val owner = draftOwner.value
    val id = draftId.value
    draftId.value = null
    draftOwner.value = null
    draftDirty.value = false
    actionBusy.value = false
    if (owner != null && id != null) {
        scope.launch { repository.discard(owner, id) }
    }
}

// Reloads the routine list on connectivity changes unless the identity changed meanwhile.
private class RoutinesConnectivityCollector(
    private val repository: RutinasRepository,
    private val session: SessionProvider,
    private val setRoutines: (List<Rutina>) -> Unit,
) : FlowCollector<Boolean> {
        /**
         * The emitted connectivity value is not used: every emission triggers a new listing.
         */
        override suspend fun emit(value: Boolean) {
            val operationIdentity = session.identity()
            val refreshed = repository.listar()
            // A result from before a user switch is dropped, and a failed result leaves the list
            // unchanged.
            if (session.identity() != operationIdentity) return
            (refreshed as? RutinasResult.Success)?.value?.let(setRoutines)
        }
    }
