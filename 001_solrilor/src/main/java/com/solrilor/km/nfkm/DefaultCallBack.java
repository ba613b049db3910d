package com.solrilor.km.nfkm;

import com.solrilor.nfast.NFException;
import com.solrilor.nfast.marshall.M_Word;

/**
 * What CardSet.load asks while it reads a card set: which slot holds each card and the
 * passphrase. By default the card is read from the slot given to load and there is no passphrase.
 */
public class DefaultCallBack
{
  public DefaultCallBack() {}

  /** Called once when loading card set cs starts; lc is the number of cards to read. */
  public void startCallBack(CardSet cs, M_Word lc) {}

  /** The slot to read card si of card set csName from; slot is the one given to load. */
  public Slot reqCardCallBack(String csName, String cardName, int si, Slot slot) throws NFException
  {
    return slot;
  }

  /** As the four-argument form; nc is the number of cards of the card set. */
  public Slot reqCardCallBack(String csName, String cardName, int si, int nc, Slot slot) throws NFException
  {
    return reqCardCallBack(csName, cardName, si, slot);
  }

  /** The passphrase of card set csName; "" = none. */
  public String reqPPCallBack(String csName) throws NFException
  {
    return "";
  }
}
