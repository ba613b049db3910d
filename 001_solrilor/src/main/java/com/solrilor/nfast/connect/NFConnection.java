package com.solrilor.nfast.connect;

import com.solrilor.nfast.marshall.M_Command;
import com.solrilor.nfast.marshall.M_Reply;
import com.solrilor.nfast.marshall.MarshallTypeError;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * A connection to the module, which listens on this machine on the port named by the system
 * property moduleport (default 9004). Each command goes as a serialized M_Command and the
 * M_Reply comes back the same way.
 */
public class NFConnection
{
  private final Socket socket;
  private final ObjectOutputStream out;
  private final ObjectInputStream in;

  public NFConnection() throws ClientException
  {
    int port = Integer.getInteger("moduleport", 9004).intValue();
    try
    {
      socket = new Socket(InetAddress.getLoopbackAddress(), port);
      socket.setTcpNoDelay(true);
      out = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));
      out.flush();
      in = new ObjectInputStream(new BufferedInputStream(socket.getInputStream()));
    }
    catch (IOException e)
    {
      throw new ClientException("Cannot connect to the module on port " + port + ": " + e.getMessage());
    }
  }

  /** Sends a command and waits for its reply; a non-zero status is the caller's to check. */
  public synchronized M_Reply transact(M_Command c) throws MarshallTypeError, ClientException, CommandTooBig, ConnectionClosed
  {
    try
    {
      out.writeObject(c);
      out.reset();
      out.flush();
      return (M_Reply)in.readObject();
    }
    catch (NotSerializableException e)
    {
      throw new MarshallTypeError("Cannot marshall " + e.getMessage());
    }
    catch (ClassNotFoundException e)
    {
      throw new MarshallTypeError("Cannot unmarshall " + e.getMessage());
    }
    catch (IOException e)
    {
      throw new ConnectionClosed(e.getMessage());
    }
  }
}
