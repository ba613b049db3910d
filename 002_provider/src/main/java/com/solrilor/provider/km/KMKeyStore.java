/*
 * Keeps a Java KeyStore inside a security world: the stream passed to engineLoad and engineStore
 * holds only a 40-character identifier line, and every entry lives as metadata records attached to
 * a backing key whose application name is "jcecsp" and whose ident starts with that identifier.
 * engineLoad must run first, since it sets kid and most operations treat a null kid as an
 * uninitialised store. addAlias and removeAlias keep two maps in step: aliases maps each alias to
 * an Entry, and keysExtraInfo maps each backing key to the aliases it holds and a save flag.
 * engineStore rewrites the flagged keys and erases keys left with no alias. Certificate entries
 * carry an HMAC made with the keystore key, checked on load and before their certificates are
 * handed out.
 */
package com.solrilor.provider.km;

import com.solrilor.km.marshall.M_KeyMgmtFileEntry;
import com.solrilor.km.nfkm.CardSet;
import com.solrilor.km.nfkm.Module;
import com.solrilor.km.nfkm.SecurityWorld;
import com.solrilor.km.nfkm.Slot;
import com.solrilor.nfast.NFException;
import com.solrilor.nfast.NFUtils;
import com.solrilor.nfast.marshall.Debug;
import com.solrilor.nfast.marshall.M_ByteBlock;
import com.solrilor.nfast.marshall.M_CipherText;
import com.solrilor.nfast.marshall.M_Cmd_Args_Sign;
import com.solrilor.nfast.marshall.M_Cmd_Args_Verify;
import com.solrilor.nfast.marshall.M_Cmd_Reply_Sign;
import com.solrilor.nfast.marshall.M_Command;
import com.solrilor.nfast.marshall.M_Hash20;
import com.solrilor.nfast.marshall.M_KeyID;
import com.solrilor.nfast.marshall.M_Mech;
import com.solrilor.nfast.marshall.M_Mech_Cipher_SHA1Hash;
import com.solrilor.nfast.marshall.M_PlainText;
import com.solrilor.nfast.marshall.M_PlainTextType_Data_Bytes;
import com.solrilor.nfast.marshall.M_Reply;
import com.solrilor.nfast.marshall.M_Word;
import com.solrilor.provider.Utils;
import com.solrilor.provider.nCRuntimeException;
import com.solrilor.provider.nCSecurityException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class KMKeyStore
    extends java.security.KeyStoreSpi
{

    /**
     * Application name given to every key this store creates; engineLoad finds its keys by listing
     * this name.
     */
    private static final String JCECSP = "jcecsp";

    /**
     * Base for the numeric type engineStore gives each record of a key, so the record at index j
     * gets type 0x10000 + j.
     */
    final static int FileEntryType_Base = 0x10000;

    /**
     * Tag bytes written as the first byte of each record so readers can check they got the record
     * they expect; Entry_CertChain and Entry_Cert also open the certificate payload records.
     */
    final static byte Entry_CertChain = 0;
    final static byte Entry_Cert      = 1;
    final static byte Entry_CertType  = 2;
    final static byte Entry_KeyType   = 3;
    final static byte Entry_Alias     = 4;
    final static byte Entry_CreationDate = 5;
    final static byte Entry_CertHMAC  = 6;

    /**
     * Separators placed between kid and the random suffix in backing key idents; engineLoad uses
     * kid plus one of these as a prefix to choose KeyEntry or CertificateEntry parsing.
     */
    final static String keyIdent  = "-key-";
    final static String certIdent = "-cert-";

    /**
     * Fixed prefix, 43 characters long, placed before the records in the HMAC plaintext of
     * certificate entries.
     */
    final static String CertSalt =
        "Authenticating a trusted public certificate";

    /**
     * Base for one keystore entry: shared alias and creation date, plus helpers that encode and
     * decode tagged records. Every record is a byte block whose byte 0 is an Entry_* tag and whose
     * remaining bytes are the payload; for example writeString("ab", Entry_Alias) yields the block
     * {4, 'a', 'b'}.
     */
    abstract class Entry
    {
        abstract Certificate getCert();
        /**
         * Runs checkIsValid first, so a certificate entry that failed HMAC authentication throws
         * nCSecurityException instead of returning its certificate.
         */
        Certificate getValidCert()
        {
            checkIsValid();
            return(getCert());
        }
        abstract com.solrilor.km.nfkm.Key getKey();
        abstract int getNum();
        abstract String getIdent();
        abstract void writeEntry(Vector l) throws CertificateEncodingException, IOException;
        Date creationDate;
        String alias;
        abstract void checkIsValid();

        /**
         * Allocates one extra byte for the tag: a 3-byte value gives a 4-byte block with the tag
         * at index 0 and the value at 1..3. The record's type field is left unset here;
         * engineStore numbers the records just before saving.
         */
        M_KeyMgmtFileEntry writeBytes(byte[] value, byte type)
        {
            int i = Utils.getDebug().debugFunc(this, "writeBytes", value, new Byte(type));
            M_KeyMgmtFileEntry mkmf = new M_KeyMgmtFileEntry();
            mkmf.data = new M_ByteBlock(new byte[value.length+1]);
            mkmf.data.value[0] = type;
            System.arraycopy(value, 0, mkmf.data.value, 1, value.length);
            Utils.getDebug().debugFuncEnd(i, null, mkmf);
            return mkmf;
        }

        /**
         * Encodes with the platform default charset, the same charset readString decodes with.
         */
        M_KeyMgmtFileEntry writeString(String value, byte type)
        {
            return(writeBytes(value.getBytes(), type));
        }

        M_KeyMgmtFileEntry writeAlias()
        {
            return(writeString(alias, Entry_Alias));
        }
        /**
         * Stores the date as decimal milliseconds text, which readCreationDate parses back with
         * Long.parseLong.
         */
        M_KeyMgmtFileEntry writeCreationDate()
        {
            return(writeString(Long.toString(creationDate.getTime()),
                               Entry_CreationDate));
        }
        /**
         * A missing certificate writes an empty type string, so the record is still present and
         * the record order stays fixed.
         */
        M_KeyMgmtFileEntry writeCertType()
        {
            Certificate cert = getCert();
            return(writeString(cert==null?"":cert.getType(), Entry_CertType));
        }

        void checkType(M_KeyMgmtFileEntry mkmf, byte type)
            throws IOException
        {
            if(!isType(mkmf, type))
                throw new IOException("Bad entry, got type "+
                                      mkmf.data.value[0]+
                                      " expecting type "+type);
        }
        /**
         * A zero-length block has no tag byte to compare, so it is rejected as malformed rather
         * than read out of bounds.
         */
        boolean isType(M_KeyMgmtFileEntry mkmf, byte type)
            throws IOException
        {
            if(mkmf.data.value.length == 0)
                throw new IOException("Bad entry, 0 length byteblock");
            return(mkmf.data.value[0] == type);
        }

        /**
         * Checks the tag, then decodes every byte after it; for the block {4, 'a', 'b'} read as
         * Entry_Alias the result is "ab". A wrong tag throws IOException naming both types.
         */
        String readString(M_KeyMgmtFileEntry mkmf, byte type)
            throws IOException
        {
            int i = Utils.getDebug().debugFunc(this, "readString", mkmf, new Byte(type));
            try
            {
                checkType(mkmf, type);
                String val = new String(mkmf.data.value, 1,
                                        mkmf.data.value.length-1);
                Utils.getDebug().debugFuncEnd(i, null, val);
                return(val);
            } catch(nCRuntimeException e) {
                Utils.getDebug().debugFuncException(i, e);
                throw e;
            } catch(IOException e) {
                Utils.getDebug().debugFuncException(i, e);
                throw e;
            }
        }

        void readAlias(M_KeyMgmtFileEntry mkmf)
            throws IOException
        {
            alias = readString(mkmf, Entry_Alias);
        }
        void readCreationDate(M_KeyMgmtFileEntry mkmf)
            throws IOException
        {
            creationDate = new Date(Long.parseLong(readString(mkmf,
                                                              Entry_CreationDate)));
        }

        Entry(){}
        Entry(String alias)
        {
            this.alias = alias;
            return;
        }
    }

    /**
     * Entry for a KMKey and its optional certificate chain. Its records are alias, creation date
     * and key class name, followed by certificate type and chain only for private keys with a
     * chain; the reading constructor expects exactly that order.
     */
    class KeyEntry extends Entry
    {
        /**
         * Used by engineSetKeyEntry after the key has been loaded with pp, so pp is recorded as
         * already accepted and engineGetKey can skip the passphrase check for it.
         */
        KeyEntry(KMKey km, Certificate chain[], String alias, String pp)
        {
            super(alias);
            int i = Utils.getDebug().debugFunc(this, "KeyEntry", km, chain, alias);
            this.km = km;
            this.chain = chain;
            this.creationDate = new Date(System.currentTimeMillis());
            addValidPP(pp);
            Utils.getDebug().debugFuncEnd(i, this);
            return;
        }
        /**
         * Rebuilds an entry by consuming records from mkmfeEE in the order writeEntry wrote them,
         * leaving the cursor on the next entry's first record. The key type record names the KMKey
         * class handed to KMKey.getInstance, and only private keys go on to read a certificate
         * type and chain, so non-private keys keep a null chain.
         */
        KeyEntry(com.solrilor.km.nfkm.Key key, EntriesEnum mkmfeEE)
            throws IOException, NoSuchAlgorithmException, CertificateException
        {
            super();
            int i = Utils.getDebug().debugFunc(this, "KeyEntry", key, mkmfeEE);
            try
            {
                try
                {
                    readAlias(mkmfeEE.nextElement());
                    readCreationDate(mkmfeEE.nextElement());
                    km = KMKey.getInstance(readString(mkmfeEE.nextElement(),
                                                      Entry_KeyType), key);
                    if(km instanceof PrivateKey)
                    {
                        String type =
                            readString(mkmfeEE.nextElement(), Entry_CertType);
                        M_KeyMgmtFileEntry certEntry = mkmfeEE.nextElement();
                        checkType(certEntry, Entry_CertChain);
                        // Skips the tag byte so the certificate factory sees only the concatenated
                        // certificate encodings.
                        ByteArrayInputStream bis =
                            new ByteArrayInputStream(certEntry.data.value, 1,
                                                     certEntry.data.value.length-1);
                        CertificateFactory certFactory =
                            CertificateFactory.getInstance(type);
                        Vector certL = new Vector();
                        // The chain has no length prefixes: each generateCertificate call consumes
                        // one encoding from the stream, and the loop ends when no bytes remain.
                        while(bis.available() > 0)
                            certL.add(certFactory.generateCertificate(bis));
                        chain = (Certificate[])certL.toArray(new Certificate[0]);
                    }
                } catch(IOException e) {
                    // Adds the backing key's ident to the message so a bad record can be traced to
                    // its key; only the message is carried over to the new exception.
                    throw new IOException(e.getMessage()+" in key "+
                                          key.getIdent());
                }
            } catch(nCRuntimeException e) {
                Utils.getDebug().debugFuncException(i, e);
                throw e;
            } catch(IOException e) {
                Utils.getDebug().debugFuncException(i, e);
                throw e;
            } catch(CertificateException e) {
                Utils.getDebug().debugFuncException(i, e);
                throw e;
            }
            Utils.getDebug().debugFuncEnd(i, this);
            return;
        }

        KMKey km;
        Certificate chain[];

        /**
         * The first chain element, or null when the chain is missing or empty.
         */
        Certificate getCert()
        {
            return(chain==null || chain.length==0?null:chain[0]);
        }
        void checkIsValid()
        {
            return;
        }
        com.solrilor.km.nfkm.Key getKey()
        {
            return(km.getKey());
        }
        int getNum()
        {
            return(4);
        }
        String getIdent()
        {
            return(KMKeyStore.keyIdent);
        }

        /**
         * Passphrases that have already loaded this key; a null passphrase is never recorded.
         */
        HashSet passwords = new HashSet();
        void addValidPP(String pp)
        {
            if(pp != null)
                passwords.add(pp);
            return;
        }
        /**
         * A positive result lets engineGetKey load the key without asking the card set to verify
         * the passphrase again.
         */
        boolean isValidPP(String pp)
            throws UnrecoverableKeyException
        {
            return(passwords.contains(pp));
        }
        /**
         * The full class name written here is what KMKey.getInstance receives when the entry is
         * read back.
         */
        M_KeyMgmtFileEntry writeKeyType()
        {
            return(writeString(km.getClass().getName(), Entry_KeyType));
        }
        /**
         * Appends this entry's records to l, which may already hold records of other aliases on
         * the same backing key.
         */
        void writeEntry(Vector l)
            throws CertificateEncodingException, IOException
        {
            int i = Utils.getDebug().debugFunc(this, "writeEntry", l);
            try
            {
                l.add(writeAlias());
                l.add(writeCreationDate());
                l.add(writeKeyType());
                // Public or secret keys, and private keys without a chain, end after the key type
                // record, matching the reading constructor.
                if(km instanceof PrivateKey && chain != null)
                {
                    l.add(writeCertType());
                    // The chain record is built by hand: the tag byte followed by each
                    // certificate's encoding back to back, in chain order.
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    bos.write(Entry_CertChain);
                    for(int j=0; j<chain.length; j++)
                        bos.write(chain[j].getEncoded());
                    M_KeyMgmtFileEntry mkmf = new M_KeyMgmtFileEntry();
                    mkmf.data = new M_ByteBlock(bos.toByteArray());
                    l.add(mkmf);
                }
            } catch(nCRuntimeException e) {
                Utils.getDebug().debugFuncException(i, e);
                throw e;
            } catch(CertificateEncodingException e) {
                Utils.getDebug().debugFuncException(i, e);
                throw e;
            } catch(IOException e) {
                Utils.getDebug().debugFuncException(i, e);
                throw e;
            }
            Utils.getDebug().debugFuncEnd(i, null, l);
        }
    }

    /**
     * Entry for a trusted certificate on its own backing key. Its records are alias, creation
     * date, certificate type, certificate and an HMAC over those records made with the keystore
     * key; isValid holds null until that HMAC is checked and then caches the result.
     */
    class CertificateEntry extends Entry
    {
        /**
         * A certificate added in this session is marked valid at once; its HMAC is only made when
         * writeEntry runs at store time.
         */
        CertificateEntry(SecurityWorld sw, Certificate cert, String alias)
        {
            super(alias);
            Utils.getDebug().debugFunc(this, "CertificateEntry",
                              sw, cert, alias);
            this.cert = cert;
            this.creationDate = new Date(System.currentTimeMillis());
            // A new backing key on the security world serves only to carry this entry's records;
            // engineSetCertificateEntry gives it an ident before it is registered.
            k = new com.solrilor.km.nfkm.Key(sw);
            isValid = new Boolean(true);
            return;
        }
        /**
         * Reads the five records in the order writeEntry writes them; a record with the wrong tag
         * or too few records throws IOException, reported with the key's ident.
         */
        CertificateEntry(com.solrilor.km.nfkm.Key key, EntriesEnum mkmfeEE)
            throws IOException, CertificateException
        {
            super();
            int i = Utils.getDebug().debugFunc(this, "CertificateEntry", key, mkmfeEE);
            try
            {
                k = key;
                try
                {
                    readAlias(mkmfeEE.nextElement());
                    readCreationDate(mkmfeEE.nextElement());
                    String type =
                        readString(mkmfeEE.nextElement(), Entry_CertType);
                    M_KeyMgmtFileEntry certEntry = mkmfeEE.nextElement();
                    checkType(certEntry, Entry_Cert);
                    ByteArrayInputStream bis =
                        new ByteArrayInputStream(certEntry.data.value, 1,
                                                 certEntry.data.value.length-1);
                    CertificateFactory certFactory =
                        CertificateFactory.getInstance(type);
                    cert = certFactory.generateCertificate(bis);
                    // The HMAC record is last; its payload after the tag byte becomes sig, which
                    // isValid later checks.
                    M_KeyMgmtFileEntry hmac = mkmfeEE.nextElement();
                    checkType(hmac, Entry_CertHMAC);
                    sig = new byte[hmac.data.value.length-1];
                    System.arraycopy(hmac.data.value, 1, sig, 0,
                                     hmac.data.value.length-1);
                    // Null defers authentication to the first isValid call; engineLoad makes that
                    // call straight away.
                    isValid = null;
                } catch(IOException e) {
                    throw new IOException(e.getMessage()+" in key "+
                                          key.getIdent());
                }
            } catch(nCRuntimeException e) {
                Utils.getDebug().debugFuncException(i, e);
                throw e;
            } catch(IOException e) {
                Utils.getDebug().debugFuncException(i, e);
                throw e;
            } catch(CertificateException e) {
                Utils.getDebug().debugFuncException(i, e);
                throw e;
            }
            Utils.getDebug().debugFuncEnd(i, this);
            return;
        }
        Certificate cert;
        com.solrilor.km.nfkm.Key k;
        byte[] sig;

        Certificate getCert()
        {
            return(cert);
        }
        com.solrilor.km.nfkm.Key getKey()
        {
            return(k);
        }
        int getNum()
        {
            return(3);
        }
        String getIdent()
        {
            return(KMKeyStore.certIdent);
        }
        /**
         * Turns both an HMAC mismatch and errors during checking into the unchecked
         * nCSecurityException, so getValidCert and engineGetCertificateAlias need not declare
         * checked exceptions.
         */
        void checkIsValid()
        {
            try
            {
                if(!isValid())
                    throw new nCSecurityException("The certificate entry with alias "+
                                                  alias+
                                                  " was not authenticated by the KeyStore key.");
            } catch(IOException e) {
                throw new nCSecurityException(e.getMessage());
            } catch (NFException e) {
                throw new nCSecurityException(e.getMessage());
            }
            return;
        }

        /**
         * Tri-state cache: null means not yet checked, otherwise the outcome of the HMAC check.
         */
        Boolean isValid;
        /**
         * On the first call it rebuilds the plaintext from every record now on the backing key,
         * including records of other aliases on it, and verifies sig through the module; later
         * calls return the cached value without a module command.
         */
        boolean isValid()
            throws IOException, NFException
        {
            if(isValid == null)
                isValid = new Boolean(HMACverify(getHMACPlaintext(k.getEntries()), sig));
            return(isValid.booleanValue());
        }

        /**
         * Signs the records already in l, which at this point end with this entry's certificate
         * record; the returned record is then added after them.
         */
        M_KeyMgmtFileEntry writeHMAC(Vector l)
            throws IOException
        {
            byte plain[] =
                getHMACPlaintext((M_KeyMgmtFileEntry[])l.toArray(new M_KeyMgmtFileEntry[0]));
            return(writeBytes(HMACsign(plain), Entry_CertHMAC));
        }

        /**
         * Builds salt followed by each non-HMAC record, tag byte included, in two passes: pass 0
         * only adds up lengths and allocates, pass 1 copies into the buffer. For example two
         * records of 5 and 10 bytes give a 43 + 5 + 10 = 58 byte plaintext. A zero-length record
         * makes isType throw IOException.
         */
        byte[] getHMACPlaintext(M_KeyMgmtFileEntry[] entries)
            throws IOException
        {
            byte plain[] = null;
            int len;
            for(int part=0; part<2; part++)
            {
                len = 0;
                if(part == 1)
                    System.arraycopy(CertSalt.getBytes(), 0, plain, len,
                                     CertSalt.getBytes().length);
                len += CertSalt.length();
                for(int i=0; i<entries.length; i++)
                    if(!isType(entries[i], Entry_CertHMAC))
                    {
                        if(part == 1)
                            System.arraycopy(entries[i].data.value, 0, plain,
                                             len, entries[i].data.value.length);
                        len += entries[i].data.value.length;
                    }
                // The buffer is allocated only once the total is known, so the second pass copies
                // into a buffer of exactly that size.
                if(part == 0)
                    plain = new byte[len];
            }
            return(plain);
        }

        /**
         * The HMAC record must be written last, because writeHMAC covers the records added before
         * it.
         */
        void writeEntry(Vector l)
            throws CertificateEncodingException, IOException
        {
            int i = Utils.getDebug().debugFunc(this, "writeEntry", l);
            try
            {
                l.add(writeAlias());
                l.add(writeCreationDate());
                l.add(writeCertType());
                l.add(writeBytes(cert.getEncoded(), Entry_Cert));
                l.add(writeHMAC(l));
            } catch(nCRuntimeException e) {
                Utils.getDebug().debugFuncException(i, e);
                throw e;
            } catch(CertificateEncodingException e) {
                Utils.getDebug().debugFuncException(i, e);
                throw e;
            }
            Utils.getDebug().debugFuncEnd(i, null, l);
        }
    }

    /**
     * Bookkeeping per backing key: which aliases currently use it and whether engineStore has to
     * rewrite it. addAlias and rmAlias throw on duplicate adds and on removing an alias that is
     * not there.
     */
    class KeyExtraInfo
    {
        KeyExtraInfo(com.solrilor.km.nfkm.Key k)
        {
            this.k = k;
            return;
        }
        com.solrilor.km.nfkm.Key k = null;
        boolean mustSave = false;
        HashSet aliases = new HashSet();
        void addAlias(String alias)
        {
            if(!aliases.add(alias))
                throw new RuntimeException("ASSERT: In addAlias "+k+
                                           " already has the alias "+alias);
            return;
        }
        void rmAlias(String alias)
        {
            if(!aliases.remove(alias))
                throw new RuntimeException("ASSERT: In rmAlias "+k+
                                           " doesn't have the alias "+alias);
            return;
        }
        boolean aliasesIsEmpty()
        {
            return(aliases.isEmpty());
        }
        Iterator aliasesIterator()
        {
            return(aliases.iterator());
        }
        /**
         * Combines with OR, so once a key is flagged it stays flagged; passing false never clears
         * it.
         */
        void setMustSave(boolean mustSave)
        {
            this.mustSave |= mustSave;
            return;
        }
        boolean mustSave()
        {
            return(mustSave);
        }
    }

    /**
     * True when engineLoad was given no stream and made a fresh keystore key that has not been
     * saved yet.
     */
    private boolean isNew;

    /**
     * Maps each backing key to its KeyExtraInfo; engineStore walks this map to save or erase keys.
     */
    private Hashtable keysExtraInfo = new Hashtable();
    /**
     * Maps each alias to its KeyEntry or CertificateEntry.
     */
    private Hashtable aliases = new Hashtable();
    /**
     * Identifier written as the stream's only content and used as the prefix of every backing key
     * ident; null means engineLoad has not succeeded.
     */
    private String kid = null;
    /**
     * Passphrase given to engineLoad; engineStore requires the same one unless passphrase checks
     * are switched off.
     */
    private String keystorePP = "";

    private KMHmacSHA1KeyGenerator keystoreKeyGen =
        new KMHmacSHA1KeyGenerator();
    /**
     * Key whose ident is kid itself; it signs and verifies the HMACs of certificate entries.
     */
    private KMHmacSHA1Key keystoreKey;

    /**
     * Returns null for a missing alias or a certificate entry. A passphrase not yet known for the
     * entry makes loadKey verify it against the card set, and card or module errors become
     * UnrecoverableKeyException.
     */
    public Key engineGetKey(String alias, char[] password)
        throws UnrecoverableKeyException
    {
        int i = Utils.getDebug().debugFunc(this, "engineGetKey", alias, password);
        try
        {
            KMKey km = null;
            String pp = (password==null?"":new String(password));
            Object o = aliases.get(alias);
            if((o!=null) && (o instanceof KeyEntry))
            {
                KeyEntry ke = (KeyEntry)o;
                km = ke.km;
                try
                {
                    loadKey(km, pp, !ke.isValidPP(pp));
                } catch (NFException e) {
                    throw new UnrecoverableKeyException(e.getMessage());
                }
                // Reached only when loading worked, so later calls with this passphrase skip the
                // check.
                ke.addValidPP(pp);
            }
            Utils.getDebug().debugFuncEnd(i, null, km);
            return (Key)km;
        } catch(nCRuntimeException e) {
            Utils.getDebug().debugFuncException(i, e);
            throw e;
        } catch(UnrecoverableKeyException e) {
            Utils.getDebug().debugFuncException(i, e);
            throw e;
        }
    }

    /**
     * Only key entries have a chain; certificate entries and unknown aliases give null.
     */
    public Certificate[] engineGetCertificateChain(String alias)
    {
        int i = Utils.getDebug().debugFunc(this, "engineGetCertificateChain", alias);
        Certificate rv[] = null;
        Object o = aliases.get(alias);
        if((o!=null) && (o instanceof KeyEntry))
        {
            KeyEntry ke = (KeyEntry)o;
            rv = ke.chain;
        }
        Utils.getDebug().debugFuncEnd(i, null, rv);
        return(rv);
    }

    /**
     * Goes through getValidCert, so an unauthenticated certificate entry throws
     * nCSecurityException; for key entries the result is the first chain element.
     */
    public Certificate engineGetCertificate(String alias)
    {
        int i = Utils.getDebug().debugFunc(this, "engineGetCertificate", alias);
        Certificate rv = null;
        Entry e = (Entry)aliases.get(alias);
        if(e != null)
            rv = e.getValidCert();
        Utils.getDebug().debugFuncEnd(i, null, rv);
        return(rv);
    }
    public Date engineGetCreationDate(String alias)
    {
        int i = Utils.getDebug().debugFunc(this, "engineGetCreationDate", alias);
        // Before engineLoad has set kid every alias gives null.
        Entry e = kid==null?null:(Entry)aliases.get(alias);
        Date rv = e==null?null:e.creationDate;
        Utils.getDebug().debugFuncEnd(i, null, rv);
        return(rv);
    }
    /**
     * Keys that are not KMKey instances are imported into the security world, then the key gets an
     * ident under kid, is loaded with the passphrase checked, and is registered with mustSave set
     * so engineStore writes it. An existing entry with the same alias is replaced.
     */
    public void engineSetKeyEntry(String alias,         //Store a private key
                                  Key key,
                                  char[] password,
                                  java.security.cert.Certificate chain[])
        throws KeyStoreException
    {
        int i = Utils.getDebug().debugFunc(this, "engineSetKeyEntry",
                                alias, key, password, chain);
        try
        {
            if((key instanceof PrivateKey) && (chain==null))
                throw new KeyStoreException("A certificate chain must be "+
                                            "supplied with the private key.");
            if(kid == null)
                throw new KeyStoreException("Uninitialised keystore.");
            KMKey km;
            String pp = (password==null?"":new String(password));
            // A KMKey already lives in the security world and is used as given; any other key is
            // imported through solriLorKM.generateKey.
            if(key instanceof KMKey)
                km = (KMKey)key;
            else
            {
                // The chain's first public key, when there is one, is handed to generateKey
                // together with the key's data.
                PublicKey pub = null;
                if(chain!=null && chain.length>0)
                    pub = chain[0].getPublicKey();
                try
                {
                    com.solrilor.km.nfkm.Key k =
                        solriLorKM.generateKey(null,
                                              Utils.getKeyData(key),
                                              Utils.getKeyData(pub));
                    km = KMKey.getInstance(solriLorKM.getKMClass(key), k);
                } catch (InvalidKeyException e) {
                    throw new KeyStoreException(e.getMessage());
                }
            }
            try
            {
                // setIdent may return a different KMKey when the key already carries an ident from
                // another keystore, so later steps must use the returned value.
                km = setIdent(km);
                loadKey(km, pp, true);
            } catch(NFException e) {
                throw new KeyStoreException(e.getMessage());
            }
            // Registered after loading succeeds, so a passphrase that fails leaves the store
            // unchanged.
            addAlias(alias, new KeyEntry(km, chain, alias, pp), true);
        } catch(KeyStoreException e) {
            Utils.getDebug().debugFuncException(i, e);
            throw e;
        } catch(nCRuntimeException e) {
            Utils.getDebug().debugFuncException(i, e);
            throw e;
        }
        Utils.getDebug().debugFuncEnd(i, this);
        return;
    }

    public
    void engineSetKeyEntry(String alias,
                           byte key[],
                           java.security.cert.Certificate chain[])
        throws KeyStoreException
    {
        throw new KeyStoreException("Method not implemented.");
    }

    /**
     * Refuses to replace a key entry under the same alias, but replaces an existing certificate
     * entry through addAlias.
     */
    public
    void engineSetCertificateEntry(String alias,
                                   java.security.cert.Certificate cert)
        throws KeyStoreException
    {
        int i = Utils.getDebug().debugFunc(this, "engineSetCertificateEntry",
                                alias, cert);
        try
        {
            if(kid == null)
                throw new KeyStoreException("Uninitialised keystore.");
            if(engineIsKeyEntry(alias))
                throw new KeyStoreException("Already have a key entry with"+
                                            " the alias - "+alias);
            CertificateEntry ce =
                new CertificateEntry(solriLorKM.getSW(), cert, alias);
            try
            {
                // The new backing key has no ident yet, so the single-key setIdent gives it kid +
                // "-cert-" + a random suffix.
                setIdent(ce.getKey(), KMKeyStore.certIdent);
            } catch(NFException e) {
                throw new RuntimeException("ASSERT: NFException calling setIdent in engineSetCertificateEntry:"+e.getMessage());
            }
            addAlias(alias, ce, true);
        } catch(nCRuntimeException e) {
            Utils.getDebug().debugFuncException(i, e);
            throw e;
        } catch (KeyStoreException e) {
            Utils.getDebug().debugFuncException(i, e);
            throw e;
        }
        Utils.getDebug().debugFuncEnd(i, this);
        return;
    }

    public
    void engineDeleteEntry(String alias)
        throws KeyStoreException
    {
        int i = Utils.getDebug().debugFunc(this, "engineDeleteEntry", alias);
        try
        {
            if(!aliases.containsKey(alias))
                throw new KeyStoreException("Alias not found - "+alias);
            // Only the in-memory maps change here; the backing key is rewritten or erased at the
            // next engineStore.
            removeAlias(alias);
        } catch(KeyStoreException e) {
            Utils.getDebug().debugFuncException(i, e);
            throw e;
        }
        Utils.getDebug().debugFuncEnd(i, this);
        return;
    }

    public
    Enumeration engineAliases()
    {
        // Gives null, not an empty enumeration, before the store is initialised.
        return(kid==null?null:aliases.keys());
    }

    public
    boolean engineContainsAlias(String alias)
    {
        return(kid==null?false:aliases.containsKey(alias));
    }

    public
    int engineSize()
    {
        return(kid==null?0:aliases.size());
    }

    public
    boolean engineIsKeyEntry(String alias)
    {
        Object o = (kid==null?null:aliases.get(alias));
        return((o != null) && (o instanceof KeyEntry));
    }

    public
    boolean engineIsCertificateEntry(String alias)
    {
        Object o = (kid==null?null:aliases.get(alias));
        return((o != null) && (o instanceof CertificateEntry));
    }

    /**
     * Scans aliases in hashtable order and returns the first entry whose certificate equals cert.
     */
    public
    String engineGetCertificateAlias(java.security.cert.Certificate cert)
    {
        int i = Utils.getDebug().debugFunc(this, "engineGetCertificateAlias", cert);
        String alias = null;
        for(Enumeration e=aliases.keys(); e.hasMoreElements();)
        {
            String a = (String)e.nextElement();
            Entry entry = (Entry)aliases.get(a);
            if(cert.equals(entry.getCert()))
            {
                // A matching but unauthenticated certificate entry throws nCSecurityException
                // instead of returning its alias.
                entry.checkIsValid();
                alias = a;
                break;
            }
        }
        Utils.getDebug().debugFuncEnd(i, null, alias);
        return(alias);
    }

    /**
     * Writes kid to the stream and pushes changes to the security world. Pass 0 rewrites the
     * records of every key flagged mustSave; pass 1 erases keys left with no alias, running only
     * for a store that came from a stream. Erase errors are collected so one failure does not stop
     * the other erasures.
     */
    public
    void engineStore(OutputStream stream, char[] password)
        throws IOException
    {
        int i = Utils.getDebug().debugFunc(this, "engineStore", stream, password);
        try
        {
            if(kid == null)
                throw new IOException("Uninitialised keystore.");
            String pp = (password==null?"":new String(password));
            // The passphrase must match the one given to engineLoad unless the ignorePassphrase
            // system property is true.
            if(!keystorePP.equals(pp) && !ignorePassphrase())
                throw new IOException("Invalid password.");
            try
            {
                // The keystore key has to be loaded before certificate entries can be signed in
                // writeHMAC.
                com.solrilor.km.nfkm.Key k = keystoreKey.getKey();
                loadKey(keystoreKey, pp, false);
                // A new store's keystore key is saved here on the first store; a store read from a
                // stream already has its key saved.
                if(isNew)
                    k.save();
            } catch(NFException e) {
                throw new IOException(e.getMessage());
            }
            // writeBytes writes the low byte of each character, which keeps the identifier's text
            // intact for the readLine in engineLoad.
            new DataOutputStream(stream).writeBytes(kid);
            String nfex = "";
            // Two passes over the same keys: part 0 saves, part 1 erases. The condition stops
            // before part 1 when the store is new.
            for(int part = 0; part<2 && !(part==1 && isNew); part++)
            for(Enumeration en = keysExtraInfo.keys(); en.hasMoreElements();)
            {
                com.solrilor.km.nfkm.Key k = (com.solrilor.km.nfkm.Key)en.nextElement();
                try
                {
                    KeyExtraInfo kei = (KeyExtraInfo)keysExtraInfo.get(k);
                    // All aliases of a key are written into one record list, so a key's records
                    // are the concatenation of its entries.
                    if(part==0 && kei.mustSave())
                    {
                        Vector l = new Vector();
                        for(Iterator iter=kei.aliasesIterator(); iter.hasNext();)
                        {
                            String alias = (String)iter.next();
                            ((Entry)aliases.get(alias)).writeEntry(l);
                        }
                        M_KeyMgmtFileEntry[] mkmfe =
                            (M_KeyMgmtFileEntry[])l.toArray(new M_KeyMgmtFileEntry[0]);
                        // Records are numbered by position, for example the third record gets type
                        // 0x10002.
                        for(int j=0; j<mkmfe.length; j++)
                            mkmfe[j].type =
                                new M_Word(KMKeyStore.FileEntryType_Base+j);
                        k.setEntries(mkmfe);
                        // Every backing key saved here is expected to belong to this keystore, so
                        // its ident must begin with kid.
                        if(! k.getIdent().startsWith(kid))
                            throw new RuntimeException("ASSERT: Bad KeyIdent in engineStore()");
                        k.save();
                    }
                    // A key with no aliases left is saved with an empty record list in part 0 if
                    // it was flagged, then erased here in part 1.
                    if(part==1 && kei.aliasesIsEmpty())
                        try
                        {
                            k.erase();
                        } catch(NFException e) {
                            nfex+=e.getMessage();
                        }
                } catch (CertificateEncodingException e) {
                    throw new IOException(e.getMessage());
                } catch (NFException e) {
                    throw new IOException("Error calling Key.save: "+e.getMessage());
                }
            }
            if(nfex.length()>0)
                throw new IOException("Error(s) erasing aliases: "+nfex);
        } catch(nCRuntimeException e) {
            Utils.getDebug().debugFuncException(i, e);
            throw e;
        } catch(IOException e) {
            Utils.getDebug().debugFuncException(i, e);
            throw e;
        }
        Utils.getDebug().debugFuncEnd(i, this);
        return;
    }

    /**
     * Clears all state, then either reads an existing store from the stream or, with a null
     * stream, starts a new one with a fresh kid and keystore key. The password becomes keystorePP
     * and must load the keystore key.
     */
    public
    void engineLoad(InputStream stream, char[] password)
        throws IOException, NoSuchAlgorithmException, CertificateException
    {
        int i = Utils.getDebug().debugFunc(this, "engineLoad", stream, password);
        try
        {
            aliases.clear();
            keysExtraInfo.clear();
            keystorePP = (password==null?"":new String(password));
            if(stream != null)
            {
                isNew = false;
                kid = (new BufferedReader(new
                                          InputStreamReader(stream))).readLine();
                // kid is reset on a bad first line so the store stays uninitialised and other
                // calls still see it as unloaded.
                if(kid == null || kid.length() != 40)
                {
                    kid = null;
                    throw new IOException("Bad KeyStore file, expecting a 40 character line.");
                }
                try
                {
                    // Exactly one key with application "jcecsp" and ident kid must exist; zero or
                    // several make the file unusable.
                    com.solrilor.km.nfkm.Key kl[] =
                        solriLorKM.getSW().getKeys(JCECSP, kid);
                    if(kl.length != 1)
                        throw new IOException("Unable to load the keystore key "+
                                              "key_"+JCECSP+"_"+kid);
                    keystoreKey = new KMHmacSHA1Key(kl[0]);
                    try
                    {
                        // Loaded without a passphrase check, because certificate entries below
                        // need it at once to verify their HMACs.
                        loadKey(keystoreKey, keystorePP, false);
                    } catch(NFException e) {
                        throw new IOException(e.getMessage());
                    }
                    // Every key of the application is listed; only those whose ident begins with
                    // kid + "-key-" or kid + "-cert-" belong to this store, and the rest are
                    // skipped.
                    kl = solriLorKM.getSW().listKeys(JCECSP);
                    for(int j=0; j<kl.length; j++)
                    {
                        int type;
                        com.solrilor.km.nfkm.Key k = kl[j];
                        String ident = k.getIdent();
                        if(ident.startsWith(kid+keyIdent))
                            type = 1;
                        else
                            if(ident.startsWith(kid+certIdent))
                                type = 0;
                            else
                                continue;
                        // One backing key can hold several entries; each constructor consumes its
                        // own records and leaves the cursor for the next entry.
                        for(EntriesEnum mkmfeEE =
                                new EntriesEnum(k.getEntries());
                            mkmfeEE.hasMoreElements();)
                        {
                            Entry e;
                            if(type == 1)
                            {
                                e = new KeyEntry(k, mkmfeEE);
                            }
                            else
                            {
                                e = new CertificateEntry(k, mkmfeEE);
                                // A certificate entry is authenticated while loading, so one
                                // tampered or foreign entry makes the whole load fail with
                                // CertificateException.
                                if(!((CertificateEntry)e).isValid())
                                    throw new CertificateException("The certificate entry with alias "+
                                                                   e.alias+
                                                                   " was not authenticated by the KeyStore key.");
                            }
                            // mustSave is false because these records already match what is saved.
                            addAlias(e.alias, e, false);
                        }
                    }
                } catch(NFException e) {
                    throw new IOException("NFException: "+e.getMessage());
                }
            }
            else
            {
                // A new store: random kid, freshly generated keystore key named kid under
                // "jcecsp". Nothing is saved until engineStore.
                isNew = true;
                kid = getRandID();
                keystoreKey = (KMHmacSHA1Key)keystoreKeyGen.engineGenerateKey();
                try
                {
                    loadKey(keystoreKey, keystorePP, false);
                    com.solrilor.km.nfkm.Key k = keystoreKey.getKey();
                    k.setIdent(kid);
                    k.setAppName(JCECSP);
                } catch (NFException e) {
                    throw new IOException(e.getMessage());
                }
            }
        } catch(nCRuntimeException e) {
            Utils.getDebug().debugFuncException(i, e);
            throw e;
        } catch(IOException e) {
            Utils.getDebug().debugFuncException(i, e);
            throw e;
        } catch(NoSuchAlgorithmException e) {
            Utils.getDebug().debugFuncException(i, e);
            throw e;
        } catch(CertificateException e) {
            Utils.getDebug().debugFuncException(i, e);
            throw e;
        }
        Utils.getDebug().debugFuncEnd(i, this);
        return;
    }

    /**
     * Forward-only cursor over one key's records, shared by the entry constructors reading them.
     */
    class EntriesEnum
    {
        M_KeyMgmtFileEntry[] entries;
        int i;

        /**
         * Running out of records throws IOException, so a truncated entry is reported as an error
         * instead of being read as partial data.
         */
        M_KeyMgmtFileEntry nextElement()
            throws IOException
        {
            if(!hasMoreElements())
                throw new IOException("Not enough entries ");
            return(entries[i++]);
        }

        boolean hasMoreElements()
        {
            return(i<entries.length);
        }

        EntriesEnum(M_KeyMgmtFileEntry[] entries)
        {
            this.entries = entries;
            i = 0;
            return;
        }
    }

    /**
     * Registers entry under alias and attaches the alias to its backing key's KeyExtraInfo,
     * creating that record the first time a key gets an alias.
     */
    private final synchronized
    void addAlias(String alias, Entry entry, boolean mustSave)
    {
        int i = Utils.getDebug().debugFunc(this, "addAlias", alias, entry);
        // Removing first detaches the alias from the old entry's key and flags that key for
        // saving, so a replaced entry is dropped from disk at the next store.
        if(aliases.containsKey(alias))
            removeAlias(alias); //Also does removeAlias on key if necs
        aliases.put(alias, entry);
        com.solrilor.km.nfkm.Key k = entry.getKey();
        KeyExtraInfo kei = (KeyExtraInfo)keysExtraInfo.get(k);
        if(kei == null)
        {
            kei = new KeyExtraInfo(k);
            keysExtraInfo.put(k, kei);
        }
        kei.addAlias(alias);
        // A false flag here never clears an earlier true one, because setMustSave combines with
        // OR.
        kei.setMustSave(mustSave);
        Utils.getDebug().debugFuncEnd(i, this);
        return;
    }

    /**
     * Detaches alias from the maps and flags its key, so engineStore rewrites the key without it
     * or erases the key when no alias remains.
     */
    private final synchronized
    void removeAlias(String alias)
    {
        int i = Utils.getDebug().debugFunc(this, "removeAlias", alias);
        Entry e_rm = (Entry)aliases.remove(alias);
        if(e_rm == null)
            throw new RuntimeException("ASSERT: In removeAlias with a alias not in aliases.");
        KeyExtraInfo kei =
            (KeyExtraInfo)keysExtraInfo.get(e_rm.getKey());
        if(kei == null)
            throw new RuntimeException("ASSERT: In removeAlias with a key with no aliases.");

        kei.rmAlias(alias);
        kei.setMustSave(true);

        Utils.getDebug().debugFuncEnd(i, this);
        return;
    }

    /**
     * Goes through the modules where the key's card set has a logical token ID that
     * Utils.isBadLogTokenID rejects. For each such module it unloads the card set, drops km's
     * cached key ID and unloads the key, so loadKey loads them again. Module-protected keys have
     * no card set and are left alone.
     */
    private final
    void destroyBadKeyIDs(KMKey km)
        throws NFException
    {
        int i = Utils.getDebug().debugFunc(this, "destroyBadKeyIDs", km);
        try
        {
            com.solrilor.km.nfkm.Key k = km.getKey();
            CardSet cs = k.getCardSet();
            if(cs != null)
            {
                Module[] mods = solriLorKM.getModules();
                for(int j=0; j<mods.length; j++)
                {
                    Module mod = mods[j];
                    M_KeyID logTokenID = cs.getLogicalTokenID(mod);
                    if(logTokenID != null && Utils.isBadLogTokenID(logTokenID))
                    {
                        cs.unLoad(mod);
                        km.destroyKeyID();
                        k.unLoad(mod);
                        Utils.getDebug().reportDebugMessage(Debug.MESS_RESOURCES,
                                                "unloaded "+cs+" on module "+mod);
                        Utils.getDebug().reportDebugMessage(Debug.MESS_RESOURCES,
                                                "unloaded "+k+" on module "+mod);
                    }
                }
            }
        } catch(nCRuntimeException e) {
            Utils.getDebug().debugFuncException(i, e);
            throw e;
        } catch(NFException e) {
            Utils.getDebug().debugFuncException(i, e);
            throw e;
        }
        Utils.getDebug().debugFuncEnd(i, null);
        return;
    }

    /**
     * Loads the card set on each module that lacks it, from any slot holding one of its cards,
     * using pp through a JCECallBack. A module that already has it loaded only has pp checked, and
     * only when checkPP is set. Per-slot failures are swallowed; the method fails only if the set
     * ends up loaded nowhere, or if checkPP is set and no slot accepted pp. A null card set means
     * the key is module protected, and then a non-empty pp is refused.
     */
    private final
    void loadCardSet(CardSet cs, String pp, boolean checkPP)
        throws NFException
    {
        int i = Utils.getDebug().debugFunc(this, "loadCardSet", cs, pp, new Boolean(checkPP));
        try
        {
            if(cs != null)
            {
                boolean loaded = false;
                boolean goodPP = false;
                Module[] mods = solriLorKM.getModules();
                JCECallBack cb = new JCECallBack(pp);
                for(int j=0; j<mods.length; j++)
                {
                    Module mod = mods[j];
                    // Counts as loaded when the module already had the card set before this call.
                    boolean modLoaded = (cs.getLogicalTokenID(mod)!=null);
                    loaded |= modLoaded;
                    Slot[] slots = mod.getSlots();
                    for(int k=0; k<slots.length; k++)
                    {
                        Slot slot = slots[k];
                        // Only slots currently holding a card of this set are used.
                        if(!cs.equals(slot.getCardSet()))
                            continue;
                        // 0x10000 is the slot's passphrase-required flag
                        if(pp!=null &&
                           pp.length()>0 &&
                           ((slot.getData().flags&0x10000L) != 0x10000L) &&
                           !ignorePassphrase())
                            throw new NFException("A password was supplied but "+
                                                  "cardset is not password protected");
                        try
                        {
                            // For example, with the set already loaded on module A but not B, and
                            // checkPP true, A's slot only has pp verified while B's slot loads the
                            // set; either success sets goodPP.
                            if(!modLoaded)
                            {
                                cs.load(slot, cb);
                                loaded = true;
                                Utils.getDebug().reportDebugMessage(Debug.MESS_RESOURCES,
                                                        "loaded "+cs+
                                                        " on module "+mod+
                                                        " from slot "+slot);
                            }
                            else if(checkPP)
                                solriLorKM.getSW().checkPP(slot, cb);
                            goodPP = true;
                        }catch(NFException e){}
                    }
                }
                // loaded alone is enough when checkPP is false, so an already loaded set passes
                // without testing pp.
                if(!loaded || (checkPP && !goodPP))
                    throw new NFException("The password could not load any of "+
                                          "the cards protecting this key.");
            }
            else
                if(pp!=null && pp.length()>0 && !ignorePassphrase())
                    throw new NFException("A password was supplied but all keys are module protected.");
        } catch(nCRuntimeException e) {
            Utils.getDebug().debugFuncException(i, e);
            throw e;
        } catch(NFException e) {
            Utils.getDebug().debugFuncException(i, e);
            throw e;
        }
        Utils.getDebug().debugFuncEnd(i, null);
        return;
    }

    /**
     * Reads the system property on every call; only a value equal to "true", ignoring case, turns
     * passphrase checks off, and a missing property means false.
     */
    private final
    boolean ignorePassphrase()
    {
        int i = Utils.getDebug().debugFunc(this, "ignorePassphrase");
        Boolean rv = new Boolean(System.getProperty("ignorePassphrase"));
        Utils.getDebug().debugFuncEnd(i, null, rv);
        return(rv.booleanValue());
    }

    /**
     * Prepares the key for use on the modules: clears stale IDs, loads its card set with pp, makes
     * blobs if none exist, and loads the key on each module where it is missing. checkPP decides
     * whether an already loaded card set must still accept pp.
     */
    private final
    void loadKey(KMKey km, String pp, boolean checkPP)
        throws NFException
    {
        int i = Utils.getDebug().debugFunc(this, "loadKey", km, pp, new Boolean(checkPP));
        try
        {
            com.solrilor.km.nfkm.Key k = km.getKey();
            CardSet cs = k.getCardSet();
            // The finalizer of a discarded KMKey unloads its key's card set, which other keys
            // share. Holding the card set keeps it loaded until this key is loaded under it.
            synchronized(cs != null ? cs : km)
            {
                destroyBadKeyIDs(km);
                loadCardSet(cs, pp, checkPP);
                // A key without a private blob, such as one just created or imported, gets its
                // blobs made under the card set before it can be loaded.
                if(!k.hasPrivBlob())
                    k.makeBlobs(cs);
                Module[] mods = solriLorKM.getModules();
                for(int j=0; j<mods.length; j++)
                {
                    Module mod = mods[j];
                    // A module-protected key is loaded on every module; a card-protected key only
                    // where its card set is loaded; modules that already have a key ID are
                    // skipped.
                    if((cs == null ||
                        cs.getLogicalTokenID(mod)!=null) &&
                       k.getKeyID(mod)==null)
                    {
                        k.load(cs, mod);
                        Utils.getDebug().reportDebugMessage(Debug.MESS_RESOURCES,
                                                "loaded "+k+" on module "+mod);
                        // Drops km's cached key ID so the next use picks up the ID just loaded.
                        km.destroyKeyID();
                    }
                }
            }
        } catch(nCRuntimeException e) {
            Utils.getDebug().debugFuncException(i, e);
            throw e;
        } catch(NFException e) {
            Utils.getDebug().debugFuncException(i, e);
            throw e;
        }
        Utils.getDebug().debugFuncEnd(i, null);
        return;
    }

    /**
     * Random identifier from 20 bytes of solriLorKM's random source, hex-encoded by Utils.bin2Hex;
     * it serves as kid, which engineLoad expects as a 40-character line, and as ident suffix.
     */
    private final
    String getRandID()
    {
        byte[] bytes = new byte[20];
        solriLorKM.getRandom().nextBytes(bytes);
        return(Utils.bin2Hex(bytes));
    }

    /**
     * Gives a fresh key the ident kid + tag + a new random ID and the "jcecsp" application name,
     * which is exactly what engineLoad's listing and prefix match pick up. A key that already has
     * an ident fails the assertion.
     */
    private final
    void setIdent(com.solrilor.km.nfkm.Key k, String ident)
        throws NFException
    {
        if(k.getIdent()!=null && k.getIdent().length()>0)
            throw new RuntimeException("ASSERT: In setIdent with non null Ident.");
        k.setIdent(kid + ident + getRandID());
        k.setAppName(JCECSP);
        return;
    }

    /**
     * Three cases: a key without an ident gets one in place; a key whose ident already starts with
     * kid is returned unchanged; a key belonging to another ident is copied into a new Key, the
     * copy is given an ident here, and a KMKey of the same class wrapping the copy is returned.
     */
    private final
    KMKey setIdent(KMKey km)
        throws NFException
    {
        int i = Utils.getDebug().debugFunc(this, "setIdent", km);
        try
        {
            com.solrilor.km.nfkm.Key k = km.getKey();
            if(k.getIdent() != null && k.getIdent().length() != 0)
            {
                if(!k.getIdent().startsWith(kid))
                {
                    com.solrilor.km.nfkm.Key tmpK =
                        new com.solrilor.km.nfkm.Key(k);
                    setIdent(tmpK, KMKeyStore.keyIdent);
                    km = KMKey.getInstance(km.getClass(), tmpK);
                }
            }
            else
                setIdent(k, KMKeyStore.keyIdent);
        } catch(nCRuntimeException e) {
            Utils.getDebug().debugFuncException(i, e);
            throw e;
        } catch(NFException e) {
            Utils.getDebug().debugFuncException(i, e);
            throw e;
        }
        Utils.getDebug().debugFuncEnd(i, null, km);
        return(km);
    }

    /**
     * Only the mechanism 55 is handled; any other value fails the assertion. The bytes are wrapped
     * unchanged as byte-block plaintext.
     */
    static private final M_PlainText toPlainText(byte data[], long mech)
    {
        M_PlainText res = new M_PlainText();
        if(mech == 55L)
        {
            M_PlainTextType_Data_Bytes b = new M_PlainTextType_Data_Bytes();
            res.type = 1L; // plain text of type Data_Bytes
            res.data = b;
            b.data = new M_ByteBlock(data);
        }
        else
            throw new RuntimeException("ASSERT: bad mech in KMKeyStore.toPlainText - "+M_Mech.toString(mech));
        return(res);
    }

    /**
     * Wraps the stored signature bytes as a hash-type ciphertext with no IV for the Verify
     * command.
     */
    static private final M_CipherText toCipherText(byte hash[], long mech)
    {
        M_CipherText cipher = new M_CipherText();
        cipher.iv = null;
        cipher.mech = mech;
        if(mech == 55L)
        {
            M_Mech_Cipher_SHA1Hash h = new M_Mech_Cipher_SHA1Hash();
            cipher.data = h;
            h.h = new M_Hash20();
            h.h.value = hash;
        } else
            throw new RuntimeException("ASSERT: bad mech in KMKeyStore.toCipherText - "+M_Mech.toString(mech));
        return(cipher);
    }

    /**
     * Asks the module to verify sig over plain with the keystore key, which must already be loaded
     * for getKeyID to return its ID. A mismatch returns false instead of throwing, so isValid can
     * cache the result; other failure statuses become IOException.
     */
    private final boolean HMACverify(byte[] plain, byte[] sig)
        throws IOException
    {
        M_Command cmd = new M_Command();
        M_Cmd_Args_Verify args = new M_Cmd_Args_Verify();
        cmd.cmd = 17L; // Verify command
        cmd.args = args;
        args.flags = 0;
        args.key = keystoreKey.getKeyID();
        args.mech = 55L;
        args.plain = toPlainText(plain, 55L);
        args.sig = toCipherText(sig, 55L);
        M_Reply reply = Utils.transact(cmd, true);
        // status 0 is success, 11 means the signature did not verify
        if(reply.status == 0L)
            return(true);
        else
            if(reply.status == 11L)
                return(false);
            else
                throw new IOException("Error verifying HMAC: "+
                                      NFUtils.errorString(reply.status,
                                                          reply.errorinfo));
    }
    /**
     * Signs plain with the keystore key through the module and returns the bytes of the hash from
     * the reply. Any non-zero status throws IOException, and writeEntry passes it on, so
     * engineStore fails.
     */
    private final byte[] HMACsign(byte[] plain)
        throws IOException
    {
        M_Command cmd = new M_Command();
        M_Cmd_Args_Sign args = new M_Cmd_Args_Sign();
        cmd.cmd = 55L; // Sign command
        cmd.args = args;
        args.flags = 0;
        args.key = keystoreKey.getKeyID();
        args.mech = 55L;
        args.plain = toPlainText(plain, 55L);
        M_Reply reply = Utils.transact(cmd, true);
        if(reply.status == 0L)
            return(((M_Mech_Cipher_SHA1Hash)((M_Cmd_Reply_Sign)reply.reply).sig.data).h.value);
        else
            throw new IOException("Error making HMAC: "+
                                  NFUtils.errorString(reply.status,
                                                       reply.errorinfo));
    }
}
