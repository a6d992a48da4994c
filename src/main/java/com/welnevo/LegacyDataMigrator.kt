package com.welnevo

import android.content.Context
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper

/**
 * This Migrator is responsible for migrating key-values and scheduled tasks from the old names in the database to the new ones
 */
internal class LegacyDataMigrator(
    private val taskStore: CachedDataSource,
    private val scheduler: EventStore,
    private val legacyStore: KeyValueStore,
    private val newStore: KeyValueStore,
    private val migrationStore: VersionStore,
    private val databaseHelper: SQLiteOpenHelper,
) {

    /**
     * Returns true only when migration ran. It returns false when no database file exists, the
     * helper already uses the new name, or the done flag is set.
     */
    fun migrate(context: Context): Boolean {
        Logger.debug(TAG, "migrate() called")

        val databasePath = context.getDatabasePath(databaseHelper.databaseName)
        val exists = databasePath.exists()
        Logger.debug(
            TAG, "databaseNameChanged: databasePath: $databasePath, exists: $exists"
        )

        // no need to migrate from new database name to new database name
        val databaseNameChanged = exists &&
            databaseHelper.databaseName != NEW_DATABASE_NAME &&
            !newStore.getBoolean(keyIsLegacyDataMigrationDone)

        if (!databaseNameChanged) {
            Logger.debug(TAG, "Migration already executed, ignore ...")
            return false
        }

        Logger.debug(TAG, "Migration not done yet, will proceed")

        val latestVersion: String? =
            migrationStore.currentVersion()

        // Switch the current version and drop the previous one from the stored versions
        if (latestVersion != DATABASE_VERSION) {
            // Keeps every stored version except the current one. It is written back after the
            // current version is switched to DATABASE_VERSION; a null list is left untouched.
            val databaseVersions = migrationStore.versions()
                ?.filter { it != latestVersion }
            migrationStore.setCurrentVersion(DATABASE_VERSION)
            databaseVersions?.toMutableList()?.let { migrationStore.setVersions(it) }
        }
        // An SQLite failure is logged and swallowed. If copying fields throws, tasks are not
        // migrated, yet the done flag is still set below, so there is no retry.
        try {
            migrateFields()
            migrateTasks()
        } catch (sqlException: SQLiteException) {
            Logger.warn(
                TAG, "Migration encountered an issue: ${sqlException.localizedMessage}"
            )
        }

        // Mark the migration as done
        newStore.putBoolean(keyIsLegacyDataMigrationDone, true)
        return true
    }

    /**
     * This re-schedules all tasks from the legacy task store
     */
    private fun migrateTasks() {
        val legacyTaskList = taskStore.getAll()
        Logger.debug(TAG, "Legacy Task list: $legacyTaskList")
        // Every legacy task is re-added to the scheduler; the legacy store is not cleared.
        legacyTaskList.forEach { legacyTaskData -> scheduler.addTask(legacyTaskData) }
    }

    /**
     * This copies the legacy key-value fields into the new store
     */
    private fun migrateFields() {
        migrateField("sdk_secret")
        migrateField("DEVICE_ID_TIME")
        migrateField("gdpr_consent_given")
        migrateField("last_public_ip")
        migrateField("last_public_ip_time")
        migrateField("last_public_ips")
        migrateField("key_last_location")
        migrateField("sdk_config_json-back")
        migrateField("last_intensive_task_run_time")
        migrateField("last_wifi_bssid")
        migrateField("last_wifi_bssid_timestamp")
        migrateField("device_connection_list")
        migrateField("back")
    }

    /**
     * Keys absent from the legacy store are skipped, so an existing value in the new store is
     * never overwritten with nothing.
     */
    private fun migrateField(fieldKey: String) {
        Logger.debug(TAG, "migrateField() called with: fieldKey = $fieldKey")
        val fieldValue = legacyStore.getString(fieldKey, null)
        if (fieldValue != null) {
            newStore.putString(fieldKey, fieldValue)
        }
    }

    companion object {
        private const val TAG = "LegacyDataMigrator"
        private const val NEW_DATABASE_NAME = "welnevo-database"
        private const val DATABASE_VERSION = "16"
        private const val keyIsLegacyDataMigrationDone = "is_legacy_migration_done"
    }
}
