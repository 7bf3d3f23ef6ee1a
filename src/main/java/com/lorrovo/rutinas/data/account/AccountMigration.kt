/*
 * Defines the Room migrations that take the account database from schema 1 to 3. The 1-to-2 step
 * creates the contact, account, credential and attempt tables, then calls
 * installContactConstraints to attach triggers to trusted_contacts. The 2-to-3 step alters
 * tutor_credentials, so it relies on that table having been created by the earlier step. Every
 * statement uses IF NOT EXISTS, so rerunning a step skips objects already present.
 */
package com.lorrovo.rutinas.data.account

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

val ACCOUNT_MIGRATION_1_2 = object : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS trusted_contacts (ownerKey TEXT NOT NULL, id TEXT NOT NULL, name TEXT NOT NULL, phone TEXT NOT NULL, relation TEXT, countryCode TEXT, isPrimary INTEGER NOT NULL, assignedAt INTEGER NOT NULL, PRIMARY KEY(ownerKey, id))")
        // The same phone may appear under different owners but only once per owner, so a duplicate
        // insert fails the unique constraint.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_trusted_contacts_ownerKey_phone ON trusted_contacts(ownerKey, phone)")
        db.execSQL("CREATE TABLE IF NOT EXISTS account_local (ownerKey TEXT NOT NULL PRIMARY KEY, contactsConfigurationComplete INTEGER NOT NULL, localPhoto TEXT, lastEmergencyCallAt INTEGER, updatedAt INTEGER NOT NULL, version INTEGER NOT NULL, displayName TEXT NOT NULL, email TEXT NOT NULL, emailVerified INTEGER NOT NULL, linkedName TEXT, pendingDeletion INTEGER NOT NULL, syncConflict INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE IF NOT EXISTS tutor_credentials (accountId TEXT NOT NULL PRIMARY KEY, passwordHash TEXT NOT NULL, passwordSalt TEXT NOT NULL, updatedAt INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE IF NOT EXISTS sensitive_attempts (accountId TEXT NOT NULL, action TEXT NOT NULL, failedAttempts INTEGER NOT NULL, blockedUntil INTEGER NOT NULL, PRIMARY KEY(accountId, action))")
        // This runs after the CREATE TABLE statements because the triggers refer to
        // trusted_contacts.
        installContactConstraints(db)
    }
}

val SECURITY_MIGRATION_2_3 = object : Migration(2, 3) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // SQLite needs a non-null default to add a NOT NULL column, so existing credential rows
        // get 'USUARIO'.
        db.execSQL("ALTER TABLE tutor_credentials ADD COLUMN updatedBySource TEXT NOT NULL DEFAULT 'USUARIO'")
        db.execSQL("CREATE TABLE IF NOT EXISTS sensitive_action_validations (requestId TEXT NOT NULL PRIMARY KEY, action TEXT NOT NULL, accountId TEXT NOT NULL, actorUid TEXT NOT NULL, status TEXT NOT NULL, failedAttempts INTEGER NOT NULL, blockedUntil INTEGER NOT NULL, createdAt INTEGER NOT NULL, expiresAt INTEGER NOT NULL, usedAt INTEGER, cancelledAt INTEGER, operationConsumedAt INTEGER)")
    }
}

fun installContactConstraints(db: SupportSQLiteDatabase) {
    db.execSQL("CREATE TRIGGER IF NOT EXISTS single_primary_contact_insert BEFORE INSERT ON trusted_contacts WHEN NEW.isPrimary = 1 AND EXISTS (SELECT 1 FROM trusted_contacts WHERE ownerKey = NEW.ownerKey AND isPrimary = 1) BEGIN SELECT RAISE(ABORT, 'Only one primary contact'); END")
    // The id and owner comparison leaves out the row being updated, so saving a contact that is
    // already primary does not abort.
    db.execSQL("CREATE TRIGGER IF NOT EXISTS single_primary_contact_update BEFORE UPDATE ON trusted_contacts WHEN NEW.isPrimary = 1 AND EXISTS (SELECT 1 FROM trusted_contacts WHERE ownerKey = NEW.ownerKey AND isPrimary = 1 AND (ownerKey != OLD.ownerKey OR id != OLD.id)) BEGIN SELECT RAISE(ABORT, 'Only one primary contact'); END")
    // This fires only when a contact moves to another owner, and the move aborts if that owner
    // already holds five.
    db.execSQL("CREATE TRIGGER IF NOT EXISTS max_contacts_update BEFORE UPDATE OF ownerKey ON trusted_contacts WHEN NEW.ownerKey != OLD.ownerKey AND (SELECT COUNT(*) FROM trusted_contacts WHERE ownerKey = NEW.ownerKey) >= 5 BEGIN SELECT RAISE(ABORT, 'Maximum five contacts'); END")
    // The count is taken before the insert, so with four rows the fifth insert succeeds and with
    // five rows the sixth aborts.
    db.execSQL("CREATE TRIGGER IF NOT EXISTS max_contacts BEFORE INSERT ON trusted_contacts WHEN (SELECT COUNT(*) FROM trusted_contacts WHERE ownerKey = NEW.ownerKey) >= 5 BEGIN SELECT RAISE(ABORT, 'Maximum five contacts'); END")
}
