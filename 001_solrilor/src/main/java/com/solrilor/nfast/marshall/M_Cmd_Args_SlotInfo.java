/*
 * Names a module and slot index; Slot.update sends it to refresh its state.
 */
package com.solrilor.nfast.marshall;

/** Arguments of SlotInfo (201). */
public class M_Cmd_Args_SlotInfo implements java.io.Serializable
{
  public M_ModuleID module;
  public long slot;

  public M_Cmd_Args_SlotInfo() {}
}
