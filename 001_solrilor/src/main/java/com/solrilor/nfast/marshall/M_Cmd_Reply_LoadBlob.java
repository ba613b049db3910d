/*
 * Carries the module ID of the key loaded from a blob.
 */
package com.solrilor.nfast.marshall;

/** Reply of LoadBlob. */
public class M_Cmd_Reply_LoadBlob implements java.io.Serializable
{
  public M_KeyID key;

  public M_Cmd_Reply_LoadBlob() {}
}
