package com.solrilor.km.nfkm;

import com.solrilor.km.marshall.M_KeyMgmtFileEntry;
import com.solrilor.km.marshall.NFKM_Key;
import com.solrilor.nfast.NFException;
import com.solrilor.nfast.marshall.Debug;
import com.solrilor.nfast.marshall.M_ByteBlock;
import com.solrilor.nfast.marshall.M_Cmd_Args_LoadBlob;
import com.solrilor.nfast.marshall.M_Cmd_Args_MakeBlob;
import com.solrilor.nfast.marshall.M_Cmd_Args_MergeKeyIDs;
import com.solrilor.nfast.marshall.M_Cmd_Reply_LoadBlob;
import com.solrilor.nfast.marshall.M_Cmd_Reply_MakeBlob;
import com.solrilor.nfast.marshall.M_Cmd_Reply_MergeKeyIDs;
import com.solrilor.nfast.marshall.M_KeyData;
import com.solrilor.nfast.marshall.M_KeyID;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A key of the security world: its record (NFKM_Key), the file that stores it, and the IDs of its
 * halves loaded on each module. Keys are compared by identity.
 */
public class Key
{
  static final long CMD_MERGEKEYIDS = 205;
  static final long CMD_MAKEBLOB = 206;
  static final long CMD_LOADBLOB = 207;

  private final SecurityWorld sw;
  /** The live record; a record read from file is copied into it so that getData() stays valid. */
  private final NFKM_Key data = new NFKM_Key();
  /** The record is still to be read from the file of its app name and ident. */
  private boolean unread;
  /** The file this key's record was last read from or saved to, or null. */
  private File savedFile;
  private final Map<Module, M_KeyID> privIDs = new LinkedHashMap<Module, M_KeyID>();
  private final Map<Module, M_KeyID> pubIDs = new LinkedHashMap<Module, M_KeyID>();

  /** An empty, unnamed key with no material and no card set. */
  public Key(SecurityWorld sw)
  {
    this.sw = sw;
  }

  /** The recorded key of app with ident; a missing record is reported when it is first needed. */
  public Key(String app, String ident, SecurityWorld sw)
  {
    this(sw);
    data.appname = app;
    data.ident = ident;
    unread = true;
  }

  /** An unnamed, unloaded copy of src's record, with its blobs but without its file entries. */
  public Key(Key src) throws NFException
  {
    this(src.sw);
    NFKM_Key r;
    synchronized (src)
    {
      r = copy(src.record());
    }
    copyInto(r, data);
    data.appname = null;
    data.ident = null;
    data.entries = null;
  }

  /** A key read from its record file f. */
  Key(SecurityWorld sw, NFKM_Key rec, File f)
  {
    this(sw);
    copyInto(rec, data);
    savedFile = f;
  }

  /** A key just made on m, not recorded: priv is its private or secret half, pub its public half. */
  Key(SecurityWorld sw, NFKM_Key rec, Module m, M_KeyID priv, M_KeyID pub)
  {
    this(sw);
    copyInto(rec, data);
    privIDs.put(m, priv);
    if (pub != null)
      pubIDs.put(m, pub);
  }

  public synchronized String getIdent()
  {
    return data.ident;
  }

  public synchronized void setIdent(String ident) throws NFException
  {
    record().ident = ident;
  }

  public synchronized void setAppName(String app) throws NFException
  {
    record().appname = app;
  }

  /** The live record; changes to it are kept by save(). */
  public synchronized NFKM_Key getData()
  {
    try
    {
      record();
    }
    catch (NFException e)
    {
      sw.getDebug().reportDebugMessage(Debug.MESS_NOTIFICATIONS, e.getMessage());
    }
    return data;
  }

  /** The card set that protects the key, or null when the module key does. */
  public synchronized CardSet getCardSet() throws NFException
  {
    NFKM_Key r = record();
    return sw.getCardSet(r.hkcs, r.cardsetname);
  }

  public synchronized boolean isCardSetProtected() throws NFException
  {
    return record().hkcs != null;
  }

  /** The ID of the private or secret half on m, or null if it is not loaded there. */
  public synchronized M_KeyID getKeyID(Module m)
  {
    return privIDs.get(m);
  }

  /** Loads the private or secret half on m from its blob, under cs's token there (null: the module key). */
  public synchronized M_KeyID load(CardSet cs, Module m) throws NFException
  {
    NFKM_Key r = record();
    if (r.privblob == null)
      throw new NFException("The key " + this + " has no blob");
    M_KeyID idkt = null;
    if (cs != null)
    {
      idkt = cs.getLogicalTokenID(m);
      if (idkt == null)
        throw new NFException("The card set " + cs + " is not loaded on " + m);
    }
    M_KeyID id = loadBlob(m, r.privblob, idkt);
    sw.destroy(privIDs.put(m, id));
    return id;
  }

  /** The ID of the public half on m, or null if it is not loaded there. */
  public synchronized M_KeyID getPublicKeyID(Module m)
  {
    return pubIDs.get(m);
  }

  /** Loads the public half on m; null if the key has none. */
  public synchronized M_KeyID loadPublic(Module m) throws NFException
  {
    M_KeyID id = pubIDs.get(m);
    if (id != null)
      return id;
    NFKM_Key r = record();
    if (r.pubblob == null)
      return null;
    id = loadBlob(m, r.pubblob, null);
    pubIDs.put(m, id);
    return id;
  }

  /** A new ID, owned by the caller, for the private or secret half; null if it is loaded nowhere. */
  public synchronized M_KeyID mergeKeyIDs() throws NFException
  {
    if (privIDs.isEmpty())
      return null;
    M_Cmd_Args_MergeKeyIDs args = new M_Cmd_Args_MergeKeyIDs();
    args.keys = privIDs.values().toArray(new M_KeyID[privIDs.size()]);
    return ((M_Cmd_Reply_MergeKeyIDs)sw.transact(CMD_MERGEKEYIDS, args).reply).key;
  }

  /** Exports the public half (its data is the key material), loading it on a module if it is loaded nowhere. */
  public synchronized M_KeyData exportPublic() throws NFException
  {
    M_KeyID id = null;
    if (!pubIDs.isEmpty())
      id = pubIDs.values().iterator().next();
    Module[] mods = sw.getModules();
    for (int i = 0; id == null && i < mods.length; i++)
      id = loadPublic(mods[i]);
    if (id == null)
      throw new NFException("The key " + this + " has no public half");
    return sw.export(id);
  }

  /** Destroys the private or secret half on every module. */
  public synchronized void unLoad() throws NFException
  {
    destroyAll(privIDs);
  }

  /** Destroys the private or secret half on m. */
  public synchronized void unLoad(Module m) throws NFException
  {
    sw.destroy(privIDs.remove(m));
  }

  /** Destroys the public half on every module. */
  public synchronized void unLoadPublic() throws NFException
  {
    destroyAll(pubIDs);
  }

  public synchronized boolean hasPrivBlob() throws NFException
  {
    return record().privblob != null;
  }

  /**
   * Makes the blobs of the key on a module where it is loaded together with cs's token: the
   * private or secret half under cs (null: the module key), the public half under the module key.
   */
  public synchronized void makeBlobs(CardSet cs) throws NFException
  {
    NFKM_Key r = record();
    for (Map.Entry<Module, M_KeyID> e : privIDs.entrySet())
    {
      M_KeyID idkt = null;
      if (cs != null)
      {
        idkt = cs.getLogicalTokenID(e.getKey());
        if (idkt == null)
          continue;
      }
      byte[] privblob = makeBlob(e.getValue(), idkt);
      byte[] pubblob = null;
      if (!pubIDs.isEmpty())
        pubblob = makeBlob(pubIDs.values().iterator().next(), null);
      r.privblob = privblob;
      r.pubblob = pubblob;
      r.hkcs = (cs == null) ? null : cs.getHash();
      r.cardsetname = (cs == null) ? null : cs.getName();
      return;
    }
    throw new NFException("The key " + this + " is not loaded on a module where "
      + ((cs == null) ? "the module key" : "the card set " + cs) + " is");
  }

  /** The file entries of the record, never null. */
  public synchronized M_KeyMgmtFileEntry[] getEntries()
  {
    M_KeyMgmtFileEntry[] entries = getData().entries;
    return (entries == null) ? new M_KeyMgmtFileEntry[0] : entries;
  }

  public synchronized void setEntries(M_KeyMgmtFileEntry[] entries) throws NFException
  {
    record().entries = entries;
  }

  /** Writes the record to the world folder, replacing the record of the same name. */
  public synchronized void save() throws NFException
  {
    NFKM_Key r = record();
    File f = sw.keyFile(r.appname, r.ident);
    File tmp = new File(f.getParentFile(), "." + f.getName() + ".tmp");
    try
    {
      try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp)))
      {
        out.writeObject(r);
      }
      Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    catch (IOException e)
    {
      tmp.delete();
      throw new NFException("Cannot save " + f.getName() + ": " + e);
    }
    if (savedFile != null && !savedFile.equals(f))
      savedFile.delete();
    savedFile = f;
  }

  /** Deletes the key's stored record; nothing to do for a key never saved. */
  public synchronized void erase() throws NFException
  {
    record();
    if (savedFile == null)
      return;
    if (!savedFile.delete() && savedFile.exists())
      throw new NFException("Cannot delete " + savedFile.getName());
    savedFile = null;
  }

  public String toString()
  {
    return "key_" + data.appname + "_" + data.ident;
  }

  /** The record, read from its file first when the key was named but not yet read. */
  private NFKM_Key record() throws NFException
  {
    if (unread)
    {
      File f = sw.keyFile(data.appname, data.ident);
      if (!f.isFile())
        throw new NFException("There is no key " + this + " in the security world");
      copyInto(sw.readRecord(f), data);
      savedFile = f;
      unread = false;
    }
    return data;
  }

  private M_KeyID loadBlob(Module m, byte[] blob, M_KeyID idkt) throws NFException
  {
    M_Cmd_Args_LoadBlob args = new M_Cmd_Args_LoadBlob();
    args.module = m.getID();
    args.blob = new M_ByteBlock(blob);
    args.idkt = idkt;
    return ((M_Cmd_Reply_LoadBlob)sw.transact(CMD_LOADBLOB, args).reply).key;
  }

  private byte[] makeBlob(M_KeyID key, M_KeyID idkt) throws NFException
  {
    M_Cmd_Args_MakeBlob args = new M_Cmd_Args_MakeBlob();
    args.key = key;
    args.idkt = idkt;
    return ((M_Cmd_Reply_MakeBlob)sw.transact(CMD_MAKEBLOB, args).reply).blob.value;
  }

  private void destroyAll(Map<Module, M_KeyID> ids) throws NFException
  {
    List<M_KeyID> list = new ArrayList<M_KeyID>(ids.values());
    ids.clear();
    for (M_KeyID id : list)
      sw.destroy(id);
  }

  private static void copyInto(NFKM_Key from, NFKM_Key to)
  {
    to.appname = from.appname;
    to.ident = from.ident;
    to.hash = from.hash;
    to.type = from.type;
    to.hkcs = from.hkcs;
    to.cardsetname = from.cardsetname;
    to.pubdata = from.pubdata;
    to.privblob = from.privblob;
    to.pubblob = from.pubblob;
    to.seeinteg = from.seeinteg;
    to.seeinteghash = from.seeinteghash;
    to.entries = from.entries;
  }

  /** A deep copy of rec. */
  private static NFKM_Key copy(NFKM_Key rec) throws NFException
  {
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (ObjectOutputStream out = new ObjectOutputStream(bytes))
      {
        out.writeObject(rec);
      }
      try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())))
      {
        return (NFKM_Key)in.readObject();
      }
    }
    catch (IOException | ClassNotFoundException e)
    {
      throw new NFException("Cannot copy the record of " + "key_" + rec.appname + "_" + rec.ident + ": " + e);
    }
  }
}
