/*
 * Interface with no methods; radioListDetail returns true only for FilterSelectedId instances.
 */
package com.garlano.mytunerlib;

public interface AlarmIvSpBlurredBg {
}
