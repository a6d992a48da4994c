/*
 * Validated value pair that is valid only when both the inherited primary value and secondaryValue
 * are non-null and non-empty; a string of only spaces still passes.
 */
package com.welnevo;

import android.text.TextUtils;

public final class NonBlankPair extends ValidatedValue {
    public String secondaryValue;

    public NonBlankPair(String primary, String secondary) {
        super(primary);
        this.secondaryValue = secondary;
    }

    @Override
    public final boolean isValid() {
        return !TextUtils.isEmpty(super.value) && !TextUtils.isEmpty(this.secondaryValue);
    }
}
