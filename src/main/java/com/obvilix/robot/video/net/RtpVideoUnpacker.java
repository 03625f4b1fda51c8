package com.obvilix.robot.video.net;

import com.obvilix.robot.video.codec.IDecoder;
import com.obvilix.robot.video.comm.log;
import com.obvilix.robot.video.command.IData;
import com.obvilix.robot.video.rtp.NaluAssembler;
import com.obvilix.robot.video.rtp.RtpPacket;
import com.obvilix.robot.video.rtp.RtpPacketType;
import com.obvilix.robot.video.rtp.RtpVideoPacket;

/**
 * Rebuilds NAL units from received RTP packets and returns one copy per completed unit.
 */
public class RtpVideoUnpacker
    implements IRtpUnpacker
{
  private static final String TAG = "RtpVideoUnpacker";

  private NaluAssembler mNaluAssembler = new NaluAssembler();

  private IDecoder mDecoder;
  private short mPreRtpSequNo;
  private int mPacketIndex = 0;

  @Override
  public void setDecoder(IDecoder decoder)
  {
    this.mDecoder = decoder;
  }

  @Override
  public IData unpack(RtpPacket rtpPacket)
  {
    RtpVideoPacket rtpVideoPacket = (RtpVideoPacket)rtpPacket;
    RtpPacketType pktType = rtpVideoPacket.getRtpPacketType();
    // The gap check is skipped until a first packet is taken. On a gap, only keyframe packets that are
    // unfragmented or start a fragment pass. Dropped packets do not update mPreRtpSequNo, so later
    // packets keep failing this check until such a keyframe packet arrives.
    if (mPacketIndex > 0 && !rtpVideoPacket.isNextRtpPacket(mPreRtpSequNo))
    {
      /* if this packet is a keyframe, we need check it is complete keyframe packet */
      if (rtpVideoPacket.isIFrame())
      {
        if (pktType == RtpPacketType.RTPPACKET_FRAGMENTATION
        && rtpVideoPacket.getFuhStartBit() != 1)
        {
          mNaluAssembler.clear();
          if (mDecoder != null)
          {
            mDecoder.reset();
          }
          log.d(TAG, "because lost sequNo=" + RtpPacket.getNextSequNo(mPreRtpSequNo) + ", so drop SequNo=" + rtpVideoPacket.getRtpSequNo());
          return null;
        }
      }
      else
      {
        mNaluAssembler.clear();
        if (mDecoder != null)
        {
          mDecoder.reset();
        }
        log.d(TAG, "because lost sequNo=" + RtpPacket.getNextSequNo(mPreRtpSequNo) + ", so drop SequNo=" + rtpVideoPacket.getRtpSequNo());
        return null;
      }
    }

    /* Drop all packets received before the first SPS/PPS */
    if (mPacketIndex == 0 && pktType != RtpPacketType.RTPPACKET_SPS && pktType != RtpPacketType.RTPPACKET_PPS)
    {
      return null;
    }

    mPacketIndex++;
    mPreRtpSequNo = rtpVideoPacket.getRtpSequNo();
    switch (pktType)
    {
      case RTPPACKET_SPS:
      case RTPPACKET_PPS:
      case RTPPACKET_SINGLENALU:
      {
        mNaluAssembler.addSingleNalu(rtpVideoPacket);
        // A copy is returned so the assembler's buffer can be reused for the next unit.
        return RtpPacket.createCopy(
            mNaluAssembler.getPayloadType(),
            mNaluAssembler.getSSRC(),
            mNaluAssembler.getSequNo(),
            mNaluAssembler.getTimestamp(),
            mNaluAssembler.getData(),
            mNaluAssembler.getOffset(),
            mNaluAssembler.getLength());
      }
      // Aggregation packets produce no output.
      case RTPPACKET_AGGREGATION:
        break;
      case RTPPACKET_FRAGMENTATION:
      {
        mNaluAssembler.addFragmentation(rtpVideoPacket);
        if (mNaluAssembler.isNaluEnd())
        {
          return RtpPacket.createCopy(
              mNaluAssembler.getPayloadType(),
              mNaluAssembler.getSSRC(),
              mNaluAssembler.getSequNo(),
              mNaluAssembler.getTimestamp(),
              mNaluAssembler.getData(),
              mNaluAssembler.getOffset(),
              mNaluAssembler.getLength());
        }
        break;
      }
      default:
        log.e(TAG, "Error rtp packet type, pktType: " + pktType);
        break;
    }
    return null;
  }
}
