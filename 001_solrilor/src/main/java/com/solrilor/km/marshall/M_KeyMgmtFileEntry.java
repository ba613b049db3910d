package com.solrilor.km.marshall;

import com.solrilor.nfast.marshall.M_ByteBlock;
import com.solrilor.nfast.marshall.M_Word;

/** One file entry kept with a key's record: its type and its bytes. */
public class M_KeyMgmtFileEntry implements java.io.Serializable
{
  private static final long serialVersionUID = 1L;

  public M_Word type;
  public M_ByteBlock data;

  public M_KeyMgmtFileEntry() {}
}
