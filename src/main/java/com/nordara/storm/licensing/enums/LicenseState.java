/*
 * Five licence states, declared as bare constants with no behaviour.
 */
package com.nordara.storm.licensing.enums;

public enum LicenseState {
    NOT_INITIALIZED, CHECKING, VALID, INVALID, EXPIRED
}
