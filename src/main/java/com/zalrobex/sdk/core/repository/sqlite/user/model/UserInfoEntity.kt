/*
 * Persists the user's gender, age range and birthday in the user_info table through ORMLite, along
 * with a sync flag. Both invoke and update replace the three values and clear the flag. Any change
 * therefore shows as unsent through hasBeenSent until updateSyncStatus(true) is called.
 */
package com.zalrobex.sdk.core.repository.sqlite.user.model

import com.zalrobex.weplansdk.AgeRange
import com.zalrobex.weplansdk.GenderType
import com.zalrobex.weplansdk.UserInfo
import com.zalrobex.weplansdk.UserInfoParams
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

@DatabaseTable(tableName = "user_info")
internal class UserInfoEntity: UserInfo, (UserInfoParams) -> UserInfoEntity {

    object Field {
        const val ID = "_id"
        const val GENDER = "gender"
        const val AGE_RANGE = "age_range"
        const val BIRTHDAY = "birthday"
        const val SYNC = "sync"
    }

    @DatabaseField(columnName = Field.ID, allowGeneratedIdInsert = true, generatedId = true)
    var id: Int = 0

    /**
     * Stores GenderType.id. The JVM setter is named setGender, and gender converts the id back
     * through GenderType.fromId on each read.
     */
    @DatabaseField(columnName = Field.GENDER)
    @set:JvmName("setGender")
    var genderId: Int = GenderType.UNKNOWN.id

    /**
     * Same scheme for AgeRange, with a JVM setter named setAgeRange.
     */
    @DatabaseField(columnName = Field.AGE_RANGE)
    @set:JvmName("setAgeRange")
    var ageRangeId: Int = AgeRange.Unknown.id

    @DatabaseField(columnName = Field.BIRTHDAY)
    var birthday: Int = 0

    /**
     * False means the current values have not yet been marked as sent.
     */
    @DatabaseField(columnName = Field.SYNC)
    var sync: Boolean = false

    override val gender: GenderType get() = GenderType.fromId(genderId)

    override val ageRange: AgeRange get() = AgeRange.fromId(ageRangeId)

    override val ageBirth: Int get() = this.birthday

    override fun hasBeenSent(): Boolean = this.sync

    override fun invoke(userInfoParams: UserInfoParams): UserInfoEntity {
        this.genderId = userInfoParams.gender.id
        this.ageRangeId = userInfoParams.ageRange.id
        this.birthday = userInfoParams.ageBirth
        this.sync = false

        return this
    }

    override fun update(gender: GenderType, ageRange: AgeRange, birthday: Int) {
        this.genderId = gender.id
        this.ageRangeId = ageRange.id
        this.birthday = birthday
        this.sync = false
    }

    override fun updateSyncStatus(sync: Boolean) {
        this.sync = sync
    }
}
