package com.solrilor.provider;

import com.solrilor.nfast.marshall.Debug;
import com.solrilor.nfast.marshall.M_Block128;
import com.solrilor.nfast.marshall.M_Block64;
import com.solrilor.nfast.marshall.M_ByteBlock;
import com.solrilor.nfast.marshall.M_Cmd_Args_ChannelOpen;
import com.solrilor.nfast.marshall.M_Cmd_Args_ChannelUpdate;
import com.solrilor.nfast.marshall.M_Cmd_Reply_ChannelOpen;
import com.solrilor.nfast.marshall.M_Cmd_Reply_ChannelUpdate;
import com.solrilor.nfast.marshall.M_Command;
import com.solrilor.nfast.marshall.M_IV;
import com.solrilor.nfast.marshall.M_KeyID;
import com.solrilor.nfast.marshall.M_Mech_IV_Generic128;
import com.solrilor.nfast.marshall.M_Mech_IV_Generic64;
import com.solrilor.nfast.marshall.M_ModuleID;
import com.solrilor.nfast.marshall.M_Reply;

import java.io.ByteArrayOutputStream;

/**
 * Wraps at most one module channel; a null channelID means closed. Methods are synchronized so
 * open, update and close do not interleave.
 */
class Channel {

    /**
     * Largest data block sent in one update command; the chunking update splits larger input to
     * this size.
     */
    static final int CHANNEL_CMD_SIZE = 2048;

    /**
     * The id of an open channel
     * @pre null => no open channel
     */
    M_KeyID channelID = null;

    /**
     * Open a channel
     *
     * @param mech Cipher to use
     * @param mode Channel mode
     * @param key Optional KeyID. If null then no key is supplied.
     * @param iv Optional Initialization vector. If null then none is supplied.
     * @return The IV for the channel, may be null.
     */
    synchronized byte[] open(long mech, long mode, M_KeyID key, byte[] iv) {
        int fid = Utils.getDebug().debugFunc(this,"open", new Long(mech), new Long(mode), key, iv);
        try {

            byte[] return_iv = null;

            // If a channel is already open, nothing is sent, the arguments are ignored and null is
            // returned.
            if (channelID == null) {

                M_Command cmd = new M_Command();
                M_Cmd_Args_ChannelOpen ch = new M_Cmd_Args_ChannelOpen();
                cmd.cmd = 71L;
                cmd.args = ch;

                ch.mech = mech;
                ch.mode = mode;
                ch.module = new M_ModuleID(0L);
                ch.type = 0;
                ch.flags = 0;

                // Flag bit 1 marks a supplied key and bit 2 a supplied IV.
                if (key!=null) {
                    ch.key = key;
                    ch.flags |= 1L;
                }

                if (iv!=null) {

                    ch.flags |= 2L;
                    M_IV m_iv = new M_IV();
                    ch.given_iv = m_iv;
                    m_iv.mech = mech;

                    // Only 8- and 16-byte IVs are accepted; any other length throws before the
                    // command is sent.
                    if (iv.length == 8) {
                        M_Mech_IV_Generic64 g = new M_Mech_IV_Generic64();
                        m_iv.iv = g;

                        g.iv = new M_Block64();
                        g.iv.value = iv;
                    } else if (iv.length == 16) {
                        M_Mech_IV_Generic128 g = new M_Mech_IV_Generic128();
                        m_iv.iv = g;

                        g.iv = new M_Block128();
                        g.iv.value = iv;
                    } else {
                        throw new RuntimeException("ASSERT: Bad iv length "+iv.length+" in Channel.open()");
                    }

                }

                M_Reply rep = Utils.transact(cmd);
                M_Cmd_Reply_ChannelOpen rc = (M_Cmd_Reply_ChannelOpen)rep.reply;

                // The reply may carry no IV, and then null is returned.
                if (rc.new_iv != null && rc.new_iv.iv != null) {

                    if (rc.new_iv.iv instanceof M_Mech_IV_Generic64) {
                        return_iv = ((M_Mech_IV_Generic64)rc.new_iv.iv).iv.value;
                    } else if (rc.new_iv.iv instanceof M_Mech_IV_Generic128) {
                        return_iv = ((M_Mech_IV_Generic128)rc.new_iv.iv).iv.value;
                    } else {
                        throw new RuntimeException("ASSERT: Bad iv returned from Channel.open() - "+rc.new_iv.iv.getClass().getName());
                    }

                }

                // Set only after transact returns, so a failed open leaves the channel closed.
                channelID = rc.idch;

                if( channelID != null ) Utils.getDebug().reportDebugMessage(Debug.MESS_RESOURCES,"created channelID "+channelID.value);
            }
            Utils.getDebug().debugFuncEnd(fid, return_iv);
            return return_iv;
        } catch( RuntimeException e ){
            Utils.getDebug().debugFuncException(fid, e);
            throw e;
        }
    }

    boolean isOpen() {
        return channelID!=null;
    }

    /**
     * Null data is sent as an empty block, and more than CHANNEL_CMD_SIZE bytes is rejected. The
     * close flag asks the module to end the channel.
     */
    synchronized M_Reply update(byte[] data, boolean close, boolean scp) {
        int fid = Utils.getDebug().debugFunc(this,"update",data,new Boolean(close),new Boolean(scp));
        try {
            if( channelID==null ) throw new RuntimeException("ASSERT: In channelUpdate with null channelID");

            if( data==null ) data=new byte[0];

            if (data.length > CHANNEL_CMD_SIZE ) throw new RuntimeException("Byte array too large, length " + data.length);

            M_Command cmd = new M_Command();

            M_Cmd_Args_ChannelUpdate cu = new M_Cmd_Args_ChannelUpdate();
            cmd.cmd = 72L;
            cmd.args = cu;

            cu.flags=close?1:0;
            cu.idch=channelID;
            cu.input = new M_ByteBlock(data);

            M_Reply rep = Utils.transact(cmd,scp);

            // Runs after transact so the ID is still valid for the command. If transact throws,
            // the channel stays open.
            if (close)
                close();

            Utils.getDebug().debugFuncEnd(fid,null,rep);
            return rep;
        } catch(RuntimeException e) {
            Utils.getDebug().debugFuncException(fid, e);
            throw e;
        }
    }

    /**
     * Performs updates on the current channel
     *
     * @param input Array to update the channel with
     * @param inputOffset Offset in the array to start updating from.
     * @param inputLen Number of bytes to update.
     * @pre The channel must be open.
     */
    synchronized void update(byte[] input, int inputOffset, int inputLen) {
        // Sends input in chunks, e.g. 5000 bytes as 2048, 2048 and 904. Reply output is discarded
        // and the channel is never closed here.
        byte[] update = null;

        while (inputLen>0) {
            int updateLen = inputLen>CHANNEL_CMD_SIZE ? CHANNEL_CMD_SIZE : inputLen;

            // A new buffer is made only when the chunk length changes, i.e. for a shorter last
            // chunk.
            if (update==null || updateLen != update.length)
                update = new byte[updateLen];
            System.arraycopy(input, inputOffset, update, 0, updateLen);
            inputOffset += updateLen;
            inputLen -= updateLen;

            update(update,false,false);
        }
    }

    /**
     * Performs a final update on the current channel
     *
     * @param data Array to update the channel with. Must be at most CHANNEL_CMD_SIZE bytes.
     * @param close Determines if the channel should be closed after the update. If false then the
     * channel will remain open.
     * @pre The channel must be open.
     */
    synchronized byte[] update(byte[] data, boolean close) {
        // Returns the output bytes carried in the update reply.
        M_Reply rep = update(data, close, false);
        M_Cmd_Reply_ChannelUpdate up = (M_Cmd_Reply_ChannelUpdate)rep.reply;
        return up.output.value;
    }

    /**
     * Appends the reply output to the given stream and returns the whole reply.
     */
    synchronized M_Reply update(byte[] data, boolean close, ByteArrayOutputStream output) {

        M_Reply rep = update(data, close, false);
        M_Cmd_Reply_ChannelUpdate up = (M_Cmd_Reply_ChannelUpdate)rep.reply;
        output.write(up.output.value,0,up.output.value.length);
        return rep;
    }

    /**
     * Can be called repeatedly. The ID is cleared only after destroy returns, so a failed destroy
     * leaves it set.
     */
    synchronized void close() {
        int id = Utils.getDebug().debugFunc(this,"close");
        try {
            if( channelID!=null ){
            Utils.destroy(channelID);
            channelID=null;
            }
        } catch( RuntimeException e ){
            Utils.getDebug().debugFuncException(id,e);
            throw e;
        }
        Utils.getDebug().debugFuncEnd(id,null);
    }

    /**
     * Releases the module channel if the object is collected while still open.
     */
    protected void finalize() throws Throwable {
        int id = Utils.getDebug().debugFunc(this,"finalize");
        try {
            super.finalize();
            close();
            Utils.getDebug().debugFuncEnd(id,null);
        } catch( RuntimeException e ){
            Utils.getDebug().debugFuncException(id,e);
            throw e;
        }
    }

}
