package com.solrilor.km.marshall;

import com.solrilor.nfast.marshall.M_Hash;
import com.solrilor.nfast.marshall.M_KeyData;

/**
 * The record of a key in the security world, stored in the file key_&lt;appname&gt;_&lt;ident&gt; of
 * the world folder.
 */
public class NFKM_Key implements java.io.Serializable
{
  private static final long serialVersionUID = 1L;

  public String appname;
  public String ident;
  /** The key's hash as GetKeyInfo reports it; the same for both halves of a pair. */
  public M_Hash hash;
  /** The type of the private or secret half. */
  public long type;
  /** The hash of the card set that protects the key; null = protected by the module key. */
  public M_Hash hkcs;
  public String cardsetname;
  /** The public half of a key pair, null for a secret key. */
  public M_KeyData pubdata;
  /** The private or secret half, encrypted under the card set or the module key. */
  public byte[] privblob;
  /** The public half, encrypted under the module key. */
  public byte[] pubblob;
  /** The ident and hash of the seeinteg key the key was made for, or null. */
  public String seeinteg;
  public M_Hash seeinteghash;
  public M_KeyMgmtFileEntry[] entries;

  public NFKM_Key() {}
}
