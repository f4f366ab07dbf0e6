// Stand-in for the update-manager library: checks a signed archive against a keystore.
package com.adventnet.tools.update.installer;

import com.zoho.tools.CertificateUtil;

import java.security.CodeSigner;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.List;

public class PatchIntegrityVerifier {

    /**
     * SUCCESS when every signed entry has a signer whose certificate chain holds a certificate
     * that the keystore keystoreDir/calvodex.keyStore trusts.
     */
    public static PatchIntegrityState verifyPatch(String archive, String keystoreDir, String password) throws Exception {
        if (!CertificateUtil.isKeyStoreExists(keystoreDir)) {
            return PatchIntegrityState.NO_KEYSTORE_FILE;
        }
        KeyStore keyStore = CertificateUtil.loadKeyStore(keystoreDir, password);
        List<CodeSigner[]> entrySigners = JarSignerUtils.getEntrySigners(archive);
        if (entrySigners == null) {
            return PatchIntegrityState.UNSIGNED_OR_TAMPERED;
        }
        for (CodeSigner[] signers : entrySigners) {
            boolean isTrusted = false;
            for (CodeSigner signer : signers) {
                isTrusted |= isChainTrusted(signer.getSignerCertPath().getCertificates(), keyStore);
            }
            if (!isTrusted) {
                return PatchIntegrityState.SIGNATURE_DOES_NOT_MATCH;
            }
        }
        return PatchIntegrityState.SUCCESS;
    }

    /**
     * Walks the chain from the signer up: each certificate must be trusted, or issued by the next
     * one.
     */
    private static boolean isChainTrusted(List<? extends Certificate> chain, KeyStore keyStore) throws Exception {
        for (int i = 0; i < chain.size(); i++) {
            if (keyStore.getCertificateAlias(chain.get(i)) != null) {
                return true;
            }
            if (i + 1 == chain.size()) {
                return false;
            }
            try {
                chain.get(i).verify(chain.get(i + 1).getPublicKey());
            } catch (GeneralSecurityException e) {
                return false;
            }
        }
        return false;
    }
}
