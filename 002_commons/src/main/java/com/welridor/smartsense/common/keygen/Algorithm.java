/*
 * Key algorithm names; shared keys are labelled with AES.
 */
package com.welridor.smartsense.common.keygen;

public enum Algorithm {
    AES,
    RSA
}
