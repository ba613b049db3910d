package com.solrilor.provider;

/**
 * nCCommuncationException is a runtime exception for signifying that
 * there has been some kind of problem with the communication between
 * the nShield and the solriLor Cryptographic Provider.
 *
 * @see RuntimeException
 */
public class nCCommunicationException extends nCRuntimeException {
  public nCCommunicationException() {
    super();
  }
  public nCCommunicationException(String e) {
    super(e);
  }
}
