/*
 * Turns a flow of contact books into a flow of account-and-book pairs, attaching one fixed account
 * to every emission.
 */
package com.lorrovo.rutinas.presentation.cuenta

import com.lorrovo.rutinas.domain.model.AccountData
import com.lorrovo.rutinas.domain.model.ContactBook

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ProfileAndBookFlow(
    private val flow: Flow<ContactBook>,
    private val account: AccountData,
) : Flow<Pair<AccountData, ContactBook>> {
    override suspend fun collect(collector: FlowCollector<Pair<AccountData, ContactBook>>) {
        // Each collect call collects the source flow again, wrapping the downstream collector in a
        // new pairing collector.
        flow.collect(ProfileAndBookCollector(collector, account))
    }
}
