/*
 * Computes message digests on the module rather than in Java, behind the standard MessageDigestSpi
 * interface. The constructor stores the mechanism and digest length, then opens a channel through
 * engineReset. Each engineUpdate streams bytes into that channel in pieces of at most 4096 bytes.
 * engineDigest sends an empty final update, keeps its output, and reopens a fresh channel so the
 * instance is ready for the next message. The shared state is myChannel: data-carrying calls
 * require it to be non-null, and only engineReset and finalize change it.
 */
package com.solrilor.provider;

import com.solrilor.nfast.marshall.M_ByteBlock;
import com.solrilor.nfast.marshall.M_Cmd_Args_ChannelOpen;
import com.solrilor.nfast.marshall.M_Cmd_Args_ChannelUpdate;
import com.solrilor.nfast.marshall.M_Cmd_Reply_ChannelOpen;
import com.solrilor.nfast.marshall.M_Cmd_Reply_ChannelUpdate;
import com.solrilor.nfast.marshall.M_Command;
import com.solrilor.nfast.marshall.M_KeyID;
import com.solrilor.nfast.marshall.M_Mech;
import com.solrilor.nfast.marshall.M_ModuleID;
import com.solrilor.nfast.marshall.M_Reply;
import com.solrilor.nfast.marshall.M_Status;

import java.security.MessageDigestSpi;

public class nCHash extends MessageDigestSpi {

    /**
     * Identifier of the open channel; left null when the latest engineReset threw, which the
     * IllegalStateException checks in engineDigest and engineUpdate catch.
     */
    private M_KeyID myChannel;

    private final long hashMech;

    /**
     * Only reported by engineGetDigestLength; engineDigest returns whatever the module sends
     * without comparing lengths.
     */
    private final int digestLength;
    
    /**
     * Destroying the old channel first keeps at most one channel per instance; a non-zero status
     * leaves myChannel null rather than pointing at the destroyed channel.
     */
    public synchronized void engineReset() {
        if (myChannel != null) {
           Utils.destroy(myChannel);
            myChannel = null;
        }

        // Open a hash "channel" to the solrilor machine
        M_Reply response = Utils.transact(new M_Command(71L,
                                              0,
                                              new M_Cmd_Args_ChannelOpen(new M_ModuleID(0),
                                                                         1L,
                                                                         0,
                                                      3L,
                                                                         hashMech)),
                                                                         true);
        switch ((int)(response.status)) {
            case 0 :
                myChannel = ((M_Cmd_Reply_ChannelOpen) response.reply).idch;
                return;

            case 39:
                throw new nCCommunicationException("Mechanism "
                                                   + M_Mech.toString(hashMech)
                                                   + " is not supported by this HSM firmware version");
            default:
                throw new nCCommunicationException("Error "
                                                   + M_Status.toString(response.status)
                                                   + " while opening channel for MessageDigest mech "
                                                   + hashMech
                                                   + " ("
                                                   + M_Mech.toString(hashMech)
                                                   + ")");
        }
    }

    public byte[] engineDigest() {
        if (myChannel == null) {
            throw new IllegalStateException("This Digest instance is currently inactive.");
        }
    
        // Flag 1 with an empty block asks the channel for its final output without adding data.
        M_Reply response = Utils.transact(new M_Command(72L,
                                             0,
                                             new M_Cmd_Args_ChannelUpdate(1L,
                                                                          myChannel,
                                                                          new M_ByteBlock(new byte[] {}))));

    
        // The result is already held in response, so resetting here only prepares the next
        // message; if the reopen throws, the digest is lost and the instance stays inactive.
        engineReset();
    
        return ((M_Cmd_Reply_ChannelUpdate)response.reply).output.value;
    }

    public int engineDigest(byte[] buf, int offset, int len) {
        final byte[] result = engineDigest();
        // At most len bytes are copied: a 32-byte result with len 20 copies and returns 20; with
        // len 64 it copies and returns 32.
        final int resultLength = (len > result.length) ? result.length : len;

        System.arraycopy(result, 0,
                         buf,    offset,
                         resultLength);

        return resultLength;
    }

    public int engineGetDigestLength() {
        return digestLength;
    }

    public void engineUpdate(byte input) {
        engineUpdate(new byte[] {input},
                     0,
                     1);
    }

    public void engineUpdate(byte[] input, int offset, int len) {    
        if (myChannel == null) {
            throw new IllegalStateException("This Digest instance is currently inactive. It must be reset before more data can be sent to it.");
        }


        // Large inputs are sent in chunks of at most 4096 bytes
        if (len > 4096) {
            int start = offset;

            // Each pass sends min(toUpdate, 4096) bytes through the recursive call, which takes
            // the small-input path: len 10000 from offset 0 sends 4096 at 0, 4096 at 4096, then
            // 1808 at 8192.
            for (int toUpdate = len;
                 toUpdate > 0;
                 toUpdate -= (toUpdate > 4096)?
                             4096:
                             toUpdate) {
                engineUpdate(input,
                             start,
                             (toUpdate > 4096)?
                             4096:
                             toUpdate);

                start += (toUpdate > 4096)?
                         4096:
                         toUpdate;
            }

            return;
        }

        byte[] truncatedInput;

        // A whole array is sent as is; otherwise the slice is copied so the block holds exactly
        // len bytes.
        if (offset == 0 &&
            len == input.length) {
            truncatedInput = input;
        } else {
            truncatedInput = new byte[len];

            System.arraycopy(input, offset,
                             truncatedInput,    0,
                             len);
        }

        // Flag 0 marks an intermediate update, unlike the flag 1 used by engineDigest; the reply
        // is not read.
        Utils.transact(new M_Command(72L,
                                     0,
                                     new M_Cmd_Args_ChannelUpdate(0,
                                                                  myChannel,
                                                                  new M_ByteBlock(truncatedInput))));                
    }

    protected void finalize() throws Throwable {
        super.finalize();

        if (myChannel != null) {
           Utils.destroy(myChannel);
            myChannel = null;
        }
    }

    /**
     * Fields must be set before engineReset, which reads hashMech; a failed channel open
     * propagates out of the constructor.
     */
    protected nCHash(long hashMech, int digestLength) {
        this.hashMech = hashMech;

        this.digestLength = digestLength;

        this.engineReset();
    }
}
