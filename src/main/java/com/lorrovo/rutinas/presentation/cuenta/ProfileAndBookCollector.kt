package com.lorrovo.rutinas.presentation.cuenta

import com.lorrovo.rutinas.domain.model.AccountData
import com.lorrovo.rutinas.domain.model.ContactBook

import kotlinx.coroutines.flow.FlowCollector

// Pairs every emitted contact book with the account it belongs to.
internal class ProfileAndBookCollector(
    private val collector: FlowCollector<Pair<AccountData, ContactBook>>,
    private val account: AccountData,
) : FlowCollector<ContactBook> {
    /**
     * Each book is passed on paired with the same fixed account given at construction.
     */
    override suspend fun emit(value: ContactBook) {
        collector.emit(account to value)
    }
}
