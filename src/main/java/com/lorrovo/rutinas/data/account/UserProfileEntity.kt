package com.lorrovo.rutinas.data.account

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Table listed by RutinaDatabase; it only holds its key. */
@Entity(tableName = "user_profile")
data class UserProfileEntity(
    @PrimaryKey val id: String
)
