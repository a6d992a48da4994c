/*
 * Stores the SDK account in the user database with the username and password encrypted through a
 * Cypher, and hands them back decrypted. Writes wrap the incoming data in EncryptedAccountInfo
 * before its credentials are copied onto an AccountInfo row, and reads wrap the stored row in
 * DecryptedAccountInfo. Both wrappers pass the other fields through unchanged and run the cypher
 * lazily, once per credential field.
 */
package com.zalrobex.sdk.core.repository.sqlite.user.datasource

import android.content.Context
import com.zalrobex.sdk.core.repository.sqlite.user.UserOrmLiteBasicDataSource
import com.zalrobex.sdk.core.repository.sqlite.user.model.AccountInfo
import com.zalrobex.utils.date.WeplanDate
import com.zalrobex.utils.date.WeplanDateUtils
import com.zalrobex.weplansdk.AccountInfoData
import com.zalrobex.weplansdk.Cypher
import com.zalrobex.weplansdk.DefaultCypher
import com.zalrobex.weplansdk.SdkAccount
import com.zalrobex.weplansdk.SdkAccountDataSource

class SqlSdkAccountDataSource(
    context: Context,
    private val cypher: Cypher<String, String> = DefaultCypher()
) : UserOrmLiteBasicDataSource<AccountInfo>(
    context,
    AccountInfo::class.java
),
    SdkAccountDataSource<AccountInfoData> {

    /**
     * The row from getFirst is returned wrapped, so decryption happens only when username or
     * password is first read; when getFirst gives null, so does this.
     */
    override fun get(): AccountInfoData? {
        return getFirst()?.let { DecryptedAccountInfo(cypher, it) }
    }

    /**
     * Always builds a new AccountInfo stamped with the current time, so its credentials are the
     * encrypted form of data, then inserts or updates it.
     */
    fun save(data: AccountInfoData) {
        AccountInfo()(WeplanDateUtils.now()).apply {
            updateCredentials(EncryptedAccountInfo(cypher, data))
        }
            .also { dao.createOrUpdate(it) }
    }

    /**
     * An existing row keeps its stored credentials and only gets the account fields from
     * sdkAccount; without a row, a new one stamped with the current time gets encrypted
     * credentials taken from sdkAccount plus its account fields.
     */
    override fun update(sdkAccount: SdkAccount) {
        val accountInfo = getFirst()
        accountInfo?.updateAccountInfo(sdkAccount)

        val updatedAccountInfo = accountInfo
            ?: AccountInfo()(WeplanDateUtils.now())
                .apply {
                    updateCredentials(EncryptedAccountInfo(cypher, sdkAccount))
                    updateAccountInfo(sdkAccount)
                }

        dao.createOrUpdate(updatedAccountInfo)
    }

    class DecryptedAccountInfo(
        cypher: Cypher<String, String>,
        private val encrypted: AccountInfoData
    ) : AccountInfoData {

        /**
         * Kotlin lazy runs decrypt at most once per wrapper and reuses the result on later reads,
         * unless the call throws, in which case the next read tries again.
         */
        private val usernameLazy = lazy { cypher.decrypt(encrypted.username) }
        private val passwordLazy = lazy { cypher.decrypt(encrypted.password) }

        override val username: String
            get() = decryptedUsername()
        override val password: String
            get() = decryptedPassword()
        override val weplanAccountId: Int
            get() = encrypted.weplanAccountId
        override val creationDate: WeplanDate
            get() = encrypted.creationDate

        override fun isOptIn(): Boolean {
            return encrypted.isOptIn()
        }

        override fun hasValidWeplanAccount(): Boolean {
            return encrypted.hasValidWeplanAccount()
        }

        // CACHE

        private fun decryptedUsername(): String = usernameLazy.value
        private fun decryptedPassword(): String = passwordLazy.value
    }


    class EncryptedAccountInfo(
        cypher: Cypher<String, String>,
        private val original: AccountInfoData
    ) : AccountInfoData {
        /**
         * Mirrors DecryptedAccountInfo: encrypt runs on the first read of each credential and the
         * result is cached for later reads.
         */
        private val usernameLazy = lazy { cypher.encrypt(original.username) }
        private val passwordLazy = lazy { cypher.encrypt(original.password) }

        override val username: String
            get() = encryptedUsername()
        override val password: String
            get() = encryptedPassword()
        override val weplanAccountId: Int
            get() = original.weplanAccountId
        override val creationDate: WeplanDate
            get() = original.creationDate

        override fun isOptIn(): Boolean {
            return original.isOptIn()
        }

        override fun hasValidWeplanAccount(): Boolean {
            return original.hasValidWeplanAccount()
        }

        // CACHE

        private fun encryptedUsername(): String = usernameLazy.value
        private fun encryptedPassword(): String = passwordLazy.value
    }
}
