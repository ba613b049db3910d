package com.solrilor.km.nfkm;

import com.solrilor.nfast.NFException;
import com.solrilor.nfast.marshall.M_Hash;
import com.solrilor.nfast.marshall.M_KeyID;
import com.solrilor.nfast.marshall.M_Word;

import java.util.HashMap;
import java.util.Map;

/**
 * A card set, known by the hash the module reports for its cards, and the logical token loaded
 * from it on each module. The world keeps one CardSet per hash.
 */
public class CardSet
{
  private final SecurityWorld sw;
  private final M_Hash hash;
  private volatile String name;
  private final Map<Module, M_KeyID> tokens = new HashMap<Module, M_KeyID>();

  CardSet(SecurityWorld sw, M_Hash hash, String name)
  {
    this.sw = sw;
    this.hash = hash;
    this.name = name;
  }

  /**
   * Loads the card set's token from its card in slot. cb chooses the slot to read and gives the
   * passphrase when the card needs one.
   */
  public synchronized void load(Slot slot, DefaultCallBack cb) throws NFException
  {
    cb.startCallBack(this, new M_Word(1));
    Slot s = cb.reqCardCallBack(getName(), getName(), 0, 1, slot);
    if (s == null)
      throw new NFException("No slot was given for card set " + this);
    s.update();
    if (!equals(s.cardSet()))
      throw new NFException("The card in " + s + " of " + s.getModule() + " is not from card set " + this);
    boolean needsPP = (s.getData().flags & SecurityWorld.SLOT_FLAG_PASSPHRASE) != 0;
    String pp = needsPP ? cb.reqPPCallBack(getName()) : "";
    M_KeyID idkt = sw.loadLogicalToken(s, pp == null ? "" : pp);
    M_KeyID old = tokens.put(s.getModule(), idkt);
    sw.destroy(old);
  }

  /** The id of the token loaded on m, or null. */
  public synchronized M_KeyID getLogicalTokenID(Module m)
  {
    return tokens.get(m);
  }

  /** Destroys the token on m. */
  public synchronized void unLoad(Module m) throws NFException
  {
    sw.destroy(tokens.remove(m));
  }

  /** Destroys the token on every module. */
  public synchronized void unLoad() throws NFException
  {
    M_KeyID[] ids = tokens.values().toArray(new M_KeyID[tokens.size()]);
    tokens.clear();
    for (M_KeyID id : ids)
      sw.destroy(id);
  }

  M_Hash getHash()
  {
    return hash;
  }

  String getName()
  {
    return name;
  }

  void setName(String name)
  {
    if (name != null)
      this.name = name;
  }

  public boolean equals(Object o)
  {
    return (o instanceof CardSet) && hash.equals(((CardSet)o).hash);
  }

  public int hashCode()
  {
    return hash.hashCode();
  }

  public String toString()
  {
    String n = name;
    return (n != null) ? n : "card set " + hex(hash.value);
  }

  private static String hex(byte[] b)
  {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; b != null && i < b.length; i++)
      sb.append(String.format("%02x", b[i] & 0xff));
    return sb.toString();
  }
}
