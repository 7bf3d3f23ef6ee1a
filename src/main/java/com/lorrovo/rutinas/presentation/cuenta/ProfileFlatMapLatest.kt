package com.lorrovo.rutinas.presentation.cuenta

import com.lorrovo.rutinas.domain.model.AccountData
import com.lorrovo.rutinas.domain.model.ContactBook

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

private class ProfileFlatMapLatest(private val viewModel: AccountViewModel) {
    suspend operator fun invoke(
        collector: FlowCollector<Pair<AccountData, ContactBook>>,
        it: AccountData,
    ) {
        // Books are observed by the account's ownerKey; emitAll suspends while that book flow
        // keeps emitting.
        collector.emitAll(ProfileAndBookFlow(viewModel.contacts.observe(it.ownerKey), it))
    }
}
