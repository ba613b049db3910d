/*
 * Supplies SecureRandom output from GenerateRandom commands sent through Utils.transact. Each
 * reply is buffered in cache and handed out from offset onward. Both engine methods go through the
 * synchronized getBytes, which calls fetchBytes only when the cache is used up, so cache and
 * offset change only under that lock.
 */
package com.solrilor.provider;

import com.solrilor.nfast.marshall.M_Cmd_Args_GenerateRandom;
import com.solrilor.nfast.marshall.M_Cmd_Reply_GenerateRandom;
import com.solrilor.nfast.marshall.M_Command;
import com.solrilor.nfast.marshall.M_Word;

import java.security.SecureRandomSpi;

public class nCHardwareRandom extends SecureRandomSpi
{
  private static final int FetchSize = 2048;
  private byte[] cache = new byte[FetchSize];
  
  /**
   * Starting at FetchSize marks the cache as used up, so the first request fetches instead of
   * reading the zero-filled array.
   */
  private int offset = FetchSize;

  public nCHardwareRandom()
  {
  }

  protected void engineSetSeed(byte[] seed)
  {
    //Seeds are ignored; all bytes come from the hardware generator.
  }
  
  protected void engineNextBytes(byte[] target)
  {
    getBytes(target);
  }
  
  protected byte[] engineGenerateSeed(int numBytes)
  {
    byte[] res = new byte[numBytes];
    getBytes(res);
    return res;
  }

  /**
   * Example: with the cache used up, a 3000-byte request fetches, copies 2048, fetches again and
   * copies 952, leaving offset 952 for the next caller.
   */
  private final synchronized void getBytes(byte[] target)
  {
    int mid = Utils.getDebug().debugFunc(this, "getBytes", target);
    try 
      {
	int done = 0;
	int toGo = target.length;
	while(toGo > 0)
	  {
	    //How much can I pull out of the cache?
	    int cAvaliable = cache.length - offset;
	    if (cAvaliable == 0)
	      fetchBytes();
	    else
	      {
		int toExtract = (cAvaliable < toGo)?cAvaliable:toGo;
		System.arraycopy(cache, offset, target, done, toExtract);
		toGo -= toExtract;
		done += toExtract;
		offset += toExtract;
	      }
	  }
      }catch(RuntimeException e){Utils.getDebug().debugFuncException(mid, e);throw e;}
    Utils.getDebug().debugFuncEnd(mid, this);
  }

  private final void fetchBytes()
  {
    int mid = Utils.getDebug().debugFunc(this, "fetchBytes");
    try 
      {
	M_Command cmd = new M_Command();
	M_Cmd_Args_GenerateRandom ga = new M_Cmd_Args_GenerateRandom();
	cmd.cmd = 8L;
	cmd.args = ga;
	// Asks for as many bytes as the current cache holds. The reply array then replaces cache, so
	// later reads follow the reply's length.
	ga.lenbytes = new M_Word(cache.length);
	
	cache = ((M_Cmd_Reply_GenerateRandom) Utils.transact(cmd).reply).data.value;
	offset = 0;
      }catch(RuntimeException e){Utils.getDebug().debugFuncException(mid, e);throw e;}
    Utils.getDebug().debugFuncEnd(mid, this);
  }
  
  
}
