/*
 * Runs as a scheduled task after an app upgrade, but only when the API level supports the SDK. It
 * first migrates legacy data. If the migrator returns true, it closes and deletes the SDK
 * database, resets the service and restarts the task scheduler. The migrator is built lazily from
 * the component graph and cached back on sdkComponent, so later runs reuse the same instance.
 * Afterwards the SDK is initialised again, but only when the feature flag is enabled and an API
 * key is stored.
 */
package com.welnevo

import com.welnevo.sdk.domain.WelneVoSdk

internal class PokeSdkAfterAppUpgradeCommand(
    private val sdkComponent: SdkComponents
) : ScheduledTask {

    override fun run() {
        if (sdkComponent.apiLevelSupport().isSdkSupported) {
            Logger.debug("PokeTheSdkAfterAnAppUpgradeCommand", "running PokeTheSdkAfterAnAppUpgradeCommand command")

            // A cached migrator is reused when present. Otherwise one is assembled over a
            // RawDatabaseDataSource on the database helper and stored through also.
            val legacyDataMigrator = sdkComponent.legacyDataMigrator
                ?: sdkComponent.databaseDataSourceFactory().let {
                    Logger.debug("DatabaseDataSourceFactory", "Using RawDatabaseDataSource")
                    val dataSource = RawDatabaseDataSource(it.sdkComponents.databaseHelper())
                    val tableMapper = TableMapper(dataSource, sdkComponent.tableNameProvider())
                    LegacyDataMigrator(
                        LegacyDataReader(dataSource, sdkComponent.resultMapper(), sdkComponent.jsonParser()),
                        sdkComponent.resultRepository(),
                        tableMapper,
                        sdkComponent.taskRepository(),
                        sdkComponent.configRepository(),
                        sdkComponent.databaseHelper()
                    )
                }.also { migrator ->
                    sdkComponent.legacyDataMigrator = migrator
                }

            val applicationContext = sdkComponent.application().applicationContext

            // Only a true result drops the old database and restarts the service and scheduler. A
            // false result leaves existing data and running state untouched.
            if (legacyDataMigrator.migrate(applicationContext)) {
                val sdkDbHelper = sdkComponent.databaseHelper()

                try {
                    // The helper is closed before the file is deleted. A failure in either call is
                    // only logged, and the reset and restart below still run.
                    sdkDbHelper.close()
                    applicationContext.deleteDatabase(sdkDbHelper.databaseName)
                } catch (e: Exception) {
                    Logger.logException("PokeTheSdkAfterAnAppUpgradeCommand", e)
                }

                (sdkComponent.service() as SdkService).reset()
                sdkComponent.taskScheduler().restart()
            }

            val apiKeyStore = sdkComponent.apiKeyStore()
            val shouldRun = (sdkComponent.featureFlags() as FeatureFlags).isEnabled()
            val apiKey = apiKeyStore.readApiKey()
            // A disabled flag or a missing key skips initialisation silently.
            if (shouldRun && apiKey != null) {
                Logger.debug("InitialiseSdkCommand", "running InitialiseSdkCommand command")
                val context = sdkComponent.application()
                Logger.debug("InitialiseSdkCommand", "DEVICE_ID_TIME: ${WelneVoSdk.getResettableId(context)}")
                SdkInitialiser.initialise(context, apiKey)
            }
        } else {
            Logger.warn(
                "PokeTheSdkAfterAnAppUpgradeCommand",
                "Not running PokeTheSdkAfterAnAppUpgradeCommand. This Android API is too low to run SDK."
            )
        }
    }
}
