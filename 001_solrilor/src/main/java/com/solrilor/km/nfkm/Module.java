package com.solrilor.km.nfkm;

import com.solrilor.nfast.NFException;
import com.solrilor.nfast.marshall.M_Cmd_Reply_ModuleInfo;
import com.solrilor.nfast.marshall.M_ModuleID;

/** A module of the security world and its card slots. */
public class Module
{
  /** ModuleInfo state of a module that is operational. */
  private static final long STATE_USABLE = 1;

  private final long number;
  private final long state;
  private final Slot[] slots;

  Module(SecurityWorld sw, long number, M_Cmd_Reply_ModuleInfo info) throws NFException
  {
    this.number = number;
    this.state = info.state;
    this.slots = new Slot[(int)info.nslots];
    for (int i = 0; i < slots.length; i++)
      slots[i] = new Slot(sw, this, i);
  }

  static M_ModuleID idOf(long number)
  {
    return new M_ModuleID(number);
  }

  /** Operational and in this world. */
  public boolean isUsable()
  {
    return state == STATE_USABLE;
  }

  /** Slot i (0-based), or null if the module has no such slot. */
  public Slot getSlot(int i) throws NFException
  {
    return (i < 0 || i >= slots.length) ? null : slots[i];
  }

  /** The slots in index order, always the same objects, each re-read from the module. */
  public Slot[] getSlots() throws NFException
  {
    for (Slot s : slots)
      s.update();
    return slots.clone();
  }

  long getNumber()
  {
    return number;
  }

  M_ModuleID getID()
  {
    return idOf(number);
  }

  public String toString()
  {
    return "module #" + number;
  }
}
