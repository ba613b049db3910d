package com.solrilor.provider;

import com.solrilor.nfast.marshall.M_Cmd_Reply_ChannelUpdate;
import com.solrilor.nfast.marshall.M_Reply;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.MacSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

// All mac algorithms are implemented in a
// similar way. The sub-classes only
// implement the constructor
public abstract class nCMac extends MacSpi {
    Channel  channel;
    nCKey    key;
    long     mech;
    int      macLen;
    String[] algname;

    /**
     * Cloning always fails, so callers cannot copy a MAC in progress.
     */
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException("Clone is not supported by the solriLorKM at present.");
    }

    /**
     * The channel exists only after at least one update. Calling this before any update throws
     * instead of producing a MAC over empty input.
     */
    protected byte[] engineDoFinal() {
        if (channel == null) {
            throw new RuntimeException("ASSERT: An attempt was made to obtain the MAC before any bytes had been past in");
        }

        M_Reply response;

        response = channel.update(null, true, false);

        return ((M_Cmd_Reply_ChannelUpdate)response.reply).output.value;
    }

    protected int engineGetMacLength() {
        return this.macLen;
    }

    /**
     * The next update opens a fresh channel with the same key.
     */
    protected void engineReset() {
        if (channel != null) {
            channel.close();
            channel = null;
        }
    }

    protected void engineUpdate(byte input) {
	engineUpdate(new byte[] {input}, 0, 1);
    }

    /**
     * Opens the channel lazily on the first update. engineInit must therefore have set key before
     * any update.
     */
    protected void engineUpdate(byte[] input,
			      int offset,
			      int len)
    {
        if (channel == null) {
            channel = new Channel();
            channel.open(this.mech, 3L, key.getKeyID(), null);
        }

        channel.update(input, offset, len);
    }

    protected void engineInit(Key key,
                              AlgorithmParameterSpec params)
        throws InvalidKeyException,
               InvalidAlgorithmParameterException
    {
        // Parameters must be null. The key must be a SecretKey whose algorithm exactly equals one
        // of the algname entries. Keys that already live on the module are used as they are; any
        // other key is imported under the first name, the one the import knows.
        if (params != null) {
            throw new InvalidAlgorithmParameterException(this.algname[0] + " doesn't require an AlgorithmParameterSpec.");
        }
        if (!(key instanceof SecretKey)) {
            throw new InvalidKeyException(this.algname[0] + " only accepts SecretKeys of type " + this.algname[0] + ". The key supplied was not a SecretKey.");
        }
        boolean isOk = false;
        for (int i = 0; i < this.algname.length; i++) {
            if (key.getAlgorithm().equals(this.algname[i])) {
                isOk = true;
            }
        }
        if (!isOk) {
            throw new InvalidKeyException(this.algname[0] + " only accepts SecretKeys of type " + this.algname[0] + ". The key supplied was of type " + key.getAlgorithm());
        }
        // Start afresh: a channel opened by updates under the previous key is closed.
        engineReset();
        // Import the key
        if (key instanceof nCKey) {
            this.key = (nCKey) key;
        } else {
            this.key = new nCImportedKey(key.getAlgorithm().equals(this.algname[0]) ? key :
                                         new SecretKeySpec(key.getEncoded(), this.algname[0]));
        }
    }
}
