// A stand-in for the hardware security module (not a reimplementation of it): the startup class that
// code running inside the module asks for its connection and its signing certificate.
package com.solrilor.see.world;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import com.solrilor.nfast.connect.ClientException;
import com.solrilor.nfast.connect.NFConnection;
import com.solrilor.nfast.marshall.M_Hash;
import com.solrilor.nfast.marshall.M_KeyHashAndMech;

/** Stand-in for the module's startup class: one cached connection and one local signer. */
public final class NCStartup
{
  /** The label whose SHA-1 is the signer's hash (the same label as ModuleServer.FIPS_SIGNER). */
  private static final String SIGNER = "solrilor module stand-in FIPS signer";
  private static NFConnection connection;

  private NCStartup() {}

  /** A new NFConnection on the first call, the same one afterwards. */
  public static synchronized NFConnection getConnection()
  {
    try
    {
      if (connection == null)
        connection = new NFConnection();
      return connection;
    }
    catch (ClientException e)
    {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  /** One signer: hash = SHA-1 of a fixed label, mech 0. */
  public static M_KeyHashAndMech[] getLocalCerts()
  {
    M_KeyHashAndMech signer = new M_KeyHashAndMech();
    try
    {
      signer.hash = new M_Hash(MessageDigest.getInstance("SHA-1", "SUN").digest(SIGNER.getBytes(StandardCharsets.UTF_8)));
    }
    catch (GeneralSecurityException e)
    {
      throw new IllegalStateException(e);
    }
    signer.mech = 0;
    return new M_KeyHashAndMech[] {signer};
  }
}
