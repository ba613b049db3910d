package com.solrilor.km.nfkm;

import com.solrilor.km.marshall.NFKM_Key;
import com.solrilor.nfast.NFException;
import com.solrilor.nfast.marshall.M_ACL;
import com.solrilor.nfast.marshall.M_Act_Details_OpPermissions;
import com.solrilor.nfast.marshall.M_Action;
import com.solrilor.nfast.marshall.M_AppData;
import com.solrilor.nfast.marshall.M_Bignum;
import com.solrilor.nfast.marshall.M_Cmd_Args_GenerateKey;
import com.solrilor.nfast.marshall.M_Cmd_Args_GenerateKeyPair;
import com.solrilor.nfast.marshall.M_Cmd_Args_GetKeyInfo;
import com.solrilor.nfast.marshall.M_Cmd_Args_Import;
import com.solrilor.nfast.marshall.M_Cmd_Args_MergeKeyIDs;
import com.solrilor.nfast.marshall.M_Cmd_Reply_GenerateKey;
import com.solrilor.nfast.marshall.M_Cmd_Reply_GenerateKeyPair;
import com.solrilor.nfast.marshall.M_Cmd_Reply_GetKeyInfo;
import com.solrilor.nfast.marshall.M_Cmd_Reply_Import;
import com.solrilor.nfast.marshall.M_Cmd_Reply_MergeKeyIDs;
import com.solrilor.nfast.marshall.M_Command;
import com.solrilor.nfast.marshall.M_Hash;
import com.solrilor.nfast.marshall.M_KeyData;
import com.solrilor.nfast.marshall.M_KeyGenParams;
import com.solrilor.nfast.marshall.M_KeyID;
import com.solrilor.nfast.marshall.M_KeyType_Data_DHPrivate;
import com.solrilor.nfast.marshall.M_KeyType_Data_DHPublic;
import com.solrilor.nfast.marshall.M_KeyType_Data_DSAPrivate;
import com.solrilor.nfast.marshall.M_KeyType_Data_DSAPublic;
import com.solrilor.nfast.marshall.M_KeyType_Data_RSAPrivate;
import com.solrilor.nfast.marshall.M_KeyType_Data_RSAPublic;
import com.solrilor.nfast.marshall.M_PermissionGroup;
import com.solrilor.nfast.marshall.M_UseLimit;

/**
 * Makes keys on a module that are not yet recorded in the world: generated, or imported from
 * key data. Private and secret halves may not be exported; public halves may.
 */
public class KeyGenerator
{
  private static final long CMD_IMPORT = 11;
  private static final long CMD_GETKEYINFO = 13;
  private static final long CMD_GENERATEKEY = 203;
  private static final long CMD_GENERATEKEYPAIR = 204;
  /** Command flag: certificates are attached. */
  private static final long CMD_FLAG_CERTS = 4;
  /** ACL action type: operation permissions. */
  private static final long ACTION_OPPERMISSIONS = 1;

  private final SecurityWorld sw;

  KeyGenerator(SecurityWorld sw)
  {
    this.sw = sw;
  }

  /**
   * Generates a key or key pair on m, protected by cs (null: the module key) and bound to
   * seeinteg (may be null). x is not used.
   */
  public Key generateUnrecordedKey(M_KeyGenParams params, Module m, CardSet cs, Key seeinteg, Object x)
    throws NFException
  {
    NFKM_Key rec = newRecord(params.type, cs, seeinteg);
    long pubType = publicType(params.type);
    M_KeyID priv;
    M_KeyID pub = null;
    if (pubType != 0)
    {
      M_Cmd_Args_GenerateKeyPair args = new M_Cmd_Args_GenerateKeyPair();
      args.module = m.getID();
      args.params = params;
      args.aclpriv = acl(perms(params.type));
      args.aclpub = acl(perms(pubType));
      M_Cmd_Reply_GenerateKeyPair reply =
        (M_Cmd_Reply_GenerateKeyPair)sw.transact(CMD_GENERATEKEYPAIR, args).reply;
      priv = reply.keypriv;
      pub = reply.keypub;
    }
    else
    {
      M_Cmd_Args_GenerateKey args = new M_Cmd_Args_GenerateKey();
      args.module = m.getID();
      args.params = params;
      args.acl = acl(perms(params.type));
      priv = ((M_Cmd_Reply_GenerateKey)sw.transact(CMD_GENERATEKEY, args).reply).key;
    }
    try
    {
      rec.hash = hash(priv);
      if (pub != null)
        rec.pubdata = sw.export(pub);
    }
    catch (NFException | RuntimeException e)
    {
      sw.destroy(priv);
      sw.destroy(pub);
      throw e;
    }
    return new Key(sw, rec, m, priv, pub);
  }

  /**
   * Imports keydata on m like generateUnrecordedKey. check, the public key the key is given with
   * (may be null), must be the public half of the same key.
   */
  public Key importUnrecordedKey(M_KeyData keydata, M_KeyData check, Module m, CardSet cs, Key seeinteg, Object x)
    throws NFException
  {
    NFKM_Key rec = newRecord(keydata.type, cs, seeinteg);
    long pubType = publicType(keydata.type);
    M_KeyID priv = importKey(m, keydata);
    M_KeyID pub = null;
    M_KeyID checkID = null;
    try
    {
      rec.hash = hash(priv);
      if (check != null)
      {
        checkID = importKey(m, check);
        if (!rec.hash.equals(hash(checkID)))
          throw new NFException("The key does not match the public key it was given with");
      }
      if (pubType != 0)
      {
        if (check != null && check.type == pubType)
        {
          rec.pubdata = check;
          pub = checkID;
          checkID = null;
        }
        else
        {
          rec.pubdata = publicHalf(keydata);
          pub = importKey(m, rec.pubdata);
        }
      }
      else if (isPublic(keydata.type))
      {
        // A lone public key is its own public half, under a second ID of its own.
        rec.pubdata = keydata;
        M_Cmd_Args_MergeKeyIDs args = new M_Cmd_Args_MergeKeyIDs();
        args.keys = new M_KeyID[] {priv};
        pub = ((M_Cmd_Reply_MergeKeyIDs)sw.transact(Key.CMD_MERGEKEYIDS, args).reply).key;
      }
      sw.destroy(checkID);
    }
    catch (NFException | RuntimeException e)
    {
      sw.destroy(priv);
      sw.destroy(pub);
      sw.destroy(checkID);
      throw e;
    }
    return new Key(sw, rec, m, priv, pub);
  }

  private NFKM_Key newRecord(long type, CardSet cs, Key seeinteg)
  {
    NFKM_Key rec = new NFKM_Key();
    rec.type = type;
    if (cs != null)
    {
      rec.hkcs = cs.getHash();
      rec.cardsetname = cs.getName();
    }
    if (seeinteg != null)
    {
      rec.seeinteg = seeinteg.getIdent();
      rec.seeinteghash = seeinteg.getData().hash;
    }
    return rec;
  }

  /** Imports data on m under the permissions of its type, with the FIPS certificate in strict mode. */
  private M_KeyID importKey(Module m, M_KeyData data) throws NFException
  {
    M_Cmd_Args_Import args = new M_Cmd_Args_Import();
    args.module = m.getID();
    args.data = data;
    args.acl = acl(perms(data.type));
    args.appdata = new M_AppData();
    args.appdata.value = new byte[64];
    M_Command cmd = new M_Command(CMD_IMPORT, 0, args);
    if (sw.isStrictFips140())
    {
      cmd.certs = sw.getFipsCertificate(m);
      if (cmd.certs != null)
        cmd.flags |= CMD_FLAG_CERTS;
    }
    return ((M_Cmd_Reply_Import)sw.transact(cmd).reply).key;
  }

  private M_Hash hash(M_KeyID id) throws NFException
  {
    M_Cmd_Args_GetKeyInfo args = new M_Cmd_Args_GetKeyInfo();
    args.key = id;
    return ((M_Cmd_Reply_GetKeyInfo)sw.transact(CMD_GETKEYINFO, args).reply).hash;
  }

  /** The public half of an RSA, DSA or Diffie-Hellman private key. */
  private static M_KeyData publicHalf(M_KeyData key) throws NFException
  {
    if (key.data instanceof M_KeyType_Data_RSAPrivate)
    {
      M_KeyType_Data_RSAPrivate k = (M_KeyType_Data_RSAPrivate)key.data;
      return new M_KeyData(1, new M_KeyType_Data_RSAPublic(k.e, new M_Bignum(k.p.value.multiply(k.q.value))));
    }
    if (key.data instanceof M_KeyType_Data_DSAPrivate)
    {
      M_KeyType_Data_DSAPrivate k = (M_KeyType_Data_DSAPrivate)key.data;
      return new M_KeyData(3, new M_KeyType_Data_DSAPublic(k.dlg,
        new M_Bignum(k.dlg.g.value.modPow(k.x.value, k.dlg.p.value))));
    }
    if (key.data instanceof M_KeyType_Data_DHPrivate)
    {
      M_KeyType_Data_DHPrivate k = (M_KeyType_Data_DHPrivate)key.data;
      return new M_KeyData(5, new M_KeyType_Data_DHPublic(k.dlg,
        new M_Bignum(k.dlg.g.value.modPow(k.x.value, k.dlg.p.value))));
    }
    throw new NFException("The data of the key of type " + key.type + " is not a private key");
  }

  /** The type of the public half of a private key type, 0 for other types. */
  private static long publicType(long type)
  {
    return (type == 2) ? 1 : (type == 19) ? 3 : (type == 6) ? 5 : 0;
  }

  private static boolean isPublic(long type)
  {
    return type == 1 || type == 3 || type == 5;
  }

  /** The permissions of a world key of type: the provider's, without Export for private and secret keys. */
  private static long perms(long type)
  {
    switch ((int)type)
    {
    case 1: return 9981;   // RSA public
    case 2: return 13694;  // RSA private
    case 3: return 8829;   // DSA public
    case 19: return 12414; // DSA private
    case 5: return 8317;   // DH public
    case 6: return 9596;   // DH private
    case 25: case 26: case 27: case 28: case 34: case 35: case 36: case 37:
      return 12924;        // HMAC
    default: return 9726;  // symmetric
    }
  }

  /** One permission group allowing perms. */
  private static M_ACL acl(long perms)
  {
    M_Act_Details_OpPermissions details = new M_Act_Details_OpPermissions();
    details.perms = perms;
    M_Action action = new M_Action();
    action.type = ACTION_OPPERMISSIONS;
    action.details = details;
    M_PermissionGroup group = new M_PermissionGroup();
    group.limits = new M_UseLimit[0];
    group.actions = new M_Action[] {action};
    M_ACL acl = new M_ACL();
    acl.groups = new M_PermissionGroup[] {group};
    return acl;
  }
}
