/*
 * Carries the bytes of the blob the module made from a key.
 */
package com.solrilor.nfast.marshall;

/** Reply of MakeBlob. */
public class M_Cmd_Reply_MakeBlob implements java.io.Serializable
{
  public M_ByteBlock blob;

  public M_Cmd_Reply_MakeBlob() {}
}
