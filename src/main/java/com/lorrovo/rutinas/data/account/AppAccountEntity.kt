package com.lorrovo.rutinas.data.account

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Table listed by RutinaDatabase; it only holds its key. */
@Entity(tableName = "app_account")
data class AppAccountEntity(
    @PrimaryKey val id: String
)
