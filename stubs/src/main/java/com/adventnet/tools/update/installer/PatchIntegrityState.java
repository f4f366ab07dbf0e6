// Stand-in for the update-manager library: the outcomes of PatchIntegrityVerifier.
package com.adventnet.tools.update.installer;

public enum PatchIntegrityState {
    SUCCESS,
    SIGNATURE_DOES_NOT_MATCH,
    NO_KEYSTORE_FILE,
    UNSIGNED_OR_TAMPERED
}
