/*
 * Answers the card-loading callbacks with slots and a passphrase. startCallBack clears slotsUsed.
 * A request for card index 0 returns the slot it was offered. Any other index gets the first slot
 * on that slot's module that is not in slotsUsed, and that slot is then recorded; if every slot is
 * recorded, an NFException is thrown instead. Passphrase requests return the constructor's string
 * whatever card set is named.
 */
package com.solrilor.provider.km;

import com.solrilor.km.nfkm.CardSet;
import com.solrilor.km.nfkm.DefaultCallBack;
import com.solrilor.km.nfkm.Slot;
import com.solrilor.nfast.NFException;
import com.solrilor.nfast.marshall.M_Word;

import java.util.HashSet;

/**
 * A call back for use by the JCE
 */
class JCECallBack extends DefaultCallBack{
	String Passphrase = "";
	Object pplock = new Object();
	HashSet slotsUsed = new HashSet();

	public void startCallBack(CardSet cs, M_Word lc){
		slotsUsed.clear();
	}

	public Slot reqCardCallBack(String cs, String card, int si, Slot slot)
	throws NFException {
		if (si == 0) return slot;
		Slot[] candidates = slot.getModule().getSlots();
		Slot ans = null;
		for (int i=0; i<candidates.length; i++){
			if (slotsUsed.contains(candidates[i])) continue;
			ans = candidates[i];
			break;
		}
		if (ans == null)
			throw new NFException("Not enough slots available to load the cardset");
		slotsUsed.add(ans);
		return ans;
	}

	/**
	 * The card count nc is ignored, so both forms pick slots by the same rule.
	 */
	public Slot reqCardCallBack(String cs, String card, int si, int nc,  Slot slot)
		throws NFException
	{ return reqCardCallBack(cs, card, si, slot); }

	public String reqPPCallBack(String cardset) throws NFException {
		return Passphrase;
	}

	JCECallBack(String PP){
		Passphrase=PP;
	}
}
