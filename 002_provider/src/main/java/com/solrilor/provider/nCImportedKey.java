/*
 * Wraps a software key once its material has been imported into the module, pairing it with the
 * resulting module key ID. The constructor picks a permission value from the key's type or
 * algorithm name, and rejects anything unlisted with InvalidKeyException before importing. It then
 * imports the key data with that value. The standard Key methods delegate to the software key,
 * getKeySize asks the module once and caches the answer, and finalize destroys the module key.
 */
package com.solrilor.provider;

import com.solrilor.nfast.marshall.Debug;
import com.solrilor.nfast.marshall.M_Cmd_Args_GetKeyInfoEx;
import com.solrilor.nfast.marshall.M_Cmd_Reply_GetKeyInfoEx;
import com.solrilor.nfast.marshall.M_Command;
import com.solrilor.nfast.marshall.M_KeyHashAndMech;
import com.solrilor.nfast.marshall.M_KeyID;
import com.solrilor.nfast.marshall.M_Reply;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;

// Wraps a software key that has been imported into the solriLor module.

class nCImportedKey implements nCKey, java.security.Key {

    Key     softkey;
    /**
     * Module handle returned by the import; getKeyID, getKeySize and finalize all use it.
     */
    M_KeyID id;

    long    perms;
    /**
     * -1 means not yet fetched; getKeySize fills it on the first call.
     */
    int     keysize = -1;

    public byte[] getEncoded() {
        return softkey.getEncoded();
    }

    public String getFormat() {
        return softkey.getFormat();
    }

    public String getAlgorithm() {
        return softkey.getAlgorithm();
    }

    public M_KeyID getKeyID() {
        return id;
    }

    /**
     * No signer is recorded for an imported key, so callers get null.
     */
    public M_KeyHashAndMech getSigner() {
        return null;
    }

    /**
     * The first call sends command 129 with this key's ID and caches the reply's length field cast
     * to int; later calls skip the module.
     */
    public int getKeySize() {
        if (keysize != -1) {
            return keysize;
        }

        M_Command    command;
        M_Reply      response;

        M_Cmd_Args_GetKeyInfoEx getKeyInfoExArgs;

        command = new M_Command();
        getKeyInfoExArgs = new M_Cmd_Args_GetKeyInfoEx();

        command.cmd = 129L;
        command.args = getKeyInfoExArgs;
        getKeyInfoExArgs.key = id;

        response = Utils.transact(command);

        return keysize =
            (int)((M_Cmd_Reply_GetKeyInfoEx)response.reply).length.value;
    }

    protected void finalize() throws Throwable {
        int debugCall = Utils.getDebug().debugFunc(this, "finalize");
        // super.finalize runs first, then the module key is destroyed; a RuntimeException from
        // either is reported and rethrown, skipping debugFuncEnd.
        try {
        super.finalize();
        Utils.destroy(this.id);
    } catch (RuntimeException e) {
        Utils.getDebug().debugFuncException(debugCall, e);
        throw e;
    }
    Utils.getDebug().debugFuncEnd(debugCall, null);
    }

    public nCImportedKey(Key softkey) throws InvalidKeyException {
        int debugCall = Utils.getDebug().debugFunc(this, "nCImportedKey", softkey);

        // Pick the import permissions from the kind of key
        try {
        // Checks run in this order and the first match wins; an RSAPrivateKey, for example, gets
        // 13695.
        if (softkey instanceof DSAPrivateKey) {
            perms =
                12415L;
        }
        else if (softkey instanceof DSAPublicKey) {
                perms =
                8829L;
        }
        else if (softkey instanceof DHPublicKey) {
                perms =
                8317L;
        }
        else if (softkey instanceof DHPrivateKey) {
                perms =
                9597L;
        }
        else if (softkey instanceof RSAPrivateKey) {
                perms = 
                13695L;
        }
        else if (softkey instanceof RSAPublicKey) {
                perms =
                9981L;
        }
        else if (softkey instanceof SecretKey &&
             (softkey.getAlgorithm().equals("DESede") ||
              softkey.getAlgorithm().equals("TripleDES") ||
              softkey.getAlgorithm().equals("Triple-DES") ||
              softkey.getAlgorithm().equals("DES3") ||
              softkey.getAlgorithm().equals("Rijndael") ||
              softkey.getAlgorithm().equals("AES") ||
              softkey.getAlgorithm().equals("DES") ||
              softkey.getAlgorithm().equals("DES2") ||
              softkey.getAlgorithm().equals("CAST") ||
              softkey.getAlgorithm().equals("CAST128") ||
              softkey.getAlgorithm().equals("CAST256") ||
              softkey.getAlgorithm().equals("Blowfish") ||
              softkey.getAlgorithm().equals("Serpent") ||
              softkey.getAlgorithm().equals("Twofish") ||
              softkey.getAlgorithm().equals("ArcFour") ||
              softkey.getAlgorithm().equals("RC4")
             )
            ) {
                // Secret-key names are compared exactly and case-sensitively, so "AES" gets 9727
                // but "aes" matches neither list and reaches the exception.
                perms =
                9727L;
        }
        else if (softkey instanceof SecretKey &&
                 (softkey.getAlgorithm().equals("HmacSHA1") ||
                  softkey.getAlgorithm().equals("HmacMD5") ||
                  softkey.getAlgorithm().equals("HmacTiger") ||
                  softkey.getAlgorithm().equals("HmacMD2") ||
                  softkey.getAlgorithm().equals("HmacTiger") ||
                  softkey.getAlgorithm().equals("HmacRIPEMD160") ||
                  softkey.getAlgorithm().equals("HmacSHA256") ||
                  softkey.getAlgorithm().equals("HmacSHA384") ||
                  softkey.getAlgorithm().equals("HmacSHA512")
                 )
                ) {
                perms =
                12925L;
        } else {
            // Nothing has been imported yet, so rejecting here leaves no module key behind.
            throw new InvalidKeyException("In nCImportedKey with key class - " + softkey.getClass().getName() +
                                                        ", algorithm " + softkey.getAlgorithm());
        }

        // Set only after the type is accepted, just before the import.
        this.softkey = softkey;

        // The import uses the perms chosen above; the null check below only decides whether the
        // debug message is written.
        this.id = Utils.importKey(Utils.getKeyData(this.softkey), perms);
        if (this.id != null) {
            Utils.getDebug().reportDebugMessage(Debug.MESS_RESOURCES,
                                                "created imported keyid "+this.id.value);
            }
        }
    catch (RuntimeException e) {
    // Both exception kinds are reported to the debug facility and rethrown unchanged; debugFuncEnd
    // runs only on success.
    Utils.getDebug().debugFuncException(debugCall, e);
        throw e;
    } catch (InvalidKeyException e) {
        Utils.getDebug().debugFuncException(debugCall, e);
            throw e;
    }
    Utils.getDebug().debugFuncEnd(debugCall, this);
    }
}
