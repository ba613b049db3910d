package com.solrilor.km.nfkm;

import com.solrilor.nfast.NFException;
import com.solrilor.nfast.marshall.Debug;
import com.solrilor.nfast.marshall.M_Cmd_Args_SlotInfo;
import com.solrilor.nfast.marshall.M_Cmd_Reply_SlotInfo;

/** A card slot of a module and what the module last reported about the card in it. */
public class Slot
{
  /** SlotInfo state of a slot holding an operator card of this world. */
  private static final long STATE_OPERATOR = 5;

  private final SecurityWorld sw;
  private final Module module;
  private final int index;
  private M_Cmd_Reply_SlotInfo info;

  Slot(SecurityWorld sw, Module module, int index) throws NFException
  {
    this.sw = sw;
    this.module = module;
    this.index = index;
    update();
  }

  /** Re-reads the slot's state and card from the module. */
  public void update() throws NFException
  {
    M_Cmd_Args_SlotInfo args = new M_Cmd_Args_SlotInfo();
    args.module = module.getID();
    args.slot = index;
    M_Cmd_Reply_SlotInfo reply = (M_Cmd_Reply_SlotInfo)sw.transact(SecurityWorld.CMD_SLOTINFO, args).reply;
    synchronized (this)
    {
      info = reply;
    }
  }

  /** The card set of the operator card now in the slot, or null. */
  public CardSet getCardSet()
  {
    try
    {
      update();
    }
    catch (NFException e)
    {
      sw.getDebug().reportDebugMessage(Debug.MESS_NOTIFICATIONS, "cannot read " + this + ": " + e.getMessage());
    }
    return cardSet();
  }

  /** The card set of the card last seen in the slot, or null. */
  synchronized CardSet cardSet()
  {
    if (info.state != STATE_OPERATOR || info.hkcs == null)
      return null;
    return sw.getCardSet(info.hkcs, info.name);
  }

  /** The state last read: 2 empty, 3 blank card, 4 administrator card, 5 operator card, 6 foreign card, 7 error. */
  public synchronized long getSlotState()
  {
    return info.state;
  }

  /** What the module last reported; flags bit 0x10000 = the card needs a passphrase. */
  public synchronized M_Cmd_Reply_SlotInfo getData()
  {
    return info;
  }

  public Module getModule()
  {
    return module;
  }

  int getIndex()
  {
    return index;
  }

  public String toString()
  {
    return "slot " + index;
  }
}
