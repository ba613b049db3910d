/*
 * Wraps a key-management Key as a JCA key object: subclasses supply the algorithm name, while this
 * class lazily fetches module key IDs, caches them, and derives encoding, format, size and public
 * data from them. getKeyID sends PublicKey subclasses to the public key ID and every other key to
 * a merged key ID. A static MemTable maps each instance's serial id to its Key, so several
 * wrappers can share one Key, as a generated RSA pair does. The Key, its public half and its card
 * set are unloaded only when the last wrapper holding that Key discards it. A Key must be set
 * before any key ID lookup, because those lookups dereference key.
 */
package com.solrilor.provider.km;

import com.solrilor.km.marshall.NFKM_Key;
import com.solrilor.km.nfkm.CardSet;
import com.solrilor.km.nfkm.Key;
import com.solrilor.nfast.NFException;
import com.solrilor.nfast.marshall.Debug;
import com.solrilor.nfast.marshall.M_Cmd_Args_GetKeyInfoEx;
import com.solrilor.nfast.marshall.M_Cmd_Reply_GetKeyInfoEx;
import com.solrilor.nfast.marshall.M_Command;
import com.solrilor.nfast.marshall.M_KeyHashAndMech;
import com.solrilor.nfast.marshall.M_KeyID;
import com.solrilor.nfast.marshall.M_KeyType_Data;
import com.solrilor.provider.Utils;
import com.solrilor.provider.nCBadStateException;
import com.solrilor.provider.nCCommunicationException;
import com.solrilor.provider.nCKey;
import com.solrilor.provider.nCRuntimeException;

import java.security.PublicKey;

public abstract class KMKey implements nCKey {
    /**
     * Shared by all instances and maps each serial id to the Key it wraps; rmObject reads it to
     * tell whether another instance still holds the same Key.
     */
    private static MemTable keys = new MemTable();
    private static MemTable cardsets = new MemTable();
    /**
     * Source of serial ids: it starts at 0 and goes up by one for each constructed instance.
     */
    private static int nextID = 0;
    /**
     * This instance's MemTable key. The same Integer object is passed to every put and remove,
     * which MemTable's identity comparison requires.
     */
    private Integer id;
    private Key key;
    private M_KeyType_Data publicKeyData;
    /**
     * Cached merged key ID, set by getMergedKeyID and cleared by destroyKeyID and discardKey;
     * while it is non-null, isLoaded is true.
     */
    private M_KeyID kid;
    /**
     * Cached public key ID from getPublicKeyID; only discardKey clears it.
     */
    private M_KeyID publicKid;
    /**
     * Filled on the first getFormat call and kept after that.
     */
    private String format = null;

    private final int getNextID() {
        return (nextID++);
    }

    /**
     * The named class must be a KMKey subclass with a no-argument constructor this package can
     * reach; a class that is not found becomes a RuntimeException.
     */
    public static KMKey getInstance(String className, Key key) {
        try {
            return getInstance(Class.forName(className), key);
        } catch (ClassNotFoundException e) {
            throw (new RuntimeException("ASSERT: ClassNotFoundException in KMKey.getInstance: " + e.getMessage()));
        }
    }

    /**
     * The reflective instantiation assigns the serial id, and set then registers the Key.
     * Instantiation and access failures are rethrown as RuntimeException, and a class that is not
     * a KMKey fails the cast.
     */
    static KMKey getInstance(Class c, Key key) {
        KMKey newKey;

        try {
            newKey = (KMKey)c.newInstance();
            newKey.set(key);
            return newKey;
        } catch (InstantiationException e) {
            throw (new RuntimeException("ASSERT: InstantiationException in KMKey.getInstance: " + e.getMessage()));
        } catch (IllegalAccessException e) {
            throw (new RuntimeException("ASSERT: IllegalAccessException in KMKey.getInstance: " + e.getMessage()));
        }
    }

    /**
     * Fetches the encoding from Utils on every call, using the ID chosen by getKeyID; unlike
     * getFormat, the result is not cached.
     */
    public byte[] getEncoded() {
        return Utils.getEncoded(getKeyID());
    }

    public String getFormat() {
        if (format == null)
            format = Utils.getFormat(getKeyID());
        return format;
    }

    public boolean equals(Object obj) {
        int id ;
        id= Utils.getDebug().debugFunc(this, "equals", obj);
        NFKM_Key rhs, lhs;
        boolean ret;

        // Compares the classes. Equality is then decided by the hash of the underlying key data.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        KMKey k = (KMKey) obj;

        // A wrapper without a Key equals nothing, not even another empty wrapper of the same
        // class.
        if ((k.key == null) || (key == null))
            return false;

        rhs = k.key.getData();
        lhs = key.getData();

        // Wrappers around two distinct Key objects are still equal when their key data hashes
        // match.
        ret = rhs.hash.equals(lhs.hash);

        Utils.getDebug().debugFuncEnd(id, null, new Boolean(ret));
        return ret;
    }

    /**
     * Made from the hash of the underlying key data, as equals compares it.
     */
    public int hashCode() {
        // A wrapper with no Key hashes to 0.
        return (key == null) ? 0 : key.getData().hash.hashCode();
    }

    public M_KeyID getKeyID() {
        int id = Utils.getDebug().debugFunc(this, "getKeyID");
        M_KeyID k = null;

        // PublicKey subclasses use only the public key ID. All other keys use the merged ID that
        // key.mergeKeyIDs supplies, and both IDs are cached after the first lookup.
        if (this instanceof PublicKey) {
            k = getPublicKeyID();
        } else {
            k = getMergedKeyID();
        }
        Utils.getDebug().debugFuncEnd(id, null, k);
        return k;
    }

    public M_KeyHashAndMech getSigner() {
        return null;
    }

    /**
     * Sends one GetKeyInfoEx transaction naming this key's ID and returns the reply's length,
     * narrowed to int. Each call goes back to the module.
     */
    public int getKeySize() {
        M_Command cmd;
        M_Cmd_Args_GetKeyInfoEx args;
        M_Cmd_Reply_GetKeyInfoEx rep;

        cmd = new M_Command();
        args = new M_Cmd_Args_GetKeyInfoEx();
        cmd.cmd = 129L;
        cmd.args = args;
        args.key = getKeyID();

        // The reply is cast to the GetKeyInfoEx reply type, so the command set above has to
        // produce that reply.
        rep = (M_Cmd_Reply_GetKeyInfoEx)Utils.transact(cmd).reply;
        return (int)rep.length.value;
    }

    /**
     * Releases only the merged key ID, so the next getMergedKeyID asks mergeKeyIDs for a new one;
     * the cached public key ID stays.
     */
    public void destroyKeyID() {
        int id;
        id = Utils.getDebug().debugFunc(this, "destroyKeyID");
        Utils.destroy(kid);
        kid = null;
        Utils.getDebug().debugFuncEnd(id, null);
    }

    public Key getKey() {
        return key;
    }

    /**
     * True only while a merged key ID is cached; a loaded public key ID alone does not count.
     */
    boolean isLoaded() {
        return (kid != null);
    }

    private final M_KeyID getMergedKeyID() {
        M_KeyID mergedKid = null;
        int id;

        // A cache hit returns here, before any debug tracing.
        if (kid != null) {
            return kid;
        }

        id = Utils.getDebug().debugFunc(this, "getMergedKeyID");

        try {
            try {
                mergedKid = key.mergeKeyIDs();
                // A null merged ID is reported as the private key not being loaded.
                if (mergedKid == null) {
                    throw new nCBadStateException("The private key in " +
                                                  "KMKey is not loaded.");
                }
            } catch (NFException nfe) {
                throw new nCCommunicationException("Unable to create a " +
                                                   "merged keyid.");
            }

            kid = mergedKid;

            Utils.getDebug().reportDebugMessage(Debug.MESS_RESOURCES,
                                                "created mergedkeyid " +
                                                kid.value);
            Utils.getDebug().debugFuncEnd(id, null, kid);
            return kid;
        } catch (nCRuntimeException e) {
            Utils.getDebug().debugFuncException(id, e);
            throw e;
        }
    }

    /**
     * First asks the Key for a public key ID already present on the module, and loads the public
     * key only if that returns null. A null result or an NFException from the load becomes
     * nCCommunicationException. The result is cached in publicKid.
     */
    protected M_KeyID getPublicKeyID() {
        M_KeyID pubkeyid;
        int id;

        if (publicKid != null) {
            return publicKid;
        }

        id = Utils.getDebug().debugFunc(this, "getPublicKeyID");

        try {
            pubkeyid = key.getPublicKeyID(solriLorKM.getModule());
            if (pubkeyid == null) {
                try {
                    pubkeyid = key.loadPublic(solriLorKM.getModule());
                    if (pubkeyid == null) {
                        throw new nCCommunicationException("Unable to load the public key.");
                    }
                } catch (NFException nfe) {
                    throw new nCCommunicationException("Unable to load the public key.");
                }

                Utils.getDebug().reportDebugMessage(Debug.MESS_RESOURCES,
                                                    "loaded publickey for " +
                                                    key);
            }

            publicKid = pubkeyid;
            Utils.getDebug().debugFuncEnd(id, null, publicKid);
            return publicKid;
        } catch (nCRuntimeException e) {
            Utils.getDebug().debugFuncException(id, e);
            throw e;
        }
    }

    /**
     * Exports the public data once and caches it. getPublicKeyID runs first so the public half is
     * loaded before exportPublic, and an NFException's message is carried into
     * nCCommunicationException.
     */
    synchronized M_KeyType_Data getPublicKeyData() {
        int id;

        id = Utils.getDebug().debugFunc(this, "getPublicKeyData");

        try {
            if (publicKeyData == null) {
                getPublicKeyID();
                try {
                    publicKeyData = key.exportPublic().data;
                } catch (NFException nfe) {
                    throw new nCCommunicationException(nfe.getMessage());
                }
            }
            Utils.getDebug().debugFuncEnd(id, null, publicKeyData);
            return publicKeyData;
        } catch (nCRuntimeException e) {
            Utils.getDebug().debugFuncException(id, e);
            throw e;
        }
    }

    void set(Key key) {
        changeKey(key);
    }

    /**
     * Records this instance's Key under its serial id and replaces any earlier entry for that id;
     * a null value is not recorded.
     */
    private final synchronized void addObject(MemTable table, Object obj) {
        int id;

        id = Utils.getDebug().debugFunc(this, "addObject", table, obj);

        if (obj != null) {
            table.put(this.id, obj);
        }

        Utils.getDebug().debugFuncEnd(id, this);
    }

    /**
     * Removes this instance's entry, then unloads the value only if no other entry still holds
     * that very object. Example: both wrappers of a generated RSA pair map to one Key, so
     * discarding the first leaves it loaded and discarding the second unloads it. If that value is
     * not a Key, a RuntimeException is raised, and an NFException from unloading becomes
     * nCCommunicationException.
     */
    private final synchronized void rmObject(MemTable table, Object obj) {
        int id;

        id = Utils.getDebug().debugFunc(this, "rmObject", table, obj);

        try {
            table.remove(this.id);

            if ((obj != null) && (!table.containsValue(obj))) {
                try {
                    if (obj instanceof Key) {
                        Key kmKey = (Key) obj;
                        Utils.getDebug().
                        reportDebugMessage(Debug.MESS_RESOURCES,
                                           "unloading " + kmKey);
                        kmKey.unLoad();
                        kmKey.unLoadPublic();
                        // The card set is unloaded only when the Key reports one.
                        CardSet cs = kmKey.getCardSet();
                        if (cs != null) {
                            cs.unLoad();
                        }
                    } else {
                        throw new RuntimeException("ASSERT: Bad object " +
                                                   obj.getClass().getName() +
                                                   " in KMKey.rmObject");
                    }
                } catch (NFException nfe) {
                    throw new nCCommunicationException("NFException in KMKey.rmObject: " + nfe.getMessage());
                }
            }
        } catch (java.lang.RuntimeException e) {
            Utils.getDebug().debugFuncException(id, e);
            throw e;
        }
        Utils.getDebug().debugFuncEnd(id, this);
    }

    /**
     * Empties the wrapper. The merged key ID is destroyed first, then the table entry is dropped
     * (which unloads the Key if no other wrapper holds it), and the public data and both ID caches
     * are cleared so the next lookup refetches them. The public key ID is only dropped from the
     * cache; it is not passed to Utils.destroy.
     */
    private final synchronized void discardKey() {
        int id;

        id = Utils.getDebug().debugFunc(this, "discardKey");

        try {
            Utils.destroy(kid);
            rmObject(keys, key);
            publicKeyData = null;
            kid = null;
            publicKid = null;
        } catch (java.lang.RuntimeException e) {
            Utils.getDebug().debugFuncException(id, e);
            throw e;
        }
        Utils.getDebug().debugFuncEnd(id, null);
    }

    /**
     * Discards what the wrapper held before registering the new Key, so key IDs and public data
     * from the old Key are not reused. On first use key is null, so rmObject has nothing to
     * unload.
     */
    private final synchronized void changeKey(Key newkey) {
        int id;

        id = Utils.getDebug().debugFunc(this, "changeKey", newkey);

        try {
            discardKey();

            key = newkey;

            addObject(keys, key);
        } catch (java.lang.RuntimeException e) {
            Utils.getDebug().debugFuncException(id, e);
            throw e;
        }
        Utils.getDebug().debugFuncEnd(id, null);
    }

    /**
     * When the wrapper is collected, discardKey unloads a Key no other wrapper holds. Runtime
     * exceptions are swallowed so that finalization still completes.
     */
    protected void finalize() throws Throwable {
        int id;

        id = Utils.getDebug().debugFunc(this, "finalize");

        super.finalize();

        try {
            discardKey();
        } catch (java.lang.RuntimeException e) {
        }
        Utils.getDebug().debugFuncEnd(id, null);
    }

    KMKey() {
        int id;

        id = Utils.getDebug().debugFunc(this, "KMKey");
        // Boxed once and kept, so this instance's MemTable entry can be found again by identity.
        this.id = new Integer(getNextID());
        Utils.getDebug().debugFuncEnd(id, this);
    }

    /**
     * Assigns the serial id first, then registers the Key through set.
     */
    KMKey(Key key) {
        this();
        this.set(key);
    }
}
