/*
 * Reads, deletes and rewrites the stored access token row through the DAO inherited from the user
 * database base data source.
 */
package com.zalrobex.sdk.core.repository.sqlite.user.datasource

import android.content.Context
import com.zalrobex.sdk.core.repository.sqlite.user.UserOrmLiteBasicDataSource
import com.zalrobex.sdk.core.repository.sqlite.user.model.AccessToken
import com.zalrobex.utils.logger.Logger.Log
import com.zalrobex.weplansdk.AccessTokenDataSource
import com.zalrobex.weplansdk.AccessTokenInfo
import java.sql.SQLException

class OldAccessTokenDataSource(context: Context) :
        UserOrmLiteBasicDataSource<AccessToken>(context, AccessToken::class.java),
        AccessTokenDataSource<AccessToken> {

    override fun get(): AccessToken? {
        return try {
            // Sorting id_account_info descending makes queryForFirst return the row with the
            // highest value, and an empty table gives null.
            dao.queryBuilder().orderBy("id_account_info", false).queryForFirst()
        } catch (e: SQLException) {
            Log.error(e, "Error getting CellData")
            null
        }
    }

    override fun remove(token: AccessToken) {
        dao.delete(token)
    }

    fun save(data: Pair<*, *>) {
        val token = get()
        // The pair's second element must be an AccessTokenInfo, otherwise the cast throws
        // ClassCastException.
        token?.updateToken(data.second as AccessTokenInfo)
        dao.createOrUpdate(token)
    }
}
