package com.lorrovo.rutinas

import androidx.work.Configuration
import com.google.firebase.FirebaseApp
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper

/**
 * The application Robolectric starts in place of the manifest's HelpiRutinasApp (it takes
 * Test<ApplicationName> when there is one). Robolectric does not install the manifest's content
 * providers before Application.onCreate, so neither FirebaseInitProvider nor WorkManager's
 * InitializationProvider has run when HelpiRutinasApp.onCreate checks the Firebase project and
 * schedules its work: this does what those providers do first (Firebase from the app's own
 * google-services values; WorkManager as the test one, whose work BackgroundWork runs).
 */
class TestHelpiRutinasApp : HelpiRutinasApp() {
    override fun onCreate() {
        FirebaseApp.initializeApp(this)
        WorkManagerTestInitHelper.initializeTestWorkManager(this, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        super.onCreate()
    }
}
