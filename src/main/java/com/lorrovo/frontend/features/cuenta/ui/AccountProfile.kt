/*
 * Account details that default to a guest profile: every field is null except guest, which is
 * true.
 */
package com.lorrovo.frontend.features.cuenta.ui

import com.lorrovo.frontend.core.auth.Rol

data class AccountProfile(
    val name: String? = null,
    val guest: Boolean = true,
    val rol: Rol? = null,
    val photoPath: String? = null,
    val companionName: String? = null
)
