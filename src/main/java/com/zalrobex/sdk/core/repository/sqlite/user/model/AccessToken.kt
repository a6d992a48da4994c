/*
 * Stores one access token row in the access_token table through ORMLite and exposes it as
 * AccessTokenInfo. A new instance is tied to its owning AccountInfo by calling it as a function.
 * updateToken copies the token, refresh token, expiry and type from another AccessTokenInfo. Both
 * change the object in place, and the call form returns the same instance, so the two can be
 * chained before saving.
 */
package com.zalrobex.sdk.core.repository.sqlite.user.model

import com.zalrobex.utils.date.WeplanDate
import com.zalrobex.weplansdk.AccessTokenInfo
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

@DatabaseTable(tableName = "access_token")
internal class AccessToken: AccessTokenInfo, (AccountInfo) -> AccessToken {
    object Field {
        const val ID = "_id"
        const val ID_ACCOUNT_INFO = "id_account_info"
        const val TOKEN = "token"
        const val REFRESH_TOKEN = "refresh_token"
        const val EXPIRE_TIME = "expire_time"
        const val TYPE = "type"
    }

    @DatabaseField(columnName = Field.ID, allowGeneratedIdInsert = true, generatedId = true)
    var id: Int = 0; private set

    /**
     * Foreign column that holds the linked AccountInfo's id; it is declared not null, so invoke
     * must run before the row is inserted.
     */
    @DatabaseField(columnName = Field.ID_ACCOUNT_INFO, foreign = true, canBeNull = false)
    private var accountInfo: AccountInfo? = null

    @DatabaseField(columnName = Field.REFRESH_TOKEN)
    override var refreshToken: String? = null; private set

    @DatabaseField(columnName = Field.TOKEN)
    override var token: String? = null; private set

    @DatabaseField(columnName = Field.EXPIRE_TIME)
    private var expireTimeInMillis: Long = 0

    @DatabaseField(columnName = Field.TYPE)
    override var type: String? = null; private set

    override val expireTime: WeplanDate get() = WeplanDate(expireTimeInMillis)

    override fun invoke(accountInfo: AccountInfo): AccessToken {
        this.accountInfo = accountInfo
        return this
    }

    override fun hasExpired(): Boolean = super.hasExpired()

    fun updateToken(accessToken: AccessTokenInfo) {
        this.token = accessToken.token
        this.refreshToken = accessToken.refreshToken
        this.expireTimeInMillis = accessToken.expireTime.millis
        this.type = accessToken.type
    }
}
