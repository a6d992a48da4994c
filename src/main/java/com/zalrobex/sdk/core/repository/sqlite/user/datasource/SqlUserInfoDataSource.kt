/*
 * Keeps user info entities in the user database, using an OrmLite RuntimeExceptionDao directly
 * instead of the shared base data source.
 */
package com.zalrobex.sdk.core.repository.sqlite.user.datasource

import android.content.Context
import com.zalrobex.sdk.core.database.user.UserDatabaseHelper
import com.zalrobex.sdk.core.repository.sqlite.user.model.UserInfoEntity
import com.zalrobex.utils.logger.Logger.Log
import com.zalrobex.weplansdk.UserInfo
import com.zalrobex.weplansdk.UserInfoDataSource
import com.zalrobex.weplansdk.UserInfoParams
import com.j256.ormlite.dao.RuntimeExceptionDao
import java.sql.SQLException

class SqlUserInfoDataSource(context: Context) : UserInfoDataSource<UserInfoEntity> {

    private val dao: RuntimeExceptionDao<UserInfoEntity, *> = UserDatabaseHelper.getInstance(context).getRuntimeExceptionDao<UserInfoEntity, Int>(
        UserInfoEntity::class.java)

    override fun get(): UserInfoEntity? {
        try {
            // queryForFirst gives the first row the query returns, or null when the table is
            // empty.
            return dao.queryBuilder().queryForFirst()
        } catch (e: SQLException) {
            Log.error(e, "Error trying to get if data is empty")
        }
        return null
    }

    fun update(data: UserInfoEntity) {
        dao.createOrUpdate(data)
    }

    fun update(userInfo: UserInfo) {
        // The UserInfo must actually be a UserInfoEntity, otherwise the cast throws
        // ClassCastException.
        return update(userInfo as UserInfoEntity)
    }

    fun create(userInfo: UserInfoParams) {
        // Builds a new entity from the params and inserts or updates it through the DAO.
        dao.createOrUpdate(UserInfoEntity()(userInfo))
    }
}
