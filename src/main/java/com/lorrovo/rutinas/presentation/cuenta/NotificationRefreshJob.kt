package com.lorrovo.rutinas.presentation.cuenta

private class NotificationRefreshJob(private val viewModel: AccountViewModel) {
    /**
     * Returns true once refresh finishes; a failing refresh throws instead.
     */
    suspend operator fun invoke(): Boolean {
        viewModel.notificationSettings.refresh()
        return true
    }
}
