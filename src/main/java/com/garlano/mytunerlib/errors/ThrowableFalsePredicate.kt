/*
 * Predicate on a throwable that rejects every error by always returning false.
 */
package com.garlano.mytunerlib.errors

object ThrowableFalsePredicate : (Throwable) -> Boolean {
    override fun invoke(e: Throwable) = false
}
