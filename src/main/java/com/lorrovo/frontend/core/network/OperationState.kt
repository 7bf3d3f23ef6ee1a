/*
 * States an operation can be in; each is a singleton except Rejected, which carries a message.
 */
package com.lorrovo.frontend.core.network

sealed interface OperationState {
    data object Idle : OperationState
    data object Sending : OperationState
    data object Confirmed : OperationState
    data object Uncertain : OperationState
    data object Offline : OperationState
    data class Rejected(val message: String) : OperationState
}
