// A stand-in for the hardware security module (not a reimplementation of it): one client connection.
package com.solrilor.stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.solrilor.nfast.marshall.*;

/** One connection to the module stand-in: its ID table (keys, merged IDs, channels, tokens) and its commands. */
final class ModuleSession
{
  private final ModuleServer server;
  private final Socket socket;
  /** This connection's IDs; all of them are dropped when it closes. */
  private final Map<Long, Object> ids = new HashMap<Long, Object>();
  /** The keyhash given by FIPSAuth on this connection, or null. */
  private M_Hash fipsAuth;

  ModuleSession(ModuleServer server, Socket socket)
  {
    this.server = server;
    this.socket = socket;
  }

  /** Serves commands until the client goes away. */
  void run()
  {
    try
    {
      // Commands and replies travel as Java-serialized objects on this socket, unlike the real
      // module, which takes its own marshalled byte encoding of M_Command and M_Reply.
      ObjectOutputStream out = new ObjectOutputStream(new java.io.BufferedOutputStream(socket.getOutputStream()));
      out.flush();
      ObjectInputStream in = new ObjectInputStream(new java.io.BufferedInputStream(socket.getInputStream()));
      for (;;)
      {
        M_Reply r;
        try
        {
          r = handle(in.readObject());
        }
        catch (ClassNotFoundException e)
        {
          r = error(0, M_Status.InvalidParameter, "unknown class " + e.getMessage());
        }
        out.writeObject(r);
        out.reset();
        out.flush();
      }
    }
    catch (IOException e)
    {
      // the client closed the connection
    }
    finally
    {
      ids.clear();
    }
  }

  /** Runs one command; every failure becomes a non-zero status. */
  private M_Reply handle(Object o)
  {
    if (!(o instanceof M_Command))
      return error(0, M_Status.InvalidParameter, "not an M_Command");
    M_Command c = (M_Command)o;
    try
    {
      M_Reply r = new M_Reply();
      r.cmd = c.cmd;
      r.reply = dispatch(c);
      return r;
    }
    catch (ModuleError e)
    {
      return error(c.cmd, e.status, e.getMessage());
    }
    catch (ArithmeticException | GeneralSecurityException | IOException e)
    {
      return error(c.cmd, M_Status.InvalidData, e.toString());
    }
    catch (Exception e)
    {
      return error(c.cmd, M_Status.InvalidParameter, e.toString());
    }
  }

  private static M_Reply error(long cmd, long status, String detail)
  {
    M_Reply r = new M_Reply();
    r.cmd = cmd;
    r.status = status;
    r.errorinfo = detail;
    return r;
  }

  private java.io.Serializable dispatch(M_Command c) throws Exception
  {
    switch ((int)c.cmd)
    {
      case 8: return generateRandom((M_Cmd_Args_GenerateRandom)c.args);
      case 11: return importKey(c);
      case 13: return keyInfo(key(((M_Cmd_Args_GetKeyInfo)c.args).key));
      case 14:
        if (ids.remove(((M_Cmd_Args_Destroy)c.args).key.value) == null)
          throw new ModuleError(M_Status.UnknownID, "unknown ID");
        return null;
      case 15: return ModuleCrypto.encrypt(key(((M_Cmd_Args_Encrypt)c.args).key), (M_Cmd_Args_Encrypt)c.args);
      case 16: return ModuleCrypto.decrypt(key(((M_Cmd_Args_Decrypt)c.args).key), (M_Cmd_Args_Decrypt)c.args);
      case 17:
        ModuleCrypto.verify(key(((M_Cmd_Args_Verify)c.args).key), (M_Cmd_Args_Verify)c.args);
        return null;
      case 18: return export(key(((M_Cmd_Args_Export)c.args).key));
      case 55: return ModuleCrypto.sign(key(((M_Cmd_Args_Sign)c.args).key), (M_Cmd_Args_Sign)c.args);
      case 63:
        get(((M_Cmd_Args_GetLogicalTokenInfo)c.args).idkt, ModuleServer.CardSet.class);
        M_Cmd_Reply_GetLogicalTokenInfo lt = new M_Cmd_Reply_GetLogicalTokenInfo();
        lt.state = 1;
        return lt;
      case 71: return channelOpen((M_Cmd_Args_ChannelOpen)c.args);
      case 72: return channelUpdate((M_Cmd_Args_ChannelUpdate)c.args);
      case 77: return ModuleCrypto.bignumOp((M_Cmd_Args_BignumOp)c.args);
      case 129: return keyInfoEx(key(((M_Cmd_Args_GetKeyInfoEx)c.args).key));
      case 200: return moduleInfo((M_Cmd_Args_ModuleInfo)c.args);
      case 201: return slotInfo((M_Cmd_Args_SlotInfo)c.args);
      case 202: return loadLogicalToken((M_Cmd_Args_LoadLogicalToken)c.args);
      case 203: return generateKey((M_Cmd_Args_GenerateKey)c.args);
      case 204: return generateKeyPair((M_Cmd_Args_GenerateKeyPair)c.args);
      case 205:
        M_Cmd_Reply_MergeKeyIDs mk = new M_Cmd_Reply_MergeKeyIDs();
        // Only the first key ID in the list is read and stored again under a fresh ID, so nothing
        // is merged, unlike the real MergeKeyIDs command, which combines the IDs of one key held
        // on several modules into a single ID.
        mk.key = add(key(((M_Cmd_Args_MergeKeyIDs)c.args).keys[0]));
        return mk;
      case 206: return makeBlob((M_Cmd_Args_MakeBlob)c.args);
      case 207: return loadBlob((M_Cmd_Args_LoadBlob)c.args);
      case 208: return fipsAuth((M_Cmd_Args_FIPSAuth)c.args);
      default: throw new ModuleError(M_Status.UnknownCommand, "unknown command " + c.cmd);
    }
  }

  // ---- the ID table ----

  private M_KeyID add(Object o)
  {
    long id = ModuleServer.newId();
    ids.put(id, o);
    return new M_KeyID(id);
  }

  /** The object behind an ID: UnknownID if there is none, TypeMismatch if it is of another kind. */
  private <T> T get(M_KeyID id, Class<T> kind) throws ModuleError
  {
    Object o = ids.get(id.value);
    if (o == null)
      throw new ModuleError(M_Status.UnknownID, "unknown ID " + id.value);
    if (!kind.isInstance(o))
      throw new ModuleError(M_Status.TypeMismatch, "ID " + id.value + " is not a " + kind.getSimpleName());
    return kind.cast(o);
  }

  private ModuleKey key(M_KeyID id) throws ModuleError
  {
    return get(id, ModuleKey.class);
  }

  private static void checkModule(M_ModuleID m) throws ModuleError
  {
    if (m != null && m.value != 0 && m.value != 1)
      throw new ModuleError(M_Status.UnknownID, "no module #" + m.value);
  }

  private static void checkSlot(long slot) throws ModuleError
  {
    if (slot != 0)
      throw new ModuleError(M_Status.InvalidParameter, "no slot " + slot);
  }

  // ---- commands the provider sends ----

  private M_Cmd_Reply_GenerateRandom generateRandom(M_Cmd_Args_GenerateRandom a) throws ModuleError
  {
    if (a.lenbytes.value < 0 || a.lenbytes.value > (1 << 20))
      throw new ModuleError(M_Status.InvalidParameter, "cannot make " + a.lenbytes.value + " random bytes");
    byte[] b = new byte[(int)a.lenbytes.value];
    ModuleServer.RANDOM.nextBytes(b);
    M_Cmd_Reply_GenerateRandom r = new M_Cmd_Reply_GenerateRandom();
    r.data = new M_ByteBlock(b);
    return r;
  }

  /** Import (11); in strict mode it needs a certificate carrying this connection's FIPSAuth keyhash. */
  private M_Cmd_Reply_Import importKey(M_Command c) throws ModuleError
  {
    M_Cmd_Args_Import a = (M_Cmd_Args_Import)c.args;
    checkModule(a.module);
    if (server.strict)
    {
      boolean ok = false;
      if ((c.flags & 4) != 0 && fipsAuth != null && c.certs != null && c.certs.certs != null)
        for (M_Certificate cert : c.certs.certs)
          ok |= cert != null && fipsAuth.equals(cert.keyhash);
      if (!ok)
        throw new ModuleError(M_Status.NotFIPSAuthorised, "strict FIPS mode: import needs FIPS authorisation");
    }
    M_Cmd_Reply_Import r = new M_Cmd_Reply_Import();
    r.key = add(new ModuleKey(a.data, ModuleKey.perms(a.acl)));
    return r;
  }

  private M_Cmd_Reply_GetKeyInfo keyInfo(ModuleKey k) throws GeneralSecurityException
  {
    M_Cmd_Reply_GetKeyInfo r = new M_Cmd_Reply_GetKeyInfo();
    r.type = k.type;
    r.hash = k.hash();
    return r;
  }

  private M_Cmd_Reply_GetKeyInfoEx keyInfoEx(ModuleKey k)
  {
    M_Cmd_Reply_GetKeyInfoEx r = new M_Cmd_Reply_GetKeyInfoEx();
    r.type = k.type;
    r.length = new M_Word(k.bits());
    return r;
  }

  private M_Cmd_Reply_Export export(ModuleKey k) throws ModuleError
  {
    k.need(ModuleKey.EXPORT, "Export");
    M_Cmd_Reply_Export r = new M_Cmd_Reply_Export();
    r.data = k.data;
    return r;
  }

  /** ChannelOpen (71): a digest, MAC or cipher channel run by StubChannel. */
  private M_Cmd_Reply_ChannelOpen channelOpen(M_Cmd_Args_ChannelOpen a) throws ModuleError
  {
    checkModule(a.module);
    long keyType = 0;
    byte[] keyBytes = null;
    if ((a.flags & 1) != 0)
    {
      ModuleKey k = key(a.key);
      if (a.mode == 1)
        k.need(ModuleKey.ENCRYPT, "Encrypt");
      else if (a.mode == 2)
        k.need(ModuleKey.DECRYPT, "Decrypt");
      else
        k.need(ModuleKey.SIGN, "Sign");
      if (k.secret == null)
        throw new ModuleError(M_Status.TypeMismatch, "a channel needs a secret key");
      keyType = k.type;
      keyBytes = k.secret;
    }
    byte[] iv = null;
    if ((a.flags & 2) != 0)
      iv = (a.given_iv.iv instanceof M_Mech_IV_Generic64) ? ((M_Mech_IV_Generic64)a.given_iv.iv).iv.value
        : ((M_Mech_IV_Generic128)a.given_iv.iv).iv.value;
    StubChannel ch = StubChannel.open(a.mech, a.mode, keyType, keyBytes, iv);
    M_Cmd_Reply_ChannelOpen r = new M_Cmd_Reply_ChannelOpen();
    r.idch = add(ch);
    byte[] made = ch.newIv();
    if (made != null)
    {
      r.new_iv = new M_IV();
      r.new_iv.mech = a.mech;
      if (made.length == 8)
      {
        M_Mech_IV_Generic64 g = new M_Mech_IV_Generic64();
        g.iv = new M_Block64();
        g.iv.value = made;
        r.new_iv.iv = g;
      }
      else
      {
        M_Mech_IV_Generic128 g = new M_Mech_IV_Generic128();
        g.iv = new M_Block128();
        g.iv.value = made;
        r.new_iv.iv = g;
      }
    }
    return r;
  }

  private M_Cmd_Reply_ChannelUpdate channelUpdate(M_Cmd_Args_ChannelUpdate a) throws ModuleError
  {
    StubChannel ch = get(a.idch, StubChannel.class);
    byte[] in = (a.input == null || a.input.value == null) ? new byte[0] : a.input.value;
    M_Cmd_Reply_ChannelUpdate r = new M_Cmd_Reply_ChannelUpdate();
    r.output = new M_ByteBlock(ch.update(in, (a.flags & 1) != 0));
    return r;
  }

  // ---- world commands (200-208) ----

  private M_Cmd_Reply_ModuleInfo moduleInfo(M_Cmd_Args_ModuleInfo a) throws ModuleError
  {
    checkModule(a.module);
    M_Cmd_Reply_ModuleInfo r = new M_Cmd_Reply_ModuleInfo();
    r.state = 1;
    r.flags = server.strict ? 1 : 0;
    r.nslots = 1;
    return r;
  }

  private M_Cmd_Reply_SlotInfo slotInfo(M_Cmd_Args_SlotInfo a) throws ModuleError
  {
    checkModule(a.module);
    checkSlot(a.slot);
    M_Cmd_Reply_SlotInfo r = new M_Cmd_Reply_SlotInfo();
    ModuleServer.CardSet card = server.slot0;
    r.state = (card == null) ? 2 : 5;
    if (card != null)
    {
      r.flags = (card.passphrase != null) ? 0x10000 : 0;
      r.hkcs = card.hash;
      r.name = card.name;
    }
    return r;
  }

  /** LoadLogicalToken (202): a card without a passphrase accepts any pp. */
  private M_Cmd_Reply_LoadLogicalToken loadLogicalToken(M_Cmd_Args_LoadLogicalToken a) throws ModuleError
  {
    checkModule(a.module);
    checkSlot(a.slot);
    ModuleServer.CardSet card = server.slot0;
    if (card == null)
      throw new ModuleError(M_Status.NoCard, "no card in slot 0");
    String pp = (a.pp == null || a.pp.value == null) ? "" : new String(a.pp.value, StandardCharsets.UTF_8);
    if (card.passphrase != null && !card.passphrase.equals(pp))
      throw new ModuleError(M_Status.PassphraseIncorrect, "wrong passphrase for card set " + card.name);
    M_Cmd_Reply_LoadLogicalToken r = new M_Cmd_Reply_LoadLogicalToken();
    r.idkt = add(card);
    return r;
  }

  /** GenerateKey (203): a DES/DES2/DES3 (odd parity) or Random-data key. */
  private M_Cmd_Reply_GenerateKey generateKey(M_Cmd_Args_GenerateKey a) throws ModuleError
  {
    checkModule(a.module);
    long type = a.params.type;
    int len = (type == 11) ? 8 : (type == 41) ? 16 : (type == 12) ? 24
      : (int)((M_KeyType_GenParams_Random)a.params.params).lenbytes.value;
    if (!ModuleKey.validLength(type, len) || (type == 32 && (len < 16 || len % 4 != 0)))
      throw new ModuleError(M_Status.InvalidParameter, "cannot make a " + len + "-byte " + M_KeyType.toString(type) + " key");
    byte[] k = new byte[len];
    ModuleServer.RANDOM.nextBytes(k);
    if (type == 11 || type == 41 || type == 12)
      for (int i = 0; i < len; i++)
        k[i] = (byte)((k[i] & 0xfe) | ((Integer.bitCount(k[i] & 0xfe) & 1) ^ 1));
    M_Cmd_Reply_GenerateKey r = new M_Cmd_Reply_GenerateKey();
    r.key = add(new ModuleKey(ModuleKey.secretData(type, k), ModuleKey.perms(a.acl)));
    return r;
  }

  /** GenerateKeyPair (204): RSA (2), DSA (19) or DH (6); the public half is a key of its own. */
  private M_Cmd_Reply_GenerateKeyPair generateKeyPair(M_Cmd_Args_GenerateKeyPair a) throws Exception
  {
    checkModule(a.module);
    M_KeyData data;
    if (a.params.type == 2)
    {
      int bits = (int)((M_KeyType_GenParams_RSAPrivate)a.params.params).lenbits.value;
      KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
      kpg.initialize(new RSAKeyGenParameterSpec(bits, RSAKeyGenParameterSpec.F4), ModuleServer.RANDOM);
      RSAPrivateCrtKey k = (RSAPrivateCrtKey)kpg.generateKeyPair().getPrivate();
      data = new M_KeyData(2, new M_KeyType_Data_RSAPrivate(new M_Bignum(k.getPrimeP()), new M_Bignum(k.getPrimeQ()),
        new M_Bignum(k.getPrimeExponentP()), new M_Bignum(k.getPrimeExponentQ()),
        new M_Bignum(k.getCrtCoefficient()), new M_Bignum(k.getPublicExponent())));
    }
    else if (a.params.type == 19)
    {
      M_KeyType_GenParams_DSAPrivate gp = (M_KeyType_GenParams_DSAPrivate)a.params.params;
      M_DSADiscreteLogGroup dlg = gp.dlg;
      if ((gp.flags & 1) == 0)
      {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("DSA", "SUN");
        kpg.initialize((int)gp.lenbits.value, ModuleServer.RANDOM);
        DSAParams dp = ((DSAPublicKey)kpg.generateKeyPair().getPublic()).getParams();
        dlg = new M_DSADiscreteLogGroup(new M_Bignum(dp.getP()), new M_Bignum(dp.getQ()), new M_Bignum(dp.getG()));
      }
      BigInteger q = dlg.q.value, x;
      do
        x = new BigInteger(q.bitLength(), ModuleServer.RANDOM);
      while (x.signum() == 0 || x.compareTo(q) >= 0);
      data = new M_KeyData(19, new M_KeyType_Data_DSAPrivate(dlg, new M_Bignum(x)));
    }
    else if (a.params.type == 6)
    {
      M_KeyType_GenParams_DHPrivate gp = (M_KeyType_GenParams_DHPrivate)a.params.params;
      M_DiscreteLogGroup dlg = gp.dlg;
      if ((gp.flags & 1) == 0)
      {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("DiffieHellman", "SunJCE");
        kpg.initialize((int)gp.plength.value, ModuleServer.RANDOM);
        javax.crypto.spec.DHParameterSpec dp = ((DHPublicKey)kpg.generateKeyPair().getPublic()).getParams();
        dlg = new M_DiscreteLogGroup(new M_Bignum(dp.getP()), new M_Bignum(dp.getG()));
      }
      int pbits = dlg.p.value.bitLength();
      int xbits = (gp.xlength == null || gp.xlength.value <= 0) ? 160 : (int)gp.xlength.value;
      xbits = Math.min(xbits, pbits - 1);
      BigInteger x = new BigInteger(xbits, ModuleServer.RANDOM).setBit(xbits - 1);
      data = new M_KeyData(6, new M_KeyType_Data_DHPrivate(dlg, new M_Bignum(x)));
    }
    else
      throw new ModuleError(M_Status.InvalidParameter, "cannot make a key pair of type " + M_KeyType.toString(a.params.type));
    ModuleKey priv = new ModuleKey(data, ModuleKey.perms(a.aclpriv));
    ModuleKey pub = new ModuleKey(priv.publicData(), ModuleKey.perms(a.aclpub));
    M_Cmd_Reply_GenerateKeyPair r = new M_Cmd_Reply_GenerateKeyPair();
    r.keypriv = add(priv);
    r.keypub = add(pub);
    return r;
  }

  /** The blob protector: the card set key of a token, or the module key when idkt is null. */
  private byte[] protector(M_KeyID idkt) throws ModuleError
  {
    return (idkt == null) ? server.moduleKey : get(idkt, ModuleServer.CardSet.class).key;
  }

  /** MakeBlob (206): nonce + AES/GCM of the key's data, permissions and hash. */
  private M_Cmd_Reply_MakeBlob makeBlob(M_Cmd_Args_MakeBlob a) throws Exception
  {
    // Nothing in the key's ACL is checked before the key is sealed, unlike the real module, where
    // the ACL must allow making a blob.
    ModuleKey k = key(a.key);
    byte[] prot = protector(a.idkt);
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(buf))
    {
      out.writeObject(k.data);
      out.writeLong(k.perms);
      out.writeObject(k.hash());
    }
    byte[] nonce = new byte[12];
    ModuleServer.RANDOM.nextBytes(nonce);
    Cipher c = Cipher.getInstance("AES/GCM/NoPadding", "SunJCE");
    c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(prot, "AES"), new GCMParameterSpec(128, nonce), ModuleServer.RANDOM);
    byte[] sealed = c.doFinal(buf.toByteArray());
    byte[] blob = Arrays.copyOf(nonce, 12 + sealed.length);
    System.arraycopy(sealed, 0, blob, 12, sealed.length);
    M_Cmd_Reply_MakeBlob r = new M_Cmd_Reply_MakeBlob();
    r.blob = new M_ByteBlock(blob);
    return r;
  }

  /** LoadBlob (207): WrongCard if the blob was made under another protector. */
  private M_Cmd_Reply_LoadBlob loadBlob(M_Cmd_Args_LoadBlob a) throws Exception
  {
    checkModule(a.module);
    byte[] prot = protector(a.idkt), blob = a.blob.value;
    if (blob.length < 12 + 16)
      throw new ModuleError(M_Status.InvalidData, "not a key blob");
    byte[] plain;
    try
    {
      Cipher c = Cipher.getInstance("AES/GCM/NoPadding", "SunJCE");
      c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(prot, "AES"), new GCMParameterSpec(128, blob, 0, 12), ModuleServer.RANDOM);
      plain = c.doFinal(blob, 12, blob.length - 12);
    }
    catch (AEADBadTagException e)
    {
      throw new ModuleError(M_Status.WrongCard, "the blob was not made under this protector");
    }
    ModuleKey k;
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(plain)))
    {
      k = new ModuleKey((M_KeyData)in.readObject(), in.readLong());
      if (!k.hash().equals(in.readObject()))
        throw new ModuleError(M_Status.HashMismatch, "key blob hash mismatch");
    }
    M_Cmd_Reply_LoadBlob r = new M_Cmd_Reply_LoadBlob();
    r.key = add(k);
    return r;
  }

  /** FIPSAuth (208): needs an operator card in the slot; authorises this connection. */
  private M_Cmd_Reply_FIPSAuth fipsAuth(M_Cmd_Args_FIPSAuth a) throws ModuleError
  {
    checkModule(a.module);
    checkSlot(a.slot);
    if (server.slot0 == null)
      throw new ModuleError(M_Status.NoCard, "no card in slot 0");
    fipsAuth = ModuleServer.fipsKeyHash();
    M_Cmd_Reply_FIPSAuth r = new M_Cmd_Reply_FIPSAuth();
    r.keyhash = fipsAuth;
    return r;
  }
}
