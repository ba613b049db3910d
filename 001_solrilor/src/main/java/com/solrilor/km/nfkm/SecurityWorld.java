package com.solrilor.km.nfkm;

import com.solrilor.km.marshall.NFKM_Key;
import com.solrilor.nfast.NFException;
import com.solrilor.nfast.NFUtils;
import com.solrilor.nfast.connect.NFConnection;
import com.solrilor.nfast.marshall.Debug;
import com.solrilor.nfast.marshall.M_ByteBlock;
import com.solrilor.nfast.marshall.M_Certificate;
import com.solrilor.nfast.marshall.M_CertificateList;
import com.solrilor.nfast.marshall.M_Cmd_Args_Destroy;
import com.solrilor.nfast.marshall.M_Cmd_Args_Export;
import com.solrilor.nfast.marshall.M_Cmd_Args_FIPSAuth;
import com.solrilor.nfast.marshall.M_Cmd_Args_LoadLogicalToken;
import com.solrilor.nfast.marshall.M_Cmd_Args_ModuleInfo;
import com.solrilor.nfast.marshall.M_Cmd_Reply_Export;
import com.solrilor.nfast.marshall.M_Cmd_Reply_FIPSAuth;
import com.solrilor.nfast.marshall.M_Cmd_Reply_LoadLogicalToken;
import com.solrilor.nfast.marshall.M_Cmd_Reply_ModuleInfo;
import com.solrilor.nfast.marshall.M_Command;
import com.solrilor.nfast.marshall.M_Hash;
import com.solrilor.nfast.marshall.M_KeyData;
import com.solrilor.nfast.marshall.M_KeyID;
import com.solrilor.nfast.marshall.M_Reply;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The security world: the module and its slots, the card sets seen in them, and the folder that
 * holds one record file per key (system property kmdata, default ${user.home}/kmdata).
 */
public class SecurityWorld
{
  static final long CMD_DESTROY = 14;
  static final long CMD_EXPORT = 18;
  static final long CMD_MODULEINFO = 200;
  static final long CMD_SLOTINFO = 201;
  static final long CMD_LOADLOGICALTOKEN = 202;
  static final long CMD_FIPSAUTH = 208;

  /** Slot flag: the card in the slot needs a passphrase. */
  static final long SLOT_FLAG_PASSPHRASE = 0x10000L;
  /** ModuleInfo flag: the module runs in strict FIPS 140 mode. */
  private static final long MODULE_FLAG_STRICTFIPS = 1L;
  /** The type of the certificate that carries a FIPS authorisation. */
  private static final long CERT_TYPE_FIPS = 3L;

  private final NFConnection conn;
  private final File folder;
  private final Debug debug;
  private final Module[] modules;
  private final boolean strictFips;
  private final KeyGenerator keyGenerator;
  private final Map<M_Hash, CardSet> cardSets = new HashMap<M_Hash, CardSet>();
  private final Map<Module, M_Hash> fipsAuth = new HashMap<Module, M_Hash>();

  /**
   * Opens the world in folder (null: the kmdata property) over conn (null: a new connection).
   * create makes the folder when it is absent; otherwise a missing folder is an error.
   */
  public SecurityWorld(NFConnection conn, File folder, Debug debug, boolean create) throws NFException
  {
    this.debug = (debug == null) ? new Debug() : debug;
    if (folder == null)
      folder = new File(System.getProperty("kmdata", System.getProperty("user.home") + File.separator + "kmdata"));
    if (!folder.isDirectory() && !(create && folder.mkdirs()) && !folder.isDirectory())
      throw new NFException("There is no security world folder " + folder);
    this.folder = folder;
    this.conn = (conn == null) ? new NFConnection() : conn;
    M_Cmd_Args_ModuleInfo args = new M_Cmd_Args_ModuleInfo();
    args.module = Module.idOf(1);
    M_Cmd_Reply_ModuleInfo info = (M_Cmd_Reply_ModuleInfo)transact(CMD_MODULEINFO, args).reply;
    this.strictFips = (info.flags & MODULE_FLAG_STRICTFIPS) != 0;
    this.modules = new Module[] {new Module(this, 1, info)};
    this.keyGenerator = new KeyGenerator(this);
  }

  /** The connection the world uses; the provider sends its own commands over it too. */
  public NFConnection getConnection()
  {
    return conn;
  }

  public KeyGenerator getKeyGenerator()
  {
    return keyGenerator;
  }

  /** All modules of the world. */
  public Module[] getModules() throws NFException
  {
    return modules.clone();
  }

  /** The module whose decimal number is name, or null. */
  public Module getModule(String name) throws NFException
  {
    long number;
    try
    {
      number = Long.parseLong(name.trim());
    }
    catch (RuntimeException e)
    {
      return null;
    }
    for (Module m : modules)
      if (m.getNumber() == number)
        return m;
    return null;
  }

  /** The recorded key of app with ident, or null. */
  public Key getKey(String app, String ident) throws NFException
  {
    File f = keyFile(app, ident);
    return f.isFile() ? new Key(this, readRecord(f), f) : null;
  }

  /** The recorded keys of app whose ident is exactly ident: none or one. */
  public Key[] getKeys(String app, String ident) throws NFException
  {
    Key k = getKey(app, ident);
    return (k == null) ? new Key[0] : new Key[] {k};
  }

  /** Every recorded key of app, in file name order. */
  public Key[] listKeys(String app) throws NFException
  {
    String prefix = "key_" + app + "_";
    String[] names = folder.list();
    List<Key> keys = new ArrayList<Key>();
    if (names == null)
      throw new NFException("Cannot list the security world folder " + folder);
    Arrays.sort(names);
    for (String name : names)
    {
      if (!name.startsWith(prefix))
        continue;
      File f = new File(folder, name);
      NFKM_Key rec = readRecord(f);
      if (app.equals(rec.appname) && name.equals("key_" + rec.appname + "_" + rec.ident))
        keys.add(new Key(this, rec, f));
    }
    return keys.toArray(new Key[keys.size()]);
  }

  public boolean isStrictFips140()
  {
    return strictFips;
  }

  /** Authorises the connection for FIPS with the operator card in slot (strict mode only). */
  public void loadFipsAuth(Slot slot) throws NFException
  {
    M_Cmd_Args_FIPSAuth args = new M_Cmd_Args_FIPSAuth();
    args.module = slot.getModule().getID();
    args.slot = slot.getIndex();
    M_Cmd_Reply_FIPSAuth reply = (M_Cmd_Reply_FIPSAuth)transact(CMD_FIPSAUTH, args).reply;
    synchronized (fipsAuth)
    {
      fipsAuth.put(slot.getModule(), reply.keyhash);
    }
  }

  /** The certificate to attach to commands that need FIPS authorisation, or null without one. */
  public M_CertificateList getFipsCertificate(Module m)
  {
    M_Hash keyhash;
    synchronized (fipsAuth)
    {
      keyhash = fipsAuth.get(m);
    }
    if (!strictFips || keyhash == null)
      return null;
    M_CertificateList list = new M_CertificateList();
    M_Certificate cert = new M_Certificate();
    cert.type = CERT_TYPE_FIPS;
    cert.keyhash = keyhash;
    list.certs = new M_Certificate[] {cert};
    return list;
  }

  /**
   * Checks the passphrase that cb gives for the card in slot by loading the card's token, which
   * is destroyed again. A wrong passphrase throws.
   */
  public void checkPP(Slot slot, DefaultCallBack cb) throws NFException
  {
    slot.update();
    CardSet cs = slot.cardSet();
    if (cs == null)
      throw new NFException("There is no operator card in " + slot);
    String pp = ((slot.getData().flags & SLOT_FLAG_PASSPHRASE) != 0) ? cb.reqPPCallBack(cs.getName()) : "";
    destroy(loadLogicalToken(slot, pp));
  }

  /** The one CardSet of the card set with hash hkcs. */
  CardSet getCardSet(M_Hash hkcs, String name)
  {
    if (hkcs == null)
      return null;
    synchronized (cardSets)
    {
      CardSet cs = cardSets.get(hkcs);
      if (cs == null)
      {
        cs = new CardSet(this, hkcs, name);
        cardSets.put(hkcs, cs);
      }
      else
        cs.setName(name);
      return cs;
    }
  }

  /** Loads the token of the card in slot with passphrase pp. */
  M_KeyID loadLogicalToken(Slot slot, String pp) throws NFException
  {
    M_Cmd_Args_LoadLogicalToken args = new M_Cmd_Args_LoadLogicalToken();
    args.module = slot.getModule().getID();
    args.slot = slot.getIndex();
    args.pp = new M_ByteBlock(pp.getBytes(StandardCharsets.UTF_8));
    return ((M_Cmd_Reply_LoadLogicalToken)transact(CMD_LOADLOGICALTOKEN, args).reply).idkt;
  }

  /** Sends a command and throws NFException for a status other than OK. */
  M_Reply transact(M_Command cmd) throws NFException
  {
    M_Reply reply = conn.transact(cmd);
    if (reply.status != 0)
      throw new NFException(NFUtils.errorString(reply.status, reply.errorinfo));
    return reply;
  }

  M_Reply transact(long cmd, java.io.Serializable args) throws NFException
  {
    return transact(new M_Command(cmd, 0, args));
  }

  /** The material of the exportable key id. */
  M_KeyData export(M_KeyID id) throws NFException
  {
    M_Cmd_Args_Export args = new M_Cmd_Args_Export();
    args.key = id;
    return ((M_Cmd_Reply_Export)transact(CMD_EXPORT, args).reply).data;
  }

  /** Destroys id; an id the module no longer knows is ignored. */
  void destroy(M_KeyID id) throws NFException
  {
    if (id == null)
      return;
    M_Cmd_Args_Destroy args = new M_Cmd_Args_Destroy();
    args.key = id;
    M_Reply reply = conn.transact(new M_Command(CMD_DESTROY, 0, args));
    if (reply.status != 0)
      debug.reportDebugMessage(Debug.MESS_RESOURCES, "destroy " + id.value + ": "
        + NFUtils.errorString(reply.status, reply.errorinfo));
  }

  Debug getDebug()
  {
    return debug;
  }

  /** The record file of app's key ident. */
  File keyFile(String app, String ident) throws NFException
  {
    if (app == null || ident == null || ident.length() == 0 || bad(app) || bad(ident))
      throw new NFException("Bad key name key_" + app + "_" + ident);
    return new File(folder, "key_" + app + "_" + ident);
  }

  private static boolean bad(String part)
  {
    return part.indexOf('/') >= 0 || part.indexOf('\\') >= 0 || part.indexOf('\0') >= 0;
  }

  NFKM_Key readRecord(File f) throws NFException
  {
    try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f)))
    {
      return (NFKM_Key)in.readObject();
    }
    catch (IOException | ClassNotFoundException | ClassCastException e)
    {
      throw new NFException("Cannot read " + f.getName() + ": " + e);
    }
  }
}
