package com.lorrovo.rutinas.presentation.cuenta

private class AccountRefreshJob(private val viewModel: AccountViewModel) {
    /**
     * Returns true once refresh finishes; a failing refresh throws instead.
     */
    suspend operator fun invoke(): Boolean {
        viewModel.repository.refresh()
        return true
    }
}
