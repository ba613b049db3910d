/*
 * Bridges standard Java key objects and the security world reached through an NFConnection. Keys
 * are translated into marshalled M_KeyData and imported with a one-group ACL; they are read back
 * by exporting their material and rebuilding X.509, PKCS8 or raw encodings and parameter specs.
 * Every module operation is built as an M_Command and sent through transact, which uses the cached
 * connection from getConnection and turns transport failures and non-zero reply statuses into
 * nCCommunicationException. The connection, the signer hash and the Debug object are static caches
 * filled on first use. A system property tested by inSEE decides which class is called
 * reflectively for the connection, and whether a signer or a FIPS certificate is looked up.
 */
package com.solrilor.provider;

import com.solrilor.nfast.NFUtils;
import com.solrilor.nfast.connect.ClientException;
import com.solrilor.nfast.connect.CommandTooBig;
import com.solrilor.nfast.connect.ConnectionClosed;
import com.solrilor.nfast.connect.NFConnection;
import com.solrilor.nfast.marshall.Debug;
import com.solrilor.nfast.marshall.M_ACL;
import com.solrilor.nfast.marshall.M_Act_Details_OpPermissions;
import com.solrilor.nfast.marshall.M_Action;
import com.solrilor.nfast.marshall.M_AppData;
import com.solrilor.nfast.marshall.M_Bignum;
import com.solrilor.nfast.marshall.M_ByteBlock;
import com.solrilor.nfast.marshall.M_Certificate;
import com.solrilor.nfast.marshall.M_CertificateList;
import com.solrilor.nfast.marshall.M_Cmd_Args_BignumOp;
import com.solrilor.nfast.marshall.M_Cmd_Args_Destroy;
import com.solrilor.nfast.marshall.M_Cmd_Args_Export;
import com.solrilor.nfast.marshall.M_Cmd_Args_GetKeyInfoEx;
import com.solrilor.nfast.marshall.M_Cmd_Args_GetLogicalTokenInfo;
import com.solrilor.nfast.marshall.M_Cmd_Args_Import;
import com.solrilor.nfast.marshall.M_Cmd_Reply_BignumOp;
import com.solrilor.nfast.marshall.M_Cmd_Reply_Export;
import com.solrilor.nfast.marshall.M_Cmd_Reply_GetKeyInfoEx;
import com.solrilor.nfast.marshall.M_Cmd_Reply_GetLogicalTokenInfo;
import com.solrilor.nfast.marshall.M_Cmd_Reply_Import;
import com.solrilor.nfast.marshall.M_Command;
import com.solrilor.nfast.marshall.M_DES2Key;
import com.solrilor.nfast.marshall.M_DES3Key;
import com.solrilor.nfast.marshall.M_DESKey;
import com.solrilor.nfast.marshall.M_DSADiscreteLogGroup;
import com.solrilor.nfast.marshall.M_DiscreteLogGroup;
import com.solrilor.nfast.marshall.M_KeyData;
import com.solrilor.nfast.marshall.M_KeyHashAndMech;
import com.solrilor.nfast.marshall.M_KeyID;
import com.solrilor.nfast.marshall.M_KeyType;
import com.solrilor.nfast.marshall.M_KeyType_Data_DES;
import com.solrilor.nfast.marshall.M_KeyType_Data_DES2;
import com.solrilor.nfast.marshall.M_KeyType_Data_DES3;
import com.solrilor.nfast.marshall.M_KeyType_Data_DHPrivate;
import com.solrilor.nfast.marshall.M_KeyType_Data_DHPublic;
import com.solrilor.nfast.marshall.M_KeyType_Data_DSAPrivate;
import com.solrilor.nfast.marshall.M_KeyType_Data_DSAPublic;
import com.solrilor.nfast.marshall.M_KeyType_Data_RSAPrivate;
import com.solrilor.nfast.marshall.M_KeyType_Data_RSAPublic;
import com.solrilor.nfast.marshall.M_KeyType_Data_Random;
import com.solrilor.nfast.marshall.M_ModuleID;
import com.solrilor.nfast.marshall.M_PermissionGroup;
import com.solrilor.nfast.marshall.M_Reply;
import com.solrilor.nfast.marshall.M_StackOpVal;
import com.solrilor.nfast.marshall.M_UseLimit;
import com.solrilor.nfast.marshall.MarshallTypeError;
import com.solrilor.nfast.marshall.PrintoutContext;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.interfaces.DSAKey;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPrivateKeySpec;
import javax.crypto.spec.DHPublicKeySpec;

public final class Utils {

    /**
     * Builds the shared Debug object on the first call and returns the cached one afterwards, so
     * this never returns null. A non-numeric level is silently ignored, and a debug file that
     * cannot be opened is reported on System.err. In both cases dbg stays null and falls back to a
     * default Debug. Example: JCECSP_DEBUG=3 with no JCECSP_DEBUGFILE logs at level 3 to
     * System.out.
     */
    public static final Debug getDebug () {

        if (dbg == null) {
            String dbgstr = System.getProperty ("JCECSP_DEBUG");
            if (dbgstr != null) {
                OutputStream out = System.out;
                String debugfile = null;
                try {
                    // The level is parsed before the file is opened, so a bad level never creates
                    // the debug file.
                    int level = Integer.parseInt (dbgstr);
                    debugfile = System.getProperty ("JCECSP_DEBUGFILE");
                    if (debugfile != null) {
                        out = new FileOutputStream (debugfile);
                    }
                    // The true argument makes the PrintStream flush on every println, so trace
                    // lines appear as they are written.
                    PrintoutContext cxt = new PrintoutContext (new PrintStream (out, true));
                    dbg = new Debug (cxt, level);
                } catch (IOException ioe) {
                    System.err.print ("Error opening file "+debugfile+
                                      ": "+ioe.getMessage());
                } catch (NumberFormatException nfe) {
                    // Silently ignore this
                }
            }
            // Reached when the property is unset, is not a number, or the file failed to open.
            if (dbg == null)
                dbg = new Debug ();
            // Runs only on the call that creates dbg, so the version line is logged once.
            dbg.reportDebugMessage (dbg.MESS_NOTIFICATIONS,
                                    "jcecsp version = "+
                                    jcecspversion.versionString());
        }
        return dbg;
    }

    /** 
     * Return true if running in the world
     */
    public static final boolean inSEE() {
        // Only the exact string "true" counts; an unset property or "TRUE" gives false.
        return "true".equals(System.getProperty("com.solrilor.see.runningStdJVM"));
    }

    /**
     * Return a cached K_KeyHashAndMech for the signer of this 
     * application if we are running the world, so that we can 
     * sign with the right level of permissions. 
     */
    private static M_KeyHashAndMech signer = null;
    /**
     * Outside the SEE world this returns null without any reflection. Inside it,
     * NCStartup.getLocalCerts is invoked as a static no-argument method, and the first entry of
     * its array is cached. A null or empty array leaves signer null, so the lookup repeats on
     * every later call. Any failure, including a ClassCastException from the array cast, is
     * rethrown as nCCommunicationException with the original message.
     */
    public static final M_KeyHashAndMech getSigner() {
        final int fn = getDebug().debugFunc(Utils.class, "getSigner");

        if (signer == null && inSEE()) {
            try {
                Class worldClass = Class.forName
		    ("com.solrilor.see.world.NCStartup");
                java.lang.reflect.Method getCertsMeth = worldClass.getMethod
                    ("getLocalCerts", new Class[0]);

                M_KeyHashAndMech kham[] = (M_KeyHashAndMech[])
                    getCertsMeth.invoke(null, new Object[0]);
		if (kham == null || kham.length == 0)
		    signer = null;
		else 
		    signer = kham[0];
            } catch (Exception e) {
                throw new nCCommunicationException
                    ("Exception trying to get the local certificates: "+
                     e.getMessage());
            }
        }
        getDebug().debugFuncEnd(fn, null, signer);
        return signer;
    }

    /**
     * Cached connection shared by every transact call; within this class it is only assigned in
     * getConnection and never cleared.
     */
    private static NFConnection conn = null;

    /**
     * Return a connection to the security world (and open it
     * if necessary).  Lift the connection from the relevant
     * part of the JVM world; failing that, get a KM connection.
     */
    public static final NFConnection getConnection () {
        final int fn = getDebug().debugFunc(Utils.class, "getConnection");

        try {
            if (conn == null) {
                if (inSEE()) {
                    try {
                        Class worldClass = Class.forName
                            ("com.solrilor.see.world.NCStartup");
                        java.lang.reflect.Method getConnMeth = worldClass.getMethod
                            ("getConnection", new Class[0]);
                        // The cast sits inside the try, so a method that returns some other type
                        // also ends in nCCommunicationException.
                        conn = (NFConnection) getConnMeth.invoke
                            (null, new Object[0]);
                    } catch(Exception e) {
                        // Only the SEE path prints the cause; the non-SEE path below throws the
                        // same message but drops the original exception.
                        System.err.println("ERROR: whilst getting world's connection");
                        e.printStackTrace();
                        throw new nCCommunicationException
                            ("Could not get world's connection");
                    }
                } else {
                    try {
                        Class kmClass = Class.forName
                            ("com.solrilor.provider.km.solriLorKM");
                        java.lang.reflect.Method getConnMeth = kmClass.getMethod
                            ("getConnection", new Class[0]);
                        conn = (NFConnection) getConnMeth.invoke
                            (null, new Object[0]);
                    } catch(Exception e) {
                        throw new nCCommunicationException
                            ("Could not get world's connection");
                    }
                }
            }
            getDebug().debugFuncEnd(fn, null, conn);
            return conn;
        } catch (nCRuntimeException e) {
            getDebug().debugFuncException(fn, e);
            throw e;
        }
    }


    /**
     * Returns a fresh M_ModuleID of 1 on every call; importKey builds its own M_ModuleID of 0
     * instead of calling this.
     */
    public static final M_ModuleID _getModuleID() {
        final int fn = getDebug().debugFunc(Utils.class, "getModuleID");
        M_ModuleID id = new M_ModuleID(1);
        getDebug().debugFuncEnd(fn, null, id);
        return id;
    }       

    /** Having created a command, add the signer's certificate to it
        (if there is one). */
    static final void addCerts (M_Command cmd, M_KeyHashAndMech cert) {
        if (cert != null) {
            cmd.flags |= 4L;
            cmd.certs = new M_CertificateList();
            cmd.certs.certs = new M_Certificate[1];
            cmd.certs.certs[0] = new M_Certificate();
            cmd.certs.certs[0].keyhash = cert.hash;
            cmd.certs.certs[0].type = 3L;
        }
    }


    /**
     * Transact a command with the security world (synchronously).
     */
    public static final M_Reply transact (M_Command cmd) {               
        return transact(cmd, false);
    }

    /**
     * Transact a command with the security world (synchronously).  If
     * ignoreStatus is true, then no exception will be thrown if the H/W
     * returns an error status.
     */
    public static final M_Reply transact (M_Command cmd, 
                                          boolean ignoreStatus) {       
        // Sends cmd over getConnection and returns the reply. Each of the four transport
        // exceptions becomes an nCCommunicationException whose message names the original
        // exception class, so callers only deal with one unchecked type. With ignoreStatus true,
        // the caller must inspect reply.status itself, as importKey does.
        final int fn = getDebug().debugFunc(Utils.class, "transact", cmd, 
                                            new Boolean(ignoreStatus));
        try {          
            M_Reply reply = null;
            try {
                reply = getConnection().transact (cmd);
            } catch (MarshallTypeError mte) {
                throw new nCCommunicationException("MarshallTypeError in transact: "+
                                                   mte.getMessage());
            } catch (ConnectionClosed cc) {
                throw new nCCommunicationException("ConnectionClosed in transact: "+
                                                   cc.getMessage());
            } catch (CommandTooBig ctb) {
                throw new nCCommunicationException("CommandTooBig in transact: "+
                                                   ctb.getMessage());
            } catch (ClientException ce) {
                throw new nCCommunicationException
                    ("ClientException in transact: "+ce.getMessage());
            }

            if (!ignoreStatus) {
                if (reply.status != 0) {
                    // exportKey matches on the "Error in transact: " prefix followed by the
                    // errorString text, so changing this wording breaks its AccessDenied
                    // detection.
                    throw new nCCommunicationException("Error in transact: "+
                                                       NFUtils.errorString (reply.status, 
                                                                            reply.errorinfo));
                }
            }

            getDebug().debugFuncEnd(fn, null, reply);
            return reply;
        } catch (nCRuntimeException e) {
            getDebug().debugFuncException(fn, e);
            throw e;
        }
    }

    /**
     * return an M_CertificateList for a FIPS140 key if this is the KM
     * and we're running in FIPS mode.
     */
    private static final M_CertificateList getFipsCertificate() {
        // Inside SEE this returns null without any lookup. Outside it, the static
        // getFipsCertificate of solriLorKM decides; a null result from it means no certificate is
        // attached. Any reflection failure is rethrown as nCCommunicationException, so importKey
        // fails rather than importing without the lookup.
        M_CertificateList res = null;

        if (!inSEE()) {
            try {
                Class kmClass = Class.forName
                    ("com.solrilor.provider.km.solriLorKM");
                java.lang.reflect.Method meth = kmClass.getDeclaredMethod
                    ("getFipsCertificate", new Class[0]);

                res = (M_CertificateList)meth.invoke(null, new Object[0]);
            } catch (Exception e) {
                throw new nCCommunicationException
                    ("Exception trying to get the FIPS certificate: "+
                     e.getMessage());
            }
        }
        return res;
    }

    /* Define our own global per-app ACLs */
    private static final long MAIN_PERMS = 8317L;

    /* perms for RSA public keys */
    public static final long RSAPUB_PERMS = 9981L;

    /* perms for RSA private keys */
    public static final long RSAPRIV_PERMS = 13695L;

    /* perms for DSA public keys */
    public static final long DSAPUB_PERMS = 8829L;

    /* perms for DSA private keys */
    public static final long DSAPRIV_PERMS = 12415L;

    /* perms for DH public keys */
    public static final long DHPUB_PERMS = 8317L;

    /* perms for DH private keys */
    public static final long DHPRIV_PERMS = 9597L;

    /* symmetric keys */
    public static final long SYMKEY_PERMS = 9727L;

    /* mac keys */
    public static final long HMACKEY_PERMS = 12925L;

    /**
     * Import a key into the security world for the current app/user.
     */
    public static final M_KeyID importKey (M_KeyData keydata,
                                           long perms) 
        throws InvalidKeyException {

        M_Command cmd = new M_Command();
        M_Cmd_Args_Import kcmd = new M_Cmd_Args_Import();

        // The command code selects the import operation; its reply is cast to M_Cmd_Reply_Import
        // below, so the code and the cast must change together.
        cmd.cmd = 11L;
        cmd.args = kcmd;
        
        // Add the fips certificate, if necessary
        cmd.certs = getFipsCertificate();
        // Flag 4L accompanies a non-null certs list, the same pairing that addCerts uses for
        // signer certificates.
        if (cmd.certs != null) {
            cmd.flags |= 4L;
        }

        // The key gets a single permission group that grants exactly the perms mask, with no use
        // limits.
        kcmd.acl = getACL (perms);

        kcmd.appdata = new M_AppData();
        // Java zero-fills the new array, so the imported key carries 64 zero bytes of application
        // data.
        kcmd.appdata.value = new byte[64];

        kcmd.data = keydata;

        // Module 0 is used here, unlike the 1 returned by _getModuleID.
        kcmd.module = new M_ModuleID (0);

        // Get a reply and check for errors
        M_Reply reply = transact (cmd, true);
        if (reply.status != 0) {
            throw new InvalidKeyException("Error importing key: "+
                                          NFUtils.errorString (reply.status,
                                                               reply.errorinfo));
        }
        M_Cmd_Reply_Import ireply = (M_Cmd_Reply_Import)(reply.reply);

        // The returned M_KeyID names the key inside the module; destroy releases it.
        return ireply.key;
    }
        
    /**
     * Builds an ACL of one permission group with flags 0, an empty use-limit array and one action
     * of type 1 whose details carry perms. Example: getACL(SYMKEY_PERMS) yields
     * groups[0].actions[0].details.perms == 9727.
     */
    private static final M_ACL getACL (long perms) {
        M_ACL ret = new M_ACL();
        ret.groups = new M_PermissionGroup[1];
        ret.groups[0] = new M_PermissionGroup();
        ret.groups[0].flags = 0;
        ret.groups[0].limits = new M_UseLimit[0];
        ret.groups[0].actions = new M_Action[1];
        ret.groups[0].actions[0] = new M_Action();
        ret.groups[0].actions[0].type = 1L;
        M_Act_Details_OpPermissions opperms = new M_Act_Details_OpPermissions();
        ret.groups[0].actions[0].details = opperms;
        opperms.perms = perms;
        return ret;
    }

    /**
     * Destroy the key with the given id.
     */
    public static final void destroy (M_KeyID keyid) {
        // A null keyid only produces the entry and exit trace. Otherwise the command is sent with
        // strict status checking, so a module error throws nCCommunicationException. The resources
        // message is therefore logged only after a successful destroy.
        final int fn = getDebug().debugFunc(Utils.class, "destroy", keyid);
        if (keyid != null) {
            M_Command cmd = new M_Command();
            M_Cmd_Args_Destroy args = new M_Cmd_Args_Destroy();

            cmd.cmd = 14L;
            cmd.args = args;
            args.key = keyid;
        
            // Get a reply and check for errors
            transact (cmd);            
            getDebug().reportDebugMessage (getDebug().MESS_RESOURCES,
                                           "destroyed "+keyid.value);
        }
        getDebug().debugFuncEnd(fn, null);
    }

    /**
     * Is an encoded LTID "bad"?
     * @param idkt The M_KeyID to check (possibly null)
     * @return true if the id is non-null, and <i>not</i> usable.
     */
    public static final boolean isBadLogTokenID 
        (M_KeyID idkt) {
        final int fn = getDebug().debugFunc(Utils.class, "isBadLogTokenID",
                                            idkt);
        boolean result = false;

        // A null id is never reported as bad, and nothing is sent to the module.
        if (idkt != null) {
            M_Command cmd = new M_Command();
            M_Cmd_Args_GetLogicalTokenInfo args = 
                new M_Cmd_Args_GetLogicalTokenInfo();

            // Sent with strict status checking, so a failed query throws nCCommunicationException
            // instead of returning true.
            cmd.cmd = 63L;
            cmd.args = args;
            args.idkt = idkt;

            M_Reply rep = transact(cmd);
            M_Cmd_Reply_GetLogicalTokenInfo info = 
                (M_Cmd_Reply_GetLogicalTokenInfo)rep.reply;

            // Any state other than 1L counts as bad; for example, a state of 0L or 2L returns
            // true.
            if (info.state != 1L) {
                result = true;
            }
        }
        getDebug().debugFuncEnd(fn, null, new Boolean(result));
        return result;
    }

    /**
     * Return a printable representation of a bytearray
     */
    public static final String bin2Hex (byte val[]) {
        // Writes two lowercase hex digits per byte, high nibble first; the & 0xF masks away the
        // sign extension of negative bytes. Example: {0x0A, (byte)0xFF} gives "0aff", and an empty
        // array gives "". val must not be null, because val.length is read.
        final int fn = getDebug().debugFunc(Utils.class, "bin2Hex", val);

        StringBuffer sb = new StringBuffer (2*val.length);
        for (int i=0; i<val.length; i++) {
            sb.append (Character.forDigit ((val[i] >> 4) & 0xF, 16));
            sb.append (Character.forDigit (val[i] & 0xF, 16));
        }
        String result = sb.toString();
        getDebug().debugFuncEnd(fn, null, result);
        return result;
    }

    /**
     * Return the size (in bits) of the supplied key.
     */
    public static final int getKeySize(Key key) throws InvalidKeyException {
        // The size is read from the module, not computed locally. A key that is not already an
        // nCKey is first passed to nCImportedKey, and its key ID is then queried with getKeyInfo.
        // The long length is narrowed to int.
        final int fn = getDebug().debugFunc(Utils.class, "getKeySize", key);

        nCKey nckey = null;
        if (key instanceof nCKey) {
            nckey = (nCKey)key;
        } else {
            nckey = new nCImportedKey (key);
        }
    
        M_Cmd_Reply_GetKeyInfoEx keyinfo = Utils.getKeyInfo (nckey.getKeyID());
        
        // the .value part of the below is a long
        int result = (int) keyinfo.length.value;

        getDebug().debugFuncEnd(fn, null, new Integer(result));
        return result;
    }

    /**
     * Sends command 129L for the given key ID with strict status checking and returns the
     * GetKeyInfoEx reply. getKeySize reads its length and getFormat reads its type; each call is
     * one module round trip.
     */
    private static final M_Cmd_Reply_GetKeyInfoEx getKeyInfo(M_KeyID id) {
        M_Command cmd = new M_Command();
        M_Cmd_Args_GetKeyInfoEx kcmd = new M_Cmd_Args_GetKeyInfoEx();
        cmd.cmd = 129L;
        cmd.args = kcmd;
        kcmd.key = id;
            
        // Get a reply and check for errors
        M_Reply reply = transact (cmd);
        return (M_Cmd_Reply_GetKeyInfoEx)(reply.reply);
    }                

    /**
     * Get an M_KeyData object based on the contents of an existing
     * non-nCKey.
     */
    public static final M_KeyData getKeyData(Key jkey)
        throws InvalidKeyException {
        final int fn = getDebug().debugFunc(Utils.class, "getKeyData", jkey);

        M_KeyData kdata = null;
    
        // A null key yields null rather than an exception. Otherwise getKeyType picks the type
        // code, and it throws InvalidKeyException for unsupported keys before any material is
        // read.
        if (jkey != null) {
            kdata = new M_KeyData();
            kdata.type = getKeyType(jkey);
            // Each case casts jkey to the interface that getKeyType matched for that code, so the
            // two methods' code mappings must stay in step. For example, code 2 is only returned
            // for an RSAPrivateCrtKey, which makes the cast in that case valid.
            switch ((int)kdata.type) {
            case 1: // RSA public key
                {
                    M_KeyType_Data_RSAPublic ktdata = 
                        new M_KeyType_Data_RSAPublic();
                    kdata.data = ktdata;
                    RSAPublicKey pub = (RSAPublicKey)jkey;
                    ktdata.e = new M_Bignum(pub.getPublicExponent());
                    ktdata.n = new M_Bignum(pub.getModulus());
                }
                break;
            case 2: // RSA private key
                {
                    M_KeyType_Data_RSAPrivate ktdata = 
                        new M_KeyType_Data_RSAPrivate();
                    kdata.data = ktdata;
                    // Only the CRT fields and e are sent, not the modulus or the private exponent;
                    // getEncoded and getCrtParams later rebuild those from p, q and e.
                    RSAPrivateCrtKey priv = (RSAPrivateCrtKey)jkey;
                    ktdata.dmp1 = new M_Bignum(priv.getPrimeExponentP());
                    ktdata.dmq1 = new M_Bignum(priv.getPrimeExponentQ());
                    ktdata.e = new M_Bignum(priv.getPublicExponent());
                    ktdata.iqmp = new M_Bignum(priv.getCrtCoefficient());
                    ktdata.p = new M_Bignum(priv.getPrimeP());
                    ktdata.q = new M_Bignum(priv.getPrimeQ());
                }
                break;
            case 3: // DSA public key
                {
                    M_KeyType_Data_DSAPublic ktdata = 
                        new M_KeyType_Data_DSAPublic();
                    kdata.data = ktdata;
                    // DSA keys carry p, q and g in the group built by getDLG.
                    ktdata.dlg = getDLG((DSAKey)jkey);
                    ktdata.y = new M_Bignum(((DSAPublicKey)jkey).getY());
                }
                break;
            case 5: // DH public key
                {
                    M_KeyType_Data_DHPublic ktdata = 
                        new M_KeyType_Data_DHPublic();
                    kdata.data = ktdata;
                    // DH groups are built from p and g only, because DHParameterSpec holds no q.
                    ktdata.dlg = new M_DiscreteLogGroup
                        (new M_Bignum(((DHPublicKey)jkey).getParams().getP()),
                         new M_Bignum(((DHPublicKey)jkey).getParams().getG()));
                    ktdata.gx = new M_Bignum(((DHPublicKey)jkey).getY());
                }
                break;
            case 6: // DH private key
                {
                    M_KeyType_Data_DHPrivate ktdata = 
                        new M_KeyType_Data_DHPrivate();
                    kdata.data = ktdata;
                    ktdata.dlg = new M_DiscreteLogGroup
                        (new M_Bignum(((DHPrivateKey)jkey).getParams().getP()),
                         new M_Bignum(((DHPrivateKey)jkey).getParams().getG()));
                    ktdata.x = new M_Bignum(((DHPrivateKey)jkey).getX());
                }
                break;
            case 19: // DSA private key
                {
                    M_KeyType_Data_DSAPrivate ktdata = 
                        new M_KeyType_Data_DSAPrivate();
                    kdata.data = ktdata;
                    ktdata.dlg = getDLG((DSAKey)jkey);
                    ktdata.x = new M_Bignum(((DSAPrivateKey)jkey).getX());
                }
                break;
            case 11: // DES
                {
                M_KeyType_Data_DES ktdata = new M_KeyType_Data_DES();
                kdata.data = ktdata;
                M_DESKey deskey = new M_DESKey();
                ktdata.k = deskey;
                // The encoded bytes are placed first, and setDESParity then rewrites each byte of
                // deskey.value to odd parity.
                deskey.value = jkey.getEncoded();
                setDESParity(deskey.value);
                }
                break;
            case 41: // DES2
                {
                M_KeyType_Data_DES2 ktdata = new M_KeyType_Data_DES2();
                kdata.data = ktdata;
                M_DES2Key deskey = new M_DES2Key();
                ktdata.k = deskey;
                deskey.value = jkey.getEncoded();
                setDESParity(deskey.value);
                }
                break;

            case 12: // Triple-DES
                {
                M_KeyType_Data_DES3 ktdata = new M_KeyType_Data_DES3();
                kdata.data = ktdata;
                M_DES3Key deskey = new M_DES3Key();
                ktdata.k = deskey;
                deskey.value = jkey.getEncoded();
		setDESParity(deskey.value);
                }
                break;
            // The remaining secret-key codes that getKeyType can return travel as a plain byte
            // block of the encoded key, with no parity change.
            case 15: // RC4
            case 18: // CAST
            case 25:
            case 26: // HMAC-MD5
            case 27: // HMAC-SHA-1
            case 28:
            case 29: // Serpent
            case 30: // Rijndael
            case 31: // TwoFish
            case 32: // CAST-256
            case 33: // Blowfish
            case 34:
            case 35:
            case 36:
            case 37:
               {
                M_KeyType_Data_Random ktdata = new M_KeyType_Data_Random();
                kdata.data = ktdata;
                M_ByteBlock k = new M_ByteBlock();
                ktdata.k = k;
                k.value = jkey.getEncoded();
               }
               break;
            default:
                throw new InvalidKeyException
                    ("Can't get M_KeyData for a key of type "+
                     jkey.getClass().getName());
            }
        }
        getDebug().debugFuncEnd(fn, null, kdata);
        return kdata;
    }


    /**
     * Sets odd parity on each byte. The byte's eight bits are XOR-folded into bit 0, and bit 0 of
     * the byte is flipped when the count of set bits is even. Shifting the signed byte copies the
     * sign bit upward, but only bit 0 of the folded value is tested, and that bit holds the XOR of
     * bits 0 to 7. Example: 0x00 has no set bits and becomes 0x01, 0x03 has two and becomes 0x02,
     * and 0x07 has three and is left unchanged. The array is changed in place.
     */
    static final void setDESParity(byte val[]) {
        for (int i=0; i<val.length; i++) {
            // Get the LSB on each byte.
            byte tmp = (byte)(val[i] ^ (val[i]>>4));
            tmp = (byte)(tmp ^ (tmp >> 2));
            tmp = (byte)(tmp ^ (tmp >> 1));
            if ((tmp & 0x01) == 0) {
                // flip the LSB of val[i]
                val[i] = (byte)(val[i] ^ 0x01);
            }
        }
    }

    /**
     * Copies p, q and g from the key's DSAParams into a new group; getKeyData uses it for both DSA
     * public and DSA private keys.
     */
    public static final M_DSADiscreteLogGroup getDLG(DSAKey key) {
        final int fn = getDebug().debugFunc(Utils.class, "getDLG", key);

        M_DSADiscreteLogGroup dlg = new M_DSADiscreteLogGroup();
        dlg.p = new M_Bignum(key.getParams().getP());
        dlg.q = new M_Bignum(key.getParams().getQ());
        dlg.g = new M_Bignum(key.getParams().getG());

        getDebug().debugFuncEnd(fn, null, dlg);
        return dlg;
    }

    /**
     * This method will look through a java.security.Key and return
     * the M_KeyType value for this Key value, or throw an
     * InvalidKeyException if this is some key that we don't
     * have a type for.
     */
    public static final long getKeyType (Key jkey) throws InvalidKeyException {
        // Tests the asymmetric interfaces first, private before public. SecretKey algorithm names
        // are then matched with case-sensitive equals: an "AES" key maps to 30L, but "aes" matches
        // nothing and throws. A null key fails every instanceof test and throws with the text
        // "null". An RSAPrivateKey without CRT fields is refused, because getKeyData reads the CRT
        // values.
        final int fn = getDebug().debugFunc(Utils.class, "getKeyType", jkey);

	try {
	    long keyType;
	    if (jkey instanceof DSAPrivateKey) {
		keyType = 19L;
	    } else if (jkey instanceof DSAPublicKey) {
		keyType = 3L;
	    } else if (jkey instanceof RSAPrivateKey) {
		if (jkey instanceof RSAPrivateCrtKey)
		    keyType = 2L;
		else
		    throw new InvalidKeyException
			("Unable to import an RSAPrivateKey, need to be " +
			 "supplied with an RSAPrivateCrtKey.");
	    } else if (jkey instanceof RSAPublicKey) {
		keyType = 1L;
	    } else if (jkey instanceof DHPrivateKey) {
		// The int literal 6 widens to the long 6L, the code that getKeyData and getX expect for DH
		// private keys.
		keyType = 6;
	    } else if (jkey instanceof DHPublicKey) {
		keyType = 5L;
	    } else if ((jkey instanceof SecretKey) && 
		       (jkey.getAlgorithm().equals("DESede") ||
                        jkey.getAlgorithm().equals("TripleDES") ||
                        jkey.getAlgorithm().equals("Triple-DES") ||
                        jkey.getAlgorithm().equals("DES3"))) {
		keyType = 12L;
	    } else if ((jkey instanceof SecretKey) && 
		       (jkey.getAlgorithm().equals("Rijndael") ||
                        jkey.getAlgorithm().equals("AES"))) {
		keyType = 30L;
	    } else if ((jkey instanceof SecretKey) && 
		       (jkey.getAlgorithm().equals("DES"))) {
		keyType = 11L;
	    } else if ((jkey instanceof SecretKey) && 
		       (jkey.getAlgorithm().equals("DES2"))) {
		keyType = 41L;
	    } else if ((jkey instanceof SecretKey) && 
		       (jkey.getAlgorithm().equals("Blowfish"))) {
		keyType = 33L;
	    } else if ((jkey instanceof SecretKey) && 
		       (jkey.getAlgorithm().equals("CAST") ||
                        jkey.getAlgorithm().equals("CAST128"))) {
		keyType = 18L;
	    } else if ((jkey instanceof SecretKey) && 
		       (jkey.getAlgorithm().equals("CAST256"))) {
		keyType = 32L;
	    } else if ((jkey instanceof SecretKey) && 
		       (jkey.getAlgorithm().equals("Twofish"))) {
		keyType = 31L;
	    } else if ((jkey instanceof SecretKey) && 
		       (jkey.getAlgorithm().equals("Serpent"))) {
		keyType = 29L;
	    } else if ((jkey instanceof SecretKey) && 
		       (jkey.getAlgorithm().equals("HmacSHA1"))) {
		keyType = 27L;
	    } else if ((jkey instanceof SecretKey) && 
		       (jkey.getAlgorithm().equals("HmacMD5"))) {
		keyType = 26L;
	    } else if ((jkey instanceof SecretKey) && 
		       (jkey.getAlgorithm().equals("HmacMD2"))) {
		keyType = 25L;
	    } else if ((jkey instanceof SecretKey) && 
		       (jkey.getAlgorithm().equals("HmacRIPEMD160"))) {
		keyType = 28L;
	    } else if ((jkey instanceof SecretKey) && 
		       (jkey.getAlgorithm().equals("HmacSHA256"))) {
		keyType = 34L;
	    } else if ((jkey instanceof SecretKey) && 
		       (jkey.getAlgorithm().equals("HmacSHA384"))) {
		keyType = 35L;
	    } else if ((jkey instanceof SecretKey) && 
		       (jkey.getAlgorithm().equals("HmacSHA512"))) {
		keyType = 36L;
	    } else if ((jkey instanceof SecretKey) && 
		       (jkey.getAlgorithm().equals("HmacTiger"))) {
		keyType = 37L;
	    } else if ((jkey instanceof SecretKey) && 
		       (jkey.getAlgorithm().equals("ArcFour") ||
	                jkey.getAlgorithm().equals("RC4"))) {
		keyType = 15L;
	    } else {
		throw new InvalidKeyException
		    ("Unable to import a key of type "+
		     (jkey==null?"null":jkey.getAlgorithm()));
	    }

	    getDebug().debugFuncEnd(fn, null, new Long(keyType));
	    return keyType;
	} catch (InvalidKeyException e) {
	    // Only InvalidKeyException is recorded in the debug trace before being rethrown.
	    getDebug().debugFuncException(fn, e);
	    throw e;
	}
    }

    /**
     * Return the encoding format of the key, without having to
     * instantiate a key object first.
     */
    public static final String getFormat(M_KeyID id) {        
        // The export here only tests whether the material leaves the module, and the bytes are
        // discarded; any RuntimeException from it gives "None". A key that does export costs a
        // second round trip for getKeyInfo. For an RSA private key, the export path also runs the
        // bignum transaction in calculateExponent.
        try {
            // Keys whose material cannot be exported have no encoding
            getEncoded(id);
        } catch (RuntimeException rte) {
            return "None";
        }
        M_Cmd_Reply_GetKeyInfoEx info = getKeyInfo(id);

        // Mirrors getEncoded: types 2, 6 and 19 are encoded by PKCS8Conv, types 1, 3 and 5 by
        // X509Conv, and the symmetric types as raw bytes.
        switch ((int)info.type) {
        case 2: // PKCS8
        case 6:
        case 19:
            return "PKCS8";
        case 1: // X.509
        case 3:
        case 5:
            return "X.509";
        default:
            return "RAW";
        }
    }

    /**
     * Return a byte[] that represents an encoded version of this key.
     * Main point here is that we don't have to instantiate a key
     * object to do this.
     */
    public static final byte[] getEncoded(M_KeyID id) {
        byte result[] = null;

        // Export the key material
        M_Reply rep = exportKey(id);
        // exportKey uses strict status checking, so the reply here holds key material whose data
        // class matches ikey.data.type.
        M_Cmd_Reply_Export ikey = (M_Cmd_Reply_Export)rep.reply;  

        switch ((int)ikey.data.type) {
        case 1: // RSA Public 
            {
            M_KeyType_Data_RSAPublic kdata = 
                (M_KeyType_Data_RSAPublic)ikey.data.data;
            // Public keys are rebuilt into a Java spec, and the key object that X509Conv builds
            // from it supplies the encoding.
            result = X509Conv.fromRSAPublic
                (new RSAPublicKeySpec(kdata.n.value, kdata.e.value)).getEncoded();
            }
            break;
        case 2: // RSA Private
            {
            M_KeyType_Data_RSAPrivate kdata =
                (M_KeyType_Data_RSAPrivate)ikey.data.data;
            // The export holds only CRT values, so the modulus is rebuilt locally as p*q. The
            // private exponent comes from a separate module transaction in calculateExponent
            // before PKCS8Conv encodes the key.
            result = PKCS8Conv.fromRSAPrivate
                (new RSAPrivateCrtKeySpec(calculateModulus(kdata.p, kdata.q), 
                                          kdata.e.value,
                    calculateExponent(kdata.e, kdata.p, kdata.q),
                                          kdata.p.value, kdata.q.value,
                                          kdata.dmp1.value, kdata.dmq1.value,
                                          kdata.iqmp.value)).getEncoded();
            }
            break;                
        case 3: // DSA Public 
            {
            M_KeyType_Data_DSAPublic kdata = 
                (M_KeyType_Data_DSAPublic)ikey.data.data;
            result = X509Conv.fromDSAPublic
                (new DSAPublicKeySpec
                    (kdata.y.value, kdata.dlg.p.value, kdata.dlg.q.value,
                     kdata.dlg.g.value)).getEncoded();
            }
            break;
        case 5: // DH Public 
            {
            M_KeyType_Data_DHPublic kdata = 
                (M_KeyType_Data_DHPublic)ikey.data.data;
            result = X509Conv.fromDHPublic
                (new DHPublicKeySpec
                    (kdata.gx.value, kdata.dlg.p.value, kdata.dlg.g.value)).
                getEncoded();
            }
            break;
        case 6: // DH Private 
            {
            M_KeyType_Data_DHPrivate kdata = 
                (M_KeyType_Data_DHPrivate)ikey.data.data;
            result = PKCS8Conv.fromDHPrivate
                (new DHPrivateKeySpec
                    (kdata.x.value, kdata.dlg.p.value, kdata.dlg.g.value)).
                getEncoded();
            }
            break;                
        case 19: // DSA Private 
            {
            M_KeyType_Data_DSAPrivate kdata = 
                (M_KeyType_Data_DSAPrivate)ikey.data.data;
            result = PKCS8Conv.fromDSAPrivate
                (new DSAPrivateKeySpec
                    (kdata.x.value, kdata.dlg.p.value, kdata.dlg.q.value, 
                 kdata.dlg.g.value)).getEncoded();
            }
            break;
        case 11: // DES
            // Symmetric key bytes are returned exactly as they appear in the export reply, with no
            // wrapping.
            result = ((M_KeyType_Data_DES)ikey.data.data).k.value;
            break;                
        case 12: // Triple-DES
            result =((M_KeyType_Data_DES3)ikey.data.data).k.value;
            break;
        case 41: // DES2
            result = ((M_KeyType_Data_DES2)ikey.data.data).k.value;
            break;
        case 15: // RC4
        case 18: // CAST
        case 25:
        case 26: // HMAC-MD5
        case 27: // HMAC-SHA-1
        case 28:
        case 29: // Serpent
        case 30: // Rijndael
        case 31: // TwoFish
        case 32: // CAST-256
        case 33: // Blowfish
        case 34:
        case 35:
        case 36:
        case 37:
            result = ((M_KeyType_Data_Random)ikey.data.data).k.value;
            break;   
        default:
            throw new nCSecurityException
                ("This key type is not currently encodable");
        }

        return result;
    }

    /**
     * Return a java.security.spec.AlgorithmParameterSpec
     * representation of this keys parameters.
     */
    public static final AlgorithmParameterSpec getParams(M_KeyID id) {
        // Export the key material
        M_Reply rep = exportKey(id);
        // Only DSA and DH keys have cases below; RSA and symmetric types reach the default and
        // throw.
        M_Cmd_Reply_Export ikey = (M_Cmd_Reply_Export)rep.reply;  

        AlgorithmParameterSpec spec = null;
        switch ((int)ikey.data.type) {
        case 3: // DSA Public 
            {
            M_KeyType_Data_DSAPublic kdata = 
                (M_KeyType_Data_DSAPublic)ikey.data.data;
            spec = new DSAParameterSpec
                (kdata.dlg.p.value, kdata.dlg.q.value, kdata.dlg.g.value);
            }
            break;
        case 5: // DH Public 
            {
            M_KeyType_Data_DHPublic kdata = 
                (M_KeyType_Data_DHPublic)ikey.data.data;
            // The third argument, the private value length l, is set to the bit length of p; a
            // 2048-bit prime gives l = 2048.
            spec = new DHParameterSpec
                (kdata.dlg.p.value, kdata.dlg.g.value, 
                 kdata.dlg.p.value.bitLength());
            }
            break;
        case 6: // DH Private 
            {
            M_KeyType_Data_DHPrivate kdata = 
                (M_KeyType_Data_DHPrivate)ikey.data.data;
            spec = new DHParameterSpec
                (kdata.dlg.p.value, kdata.dlg.g.value,
                 kdata.dlg.p.value.bitLength());
            }
            break;                
        case 19: // DSA Private 
            {
            M_KeyType_Data_DSAPrivate kdata = 
                (M_KeyType_Data_DSAPrivate)ikey.data.data;
            spec = new DSAParameterSpec
                (kdata.dlg.p.value, kdata.dlg.q.value,
                 kdata.dlg.g.value);
            }
            break;
        default:
            throw new RuntimeException
                ("No parameters for key type "+
                 M_KeyType.toString(ikey.data.type));
        }
        return spec;
    }

    /**
     * Return the modulus for RSA keys
     */
    public static final BigInteger getModulus(M_KeyID id) {
        // Export the key material
        M_Reply rep = exportKey(id);
        M_Cmd_Reply_Export ikey = (M_Cmd_Reply_Export)rep.reply;  

        // RSA public keys carry n directly, while private keys hold only p and q, so n is
        // recomputed. Example: p = 61 and q = 53 give 3233.
        switch ((int)ikey.data.type) {
        case 1: // RSA Public
            return ((M_KeyType_Data_RSAPublic)ikey.data.data).n.value;
        case 2: // RSA Private
            {
            M_KeyType_Data_RSAPrivate kdata =
                (M_KeyType_Data_RSAPrivate)ikey.data.data;
            return calculateModulus(kdata.p, kdata.q);
            }
        default:
            throw new RuntimeException
                ("Method Utils.getModulus only returns the modulus "+
                 "for RSA keys.");
        }
    }

    /**
     * Compute the RSA private exponent from e, p and q with a
     * bignum stack program run on the module.
     */
    private static final BigInteger calculateExponent 
        (M_Bignum e, M_Bignum p, M_Bignum q) {
        // The three bignums and the fixed opcode list are sent together in one BignumOp command;
        // the program runs on the module.
        M_Bignum[] bns = {e, p, q};
        M_StackOpVal[] opcodes = {
            new M_StackOpVal (13L, 1L),
            new M_StackOpVal (2L, 0L),
            new M_StackOpVal (12L, 1L),
            new M_StackOpVal (13L, 1L),
            new M_StackOpVal (2L, 0L),
            new M_StackOpVal (19L, 0L),
            new M_StackOpVal (9L, 0L)};
        M_Cmd_Args_BignumOp bnops = new M_Cmd_Args_BignumOp (0, bns, opcodes);
        M_Cmd_Reply_BignumOp bnret = (M_Cmd_Reply_BignumOp)
            (transact (new M_Command (77L, 0, bnops)).reply);
        // Only the first output stack value is read. Each call is a full module round trip, so
        // getCrtParams, getExponent and getEncoded on an RSA private key each cost two
        // transactions.
        return bnret.stackout[0].value;
    }

    /**
     * Computed locally with BigInteger, with no module call.
     */
    private static final BigInteger calculateModulus (M_Bignum p, M_Bignum q) {
        return p.value.multiply(q.value);
    }

    /**
     * Return the exponent of RSA keys: e for public keys, d (the
     * private exponent) for private keys
     */
    public static final BigInteger getExponent(M_KeyID id) {
        // Export the key material
        M_Reply rep = exportKey(id);
        M_Cmd_Reply_Export ikey = (M_Cmd_Reply_Export)rep.reply;  

        // Public keys return e as stored, while private keys return d, which is computed on the
        // module from e, p and q rather than read from the export.
        switch ((int)ikey.data.type) {
        case 1: // RSA Public
            return ((M_KeyType_Data_RSAPublic)ikey.data.data).e.value;
        case 2: // RSA Private
            {
            M_KeyType_Data_RSAPrivate kdata =
                (M_KeyType_Data_RSAPrivate)ikey.data.data;
            return calculateExponent (kdata.e, kdata.p, kdata.q);
            }
        default:
            throw new RuntimeException
                ("Utils.getExponent only accepts RSA public and private "+
                 "keys");        
        }
    }

    /**
     * Return the y value for either a DSA or DH public key
     */
    public static final BigInteger getY(M_KeyID id) {
        // Export the key material
        M_Reply rep = exportKey(id);
        M_Cmd_Reply_Export ikey = (M_Cmd_Reply_Export)rep.reply;  

        // DSA public keys store the value as y and DH public keys as gx; both are returned
        // unchanged. Any other type, including private keys, throws.
        if (ikey.data.type == 3L) {
            return ((M_KeyType_Data_DSAPublic)ikey.data.data).y.value;
        } else if (ikey.data.type == 5L) {
            return ((M_KeyType_Data_DHPublic)ikey.data.data).gx.value;
        }
        throw new RuntimeException
                ("Only keys of type DSAPublic and DHPublic are accepted "+
                 "by Utils.getY()");
    }

    /**
     * Return the x value for either a DSA or DH private key
     */
    public static final BigInteger getX(M_KeyID id) {
        // Export the key material
        M_Reply rep = exportKey(id);
        M_Cmd_Reply_Export ikey = (M_Cmd_Reply_Export)rep.reply;  

        // Only DSA private (19L) and DH private (6L) keys reach a return; RSA private keys throw
        // like any other type.
        if (ikey.data.type == 19L) {
            return ((M_KeyType_Data_DSAPrivate)ikey.data.data).x.value;
        } else if (ikey.data.type == 6L) {
            return ((M_KeyType_Data_DHPrivate)ikey.data.data).x.value;
        }
        throw new RuntimeException
                ("Only keys of type DSAPrivate and DHPrivate are accepted "+
                 "by Utils.getX()");
    }

    /**
     * Return the CRT parameters for this RSA private key
     */
    public static final RSAPrivateCrtKeySpec getCrtParams(M_KeyID id) {
        // Export the key material
        M_Reply rep = exportKey(id);
        M_Cmd_Reply_Export ikey = (M_Cmd_Reply_Export)rep.reply;

        // Only type 2L holds the CRT fields that are read below.
        if (ikey.data.type != 2L) {
            throw new RuntimeException
                ("Incorrect key type. Must be an RSAPrivateKey.");
        }
        M_KeyType_Data_RSAPrivate kdata =
            (M_KeyType_Data_RSAPrivate)ikey.data.data;
        // Rebuilds the full CRT spec with n from p*q and d from the module, so this method makes
        // two module calls in total.
        return new RSAPrivateCrtKeySpec
            (calculateModulus(kdata.p, kdata.q), kdata.e.value,
             calculateExponent (kdata.e, kdata.p, kdata.q),
             kdata.p.value, kdata.q.value, kdata.dmp1.value, 
             kdata.dmq1.value, kdata.iqmp.value);
    }

    /* package */ static final M_Reply exportKey(M_KeyID id) {
        // Sends command 18L for id with strict status checking. Every method in this class that
        // reads key material gets it through here.
        M_Reply rep = null;
        M_Command cmd = new M_Command();
        M_Cmd_Args_Export eargs;     
        eargs = new M_Cmd_Args_Export();
        cmd.cmd = 18L;
        cmd.args = eargs;       
        eargs.key = id;
        try {
            rep = transact (cmd);
        } catch (nCCommunicationException nce) {
            // Depends on transact's message format: an access-denied status produces text starting
            // "Error in transact: AccessDenied", which becomes nCSecurityException. Every other
            // nCCommunicationException is replaced by a new one carrying the same message.
            if (nce.getMessage().startsWith("Error in transact: AccessDenied")) {
                throw new nCSecurityException
                    ("The key material is not exportable outside of the HSM");
            } else {
                throw new nCCommunicationException(nce.getMessage());
            }
        }
        return rep;
    }
            
    /**
     * Filled lazily by getDebug. It is declared last, but no earlier static initializer calls
     * getDebug, so its null initializer cannot overwrite a created Debug.
     */
    private static Debug dbg = null;
}
