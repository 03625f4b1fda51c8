/*
 * Splits each frame buffer into H.264 NAL units and turns each into one or more RTP video packets
 * queued on the send thread. Units of at most 1012 bytes go out whole as SPS, PPS or single-NALU
 * packets, and larger ones are cut into FU-A fragments. Every packet from one pack() call carries
 * that frame's timestamp, while the sequence number advances per packet. The first SPS and PPS
 * seen are copied and resent every mSpsInterval calls. setSendThread must be called before
 * packing, since each packet is added to that thread.
 */
package com.obvilix.robot.video.net;

import com.obvilix.robot.video.comm.log;
import com.obvilix.robot.video.rtp.NALU;
import com.obvilix.robot.video.rtp.RtpPacket;
import com.obvilix.robot.video.rtp.RtpPacketType;
import com.obvilix.robot.video.rtp.RtpVideoPacket;

public class RtpVideoPacker
    implements IRtpPacker
{
  private static final String TAG = "RtpVideoPacker";

  private static final int RTP_VERSION = 2; 

  private static final int MAX_RTP_PACKET_LENGTH = 1024;

  /**
   * 1024-byte packet limit minus the 12-byte RTP header.
   */
  private static final int SINGLENALU_PAYLOAD_MAXLEN = 1012;

  /**
   * 1012 minus the 2 bytes of FU indicator and FU header, so a full fragment packet is also 1024
   * bytes.
   */
  private static final int FRAGMENT_PAYLOAD_MAXLEN = 1010;

  private short mSequNo = 0;

  private int mTimestamp = 0;

  private byte mMarker;

  private int mPayloadType;

  private int mSSRC;
  private ISendThread mSendThread;
  private RtpVideoPacket mRtpPacket;
  private RtpPacketType mPacketType;
  private int mTotalSend = 0;
  private int mSpsInterval = 10;

  private byte[] mSpsBuffer;
  private byte[] mPpsBuffer;

  @Override
  public void setSendThread(ISendThread sendThread)
  {
    this.mSendThread = sendThread;
  }

  @Override
  public void setPayloadType(int type)
  {
    this.mPayloadType = type;
  }

  @Override
  public void setSSRC(int ssrc)
  {
    this.mSSRC = ssrc;
  }
  
  public void setSpsInterval(int interval)
  {
    this.mSpsInterval = interval;
  }

  /**
   * Returns the current number, then advances it; after 32767 the short wraps negative and is
   * reset, so numbers run 0..32767 and start again at 0.
   */
  private short getSequNo()
  {
    short sequNo = mSequNo++;
    if (mSequNo < 0 || mSequNo > Short.MAX_VALUE)
    {
      mSequNo = 0;
    }
    return sequNo;
  }

  /**
   * Buffer size is payload plus header, plus 2 for fragments: a 1010-byte fragment gives 1010 + 12
   * + 2 = 1024.
   */
  private RtpVideoPacket createRtpVideoPacket(RtpPacketType type, byte marker, short sequNo, int timestamp, int length)
  {
    /* 12 bytes RTP header */
    int packetLength = length + RtpPacket.HEADER_LENGTH;
    if (type == RtpPacketType.RTPPACKET_FRAGMENTATION)
    {
      /* FU indicator + FU header */
      packetLength += 2;
    }

    RtpVideoPacket pkt = new RtpVideoPacket(packetLength);
    pkt.setRtpPacketType(type);
    pkt.version = RTP_VERSION;
    pkt.padding = 0;
    pkt.extension = 0;
    pkt.csrc_len = 0;
    pkt.marker = marker;
    pkt.payload = (byte)mPayloadType;
    pkt.seq_no = sequNo;
    pkt.timestamp = timestamp;
    pkt.ssrc = mSSRC;
    return pkt;
  }

  @Override
  public int pack(RtpPacket rtpPacket)
  {
    // Kept in a field so sendSPSPPS() stamps its packets with the most recent frame's timestamp.
    mTimestamp = rtpPacket.getTimestamp();
    for (NALU nalu : NALU.getNalus(rtpPacket.getData(), rtpPacket.getOffset(), rtpPacket.getLength()))
    {
      if (nalu.Length <= SINGLENALU_PAYLOAD_MAXLEN)
      {
        /* NAL unit type 7 = SPS, 8 = PPS */
        if (nalu.TYPE == 7)
        {
          mPacketType = RtpPacketType.RTPPACKET_SPS;
        }
        else if (nalu.TYPE == 8)
        {
          mPacketType = RtpPacketType.RTPPACKET_PPS;
        }
        else
        {
          mPacketType = RtpPacketType.RTPPACKET_SINGLENALU;
        }

        // Marker 1 on every whole NAL unit, since each ends in this packet.
        mMarker = 1;
        mRtpPacket = createRtpVideoPacket(mPacketType, mMarker, getSequNo(), mTimestamp, nalu.Length);
        mRtpPacket.encode(nalu.Data, nalu.Offset, nalu.Length);
        mSendThread.add(mRtpPacket);
        log.v(TAG, "pack(), " + mRtpPacket.toString());
        
        // Only the first SPS and PPS are stored; later ones are sent but never replace them.
        if (mSpsBuffer == null && nalu.TYPE == 7)
        {
          mSpsBuffer = new byte[nalu.Length];
          System.arraycopy(nalu.Data, nalu.Offset, mSpsBuffer, 0, nalu.Length);
        }
        else if (mPpsBuffer == null && nalu.TYPE == 8)
        {
          mPpsBuffer = new byte[nalu.Length];
          System.arraycopy(nalu.Data, nalu.Offset, mPpsBuffer, 0, nalu.Length);
        }
      }
      else
      {
        mPacketType = RtpPacketType.RTPPACKET_FRAGMENTATION;
        int fragLen = FRAGMENT_PAYLOAD_MAXLEN;
        // The NAL header byte is not sent as payload, because the receiver rebuilds it from the FU
        // indicator and header.
        int totalNum = (nalu.Length - 1) / fragLen;
        // Example: a 2500-byte unit leaves 2499 bytes, 2499 / 1010 = 2 rest 479, giving 3
        // fragments of 1010, 1010 and 479. A 2021-byte unit leaves 2020, rest 0, so 2 full
        // fragments of 1010. Only units over 1012 bytes get here, so there are always at least 2
        // fragments.
        int nRest = (nalu.Length - 1) % fragLen;
        if (nRest > 0)
        {
          totalNum++;
        }
        else if (nRest == 0)
        {
          nRest = fragLen;
        }

        for (int curNum = 0; curNum < totalNum; curNum++)
        {
          int offset = 0;
          int length = 0;
          if (curNum == 0)
          {
            // The first fragment starts just past the NAL header byte.
            offset = nalu.Offset + 1;
            mMarker = 0;
            length = fragLen;
          }
          else if (curNum >= totalNum - 1)
          {
            // The last fragment carries the remainder and sets the marker, closing the unit.
            if (curNum == totalNum - 1)
            {
              offset = nalu.Offset + 1 + curNum * fragLen;
              mMarker = 1;
              length = nRest;
            }
          }
          else
          {
            offset = nalu.Offset + 1 + curNum * fragLen;
            mMarker = 0;
            length = fragLen;
          }

          mRtpPacket = createRtpVideoPacket(mPacketType, mMarker, getSequNo(), mTimestamp, length);
          // The FU indicator keeps F and NRI of the original header, and the FU header keeps its
          // type, so the receiver can rebuild that byte.
          mRtpPacket.FuInd.F = nalu.F;
          mRtpPacket.FuInd.NRI = nalu.NRI;
          /* FU-A */
          mRtpPacket.FuInd.TYPE = 28;
          mRtpPacket.FuHeader.TYPE = nalu.TYPE;
          mRtpPacket.FuHeader.R = 0;
          // S flags the first fragment and E the last; middle ones have neither.
          if (curNum == 0)
          {
            mRtpPacket.FuHeader.S = 1;
            mRtpPacket.FuHeader.E = 0;
          }
          else if (curNum < totalNum - 1)
          {
            mRtpPacket.FuHeader.S = 0;
            mRtpPacket.FuHeader.E = 0;
          }
          else if (curNum == totalNum - 1)
          {
            mRtpPacket.FuHeader.S = 0;
            mRtpPacket.FuHeader.E = 1;
          }

          mRtpPacket.encode(nalu.Data, offset, length);
          mSendThread.add(mRtpPacket);
          log.v(TAG, "pack(), " + mRtpPacket.toString());
        }
      }
    }

    /* Resend the SPS/PPS packets every mSpsInterval packed frames */
    mTotalSend++;
    // mTotalSend counts pack() calls; with the default of 10, the stored SPS/PPS follow every
    // tenth call's own packets.
    if (mTotalSend >= mSpsInterval)
    {
      sendSPSPPS();
      mTotalSend = 0;
    }
    // The input length is returned whatever the number of packets sent.
    return rtpPacket.getLength();
  }
  
  /**
   * Send the stored SPS/PPS pkts
   *
   */
  public void sendSPSPPS()
  {
    /* Send SPS pkt */
    if (mSpsBuffer != null)
    {
      // Uses the last packed timestamp, or 0 if pack() has not run yet; skipped while no SPS is
      // stored.
      mRtpPacket = createRtpVideoPacket(RtpPacketType.RTPPACKET_SPS, (byte)1, getSequNo(), mTimestamp, mSpsBuffer.length);
      mRtpPacket.encode(mSpsBuffer, 0, mSpsBuffer.length);
      mSendThread.add(mRtpPacket);
      log.v(TAG, "pack(), " + mRtpPacket.toString());
    }

    /* Send PPS pkt */
    if (mPpsBuffer != null)
    {
      mPacketType = RtpPacketType.RTPPACKET_PPS;
      mRtpPacket = createRtpVideoPacket(mPacketType, (byte)1, getSequNo(), mTimestamp, mPpsBuffer.length);
      mRtpPacket.encode(mPpsBuffer, 0, mPpsBuffer.length);
      mSendThread.add(mRtpPacket);
      log.v(TAG, "pack(), " + mRtpPacket.toString());
    }
  }
}
