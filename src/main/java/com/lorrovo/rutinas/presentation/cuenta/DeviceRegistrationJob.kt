package com.lorrovo.rutinas.presentation.cuenta

private class DeviceRegistrationJob(private val viewModel: AccountViewModel) {
    /**
     * Suspends until registration finishes; failures only surface as exceptions.
     */
    suspend operator fun invoke() {
        viewModel.notificationSettings.registerCurrentDevice()
    }
}
