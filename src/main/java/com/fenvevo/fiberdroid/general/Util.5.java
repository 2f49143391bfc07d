package com.fenvevo.fiberdroid.general;

import com.fenvevo.fiberdroid.global.G;

/**
 * Builds a file of Telcordia-named blocks from the trace held in G.OTDR. Every multi-byte integer
 * is written little-endian, low byte first.
 */
public class Util {

    /**
     * Assembles the Map block, the five parameter blocks and a trailing Cksum block into one
     * array. The five builders are called first because the map needs their lengths.
     */
    public static byte[] createTelcordiaFile() {
        byte[] gp = createTelcordiaGenParamsBlock();
        byte[] sp = createTelcordiaSupParamsBlock();
        byte[] fp = createTelcordiaFxdParamsBlock();
        byte[] ke = createTelcordiaKeyEventsBlock();
        byte[] dp = createTelcordiaDataPointsBlock();

        // 110 is the 102-byte Map block plus the 8-byte Cksum block (6 label bytes and a 2-byte
        // checksum). If either header changes, this constant must change with it.
        int length = gp.length+110+sp.length+fp.length+ke.length+dp.length;
        byte[] tlc = new byte[length];

        /* Map block */
        tlc[0] = (byte)0x4D;
        tlc[1] = (byte)0x61;
        tlc[2] = (byte)0x70;
        tlc[3] = (byte)0x00;
        tlc[4] = (byte)0xC8; // version 200
        tlc[5] = (byte)0x00;
        tlc[6] = (byte)0x66; // map block size 102
        tlc[7] = (byte)0x00;
        tlc[8] = (byte)0x00;
        tlc[9] = (byte)0x00;
        tlc[10] = (byte)0x07; // block count
        tlc[11] = (byte)0x00;

        /* GenParams parameters block labels */
        tlc[12] = (byte)0x47;
        tlc[13] = (byte)0x65;
        tlc[14] = (byte)0x6E;
        tlc[15] = (byte)0x50;
        tlc[16] = (byte)0x61;
        tlc[17] = (byte)0x72;
        tlc[18] = (byte)0x61;
        tlc[19] = (byte)0x6D;
        tlc[20] = (byte)0x73;
        tlc[21] = (byte)0x00;
        tlc[22] = (byte)0xC8;
        tlc[23] = (byte)0x00;
        // Each map entry is a label, version 200 and the block length as a 32-bit value. The
        // lengths must equal the arrays copied below, in the same order, or readers will look for
        // blocks at the wrong offsets.
        tlc[24] = (byte)gp.length;
        tlc[25] = (byte)(gp.length >> 8);
        tlc[26] = (byte)(gp.length >> 16);
        tlc[27] = (byte)(gp.length >> 24);

        /* SupParams parameters block labels */
        tlc[28] = (byte)0x53;
        tlc[29] = (byte)0x75;
        tlc[30] = (byte)0x70;
        tlc[31] = (byte)0x50;
        tlc[32] = (byte)0x61;
        tlc[33] = (byte)0x72;
        tlc[34] = (byte)0x61;
        tlc[35] = (byte)0x6D;
        tlc[36] = (byte)0x73;
        tlc[37] = (byte)0x00;
        tlc[38] = (byte)0xC8;
        tlc[39] = (byte)0x00;
        tlc[40] = (byte)sp.length;
        tlc[41] = (byte)(sp.length >> 8);
        tlc[42] = (byte)(sp.length >> 16);
        tlc[43] = (byte)(sp.length >> 24);

        /* FxdParams parameters block labels */
        tlc[44] = (byte)0x46;
        tlc[45] = (byte)0x78;
        tlc[46] = (byte)0x64;
        tlc[47] = (byte)0x50;
        tlc[48] = (byte)0x61;
        tlc[49] = (byte)0x72;
        tlc[50] = (byte)0x61;
        tlc[51] = (byte)0x6D;
        tlc[52] = (byte)0x73;
        tlc[53] = (byte)0x00;
        tlc[54] = (byte)0xC8;
        tlc[55] = (byte)0x00;
        tlc[56] = (byte)fp.length;
        tlc[57] = (byte)(fp.length >> 8);
        tlc[58] = (byte)(fp.length >> 16);
        tlc[59] = (byte)(fp.length >> 24);

        /* KeyEvents parameters block labels */
        tlc[60] = (byte)0x4B;
        tlc[61] = (byte)0x65;
        tlc[62] = (byte)0x79;
        tlc[63] = (byte)0x45;
        tlc[64] = (byte)0x76;
        tlc[65] = (byte)0x65;
        tlc[66] = (byte)0x6E;
        tlc[67] = (byte)0x74;
        tlc[68] = (byte)0x73;
        tlc[69] = (byte)0x00;
        tlc[70] = (byte)0xC8;
        tlc[71] = (byte)0x00;
        tlc[72] = (byte)ke.length;
        tlc[73] = (byte)(ke.length >> 8);
        tlc[74] = (byte)(ke.length >> 16);
        tlc[75] = (byte)(ke.length >> 24);

        /* DataPts parameters block labels */
        tlc[76] = (byte)0x44;
        tlc[77] = (byte)0x61;
        tlc[78] = (byte)0x74;
        tlc[79] = (byte)0x61;
        tlc[80] = (byte)0x50;
        tlc[81] = (byte)0x74;
        tlc[82] = (byte)0x73;
        tlc[83] = (byte)0x00;
        tlc[84] = (byte)0xC8;
        tlc[85] = (byte)0x00;
        tlc[86] = (byte)dp.length;
        tlc[87] = (byte)(dp.length >> 8);
        tlc[88] = (byte)(dp.length >> 16);
        tlc[89] = (byte)(dp.length >> 24);

        /* Cksum block labels */
        tlc[90] = (byte)0x43;
        tlc[91] = (byte)0x6B;
        tlc[92] = (byte)0x73;
        tlc[93] = (byte)0x75;
        tlc[94] = (byte)0x6D;
        tlc[95] = (byte)0x00;
        tlc[96] = (byte)0xC8;
        tlc[97] = (byte)0x00;
        // The Cksum size of 8 covers its 6-byte label plus the 2 checksum bytes written at the
        // very end.
        tlc[98] = (byte)0x8;
        tlc[99] = (byte)0x0;
        tlc[100] = (byte)0x0;
        tlc[101] = (byte)0x0;

        /* Parameter block data */
        int index = 102;
        // The copy order must match the order of the map entries above. Data starts at 102 because
        // that is the Map block size written at tlc[6].
        for(int i = 0; i < gp.length; i++) {
            tlc[index++] = gp[i];
        }
        for(int i = 0; i < sp.length; i++) {
            tlc[index++] = sp[i];
        }
        for(int i = 0; i < fp.length; i++) {
            tlc[index++] = fp[i];
        }
        for(int i = 0; i < ke.length; i++) {
            tlc[index++] = ke[i];
        }
        for(int i = 0; i < dp.length; i++) {
            tlc[index++] = dp[i];
        }

        /* Cksum block data */
        tlc[index++] = (byte)0x43;
        tlc[index++] = (byte)0x6B;
        tlc[index++] = (byte)0x73;
        tlc[index++] = (byte)0x75;
        tlc[index++] = (byte)0x6D;
        tlc[index++] = (byte)0x00;

        /* Checksum with generating polynomial 0x1021, seeded with 0xFFFF,
           fed with the whole file followed by two zero bytes */
        int InitialCode = 0xFFFF;
        int GeneratingPolynomial = 0x1021;

        // The loop reads every slot of tlc, including the last two. Those are still zero at this
        // point because the checksum has not been stored yet.
        int BytePtr = 0;
        int ch = tlc[BytePtr++];
        int ZeroBytes = 0;

        do{
            for (int i=0;i<8;i++) {
                byte Shift = (byte)(ch >> 7);
                if ((InitialCode >> 15) == 1) {
                    InitialCode = ((InitialCode << 1) + Shift) ^ GeneratingPolynomial;
                } else {
                    InitialCode = (InitialCode << 1) + Shift;
                }
                ch <<= 1;
            }
            if (BytePtr < tlc.length)
                ch = tlc[BytePtr++];
            else {
                // After the array is exhausted, two more zero bytes are fed in before the result
                // is stored.
                if(ZeroBytes == 2) {
                    // Here index equals tlc.length - 2. The checksum fills the last two slots, low
                    // byte first, so it must be computed after every other byte is in place.
                    tlc[index++] = (byte) InitialCode;
                    tlc[index++] = (byte) (InitialCode >> 8);
                    break;
                }
                ch = 0;
                ZeroBytes++;
            }
        } while(true);

        return tlc;
    }

    /**
     * Builds the KeyEvents block, one record per entry in G.OTDR.events, in list order.
     */
    public static byte[] createTelcordiaKeyEventsBlock() {
        // The capacity is fixed. Each event takes 86 bytes plus its comment and terminator, with
        // 12 header and 22 trailer bytes around them. Anything larger throws
        // ArrayIndexOutOfBoundsException.
        byte[] ke = new byte[10000];
        int EventIndex;
        short Loss;
        short NumberOfKeyEvents = (short)G.OTDR.events.size();
        byte[] EventInfo = new byte[6];
        short AttenuationCoefficient;
        int i, j, KeIndex;
        int BlockSize;
        byte[] FinalSizeArray;

        // The coefficient depends only on the wavelength. Any wavelength not listed gets 340, the
        // same as 1310 and 1490.
        if(G.OTDR.wavelength == 850)
            AttenuationCoefficient = 3000;
        else if(G.OTDR.wavelength == 1300)
            AttenuationCoefficient = 700;
        else if(G.OTDR.wavelength == 1310)
            AttenuationCoefficient = 340;
        else if(G.OTDR.wavelength == 1490)
            AttenuationCoefficient = 340;
        else if(G.OTDR.wavelength == 1550)
            AttenuationCoefficient = 200;
        else if(G.OTDR.wavelength == 1625)
            AttenuationCoefficient = 200;
        else
            AttenuationCoefficient = 340;

        ke[0] = 0x4B;
        ke[1] = 0x65;
        ke[2] = 0x79;
        ke[3] = 0x45;
        ke[4] = 0x76;
        ke[5] = 0x65;
        ke[6] = 0x6E;
        ke[7] = 0x74;
        ke[8] = 0x73;
        ke[9] = 0x00;
        KeIndex = 10;

        /* Number of events */
        ke[KeIndex++] = (byte)(NumberOfKeyEvents);
        ke[KeIndex++] = (byte)(NumberOfKeyEvents >> 8);

        /* Event list */
        for(i=0; i<NumberOfKeyEvents; i++) {
            // Event numbers are 1-based.
            ke[KeIndex++] = (byte)(i+1);
            ke[KeIndex++] = (byte)((i+1) >> 8);

            /* Event position as 100 ps time */
            EventIndex = get100psTimeFromIndex(G.OTDR.events.get(i).Index);
            ke[KeIndex++] = (byte)(EventIndex);
            ke[KeIndex++] = (byte)(EventIndex >> 8);
            ke[KeIndex++] = (byte)(EventIndex >> 16);
            ke[KeIndex++] = (byte)(EventIndex >> 24);

            /* Event attenuation coefficient */
            ke[KeIndex++] = (byte)AttenuationCoefficient;
            ke[KeIndex++] = (byte)(AttenuationCoefficient >> 8);

            /* Event loss */
            Loss = 32767;
            // Loss is stored in thousandths of a dB, so "0.35" becomes 350. A string that does not
            // parse leaves 32767. The cast to short wraps values beyond ±32.767 dB.
            try {
                Loss = (short)Math.round(Float.valueOf(G.OTDR.events.get(i).Loss) * 1000.0f);
            } catch (NumberFormatException e) {
            }
            ke[KeIndex++] = (byte)Loss;
            ke[KeIndex++] = (byte)(Loss >> 8);

            /* Event reflectivity is not supported! */
            ke[KeIndex++] = (byte)0;
            ke[KeIndex++] = (byte)0;
            ke[KeIndex++] = (byte)0;
            ke[KeIndex++] = (byte)0;

            /* Event Type */
            short len = (short)(G.OTDR.events.get(i).Type.length());
            // Type takes the first 6 characters, padded with zero bytes. Each char keeps only its
            // low 8 bits.
            if(len > 0)
                EventInfo[0] = (byte)G.OTDR.events.get(i).Type.charAt(0);
            else
                EventInfo[0] = 0x00;
            if(len > 1)
                EventInfo[1] = (byte)G.OTDR.events.get(i).Type.charAt(1);
            else
                EventInfo[1] = 0x00;
            if(len > 2)
                EventInfo[2] = (byte)G.OTDR.events.get(i).Type.charAt(2);
            else
                EventInfo[2] = 0x00;
            if(len > 3)
                EventInfo[3] = (byte)G.OTDR.events.get(i).Type.charAt(3);
            else
                EventInfo[3] = 0x00;
            if(len > 4)
                EventInfo[4] = (byte)G.OTDR.events.get(i).Type.charAt(4);
            else
                EventInfo[4] = 0x00;
            if(len > 5)
                EventInfo[5] = (byte)G.OTDR.events.get(i).Type.charAt(5);
            else
                EventInfo[5] = 0x00;
            ke[KeIndex++] = EventInfo[0];
            ke[KeIndex++] = EventInfo[1];
            ke[KeIndex++] = EventInfo[2];
            ke[KeIndex++] = EventInfo[3];
            ke[KeIndex++] = EventInfo[4];
            ke[KeIndex++] = EventInfo[5];

            // "LS" followed by 20 zero bytes
            ke[KeIndex++] = 0x4C;
            ke[KeIndex++] = 0x53;
            ke[KeIndex++] = 0x0;
            ke[KeIndex++] = 0x0;
            ke[KeIndex++] = 0x0;
            ke[KeIndex++] = 0x0;
            ke[KeIndex++] = 0x0;
            ke[KeIndex++] = 0x0;
            ke[KeIndex++] = 0x0;
            ke[KeIndex++] = 0x0;
            ke[KeIndex++] = 0x0;
            ke[KeIndex++] = 0x0;
            ke[KeIndex++] = 0x0;
            ke[KeIndex++] = 0x0;
            ke[KeIndex++] = 0x0;
            ke[KeIndex++] = 0x0;
            ke[KeIndex++] = 0x0;
            ke[KeIndex++] = 0x0;
            ke[KeIndex++] = 0x0;
            ke[KeIndex++] = 0x0;
            ke[KeIndex++] = 0x0;
            ke[KeIndex++] = 0x0;

            // Event comment: "42", then Pass or Fail
            ke[KeIndex++] = 0x34;
            ke[KeIndex++] = 0x32;
            if(G.OTDR.events.get(i).Pass) {
                ke[KeIndex++] = 0x50;
                ke[KeIndex++] = 0x61;
                ke[KeIndex++] = 0x73;
                ke[KeIndex++] = 0x73;
                ke[KeIndex++] = 0x2C;
                ke[KeIndex++] = 0x20;
            }
            else {
                ke[KeIndex++] = 0x46;
                ke[KeIndex++] = 0x61;
                ke[KeIndex++] = 0x69;
                ke[KeIndex++] = 0x6C;
                ke[KeIndex++] = 0x2C;
                ke[KeIndex++] = 0x20;
            }

            // Two point loss then comma 0x2C
            String TwoPoint = G.OTDR.events.get(i).TwoPoint;
            len = (short)TwoPoint.length();
            ke[KeIndex++] = 0x32; // 2
            ke[KeIndex++] = 0x2D; // -
            ke[KeIndex++] = 0x50; // P
            ke[KeIndex++] = 0x6F; // o
            ke[KeIndex++] = 0x69; // i
            ke[KeIndex++] = 0x6E; // n
            ke[KeIndex++] = 0x74; // t
            ke[KeIndex++] = 0x20; //
            ke[KeIndex++] = 0x3D; // =
            ke[KeIndex++] = 0x20;
            // The two-point value takes exactly 7 characters: longer strings are cut and shorter
            // ones are padded with spaces. DbKm below follows the same rule.
            if (len > 0)
                ke[KeIndex++] = (byte) TwoPoint.charAt(0);
            else
                ke[KeIndex++] = 0x20;
            if (len > 1)
                ke[KeIndex++] = (byte) TwoPoint.charAt(1);
            else
                ke[KeIndex++] = 0x20;
            if (len > 2)
                ke[KeIndex++] = (byte) TwoPoint.charAt(2);
            else
                ke[KeIndex++] = 0x20;
            if (len > 3)
                ke[KeIndex++] = (byte) TwoPoint.charAt(3);
            else
                ke[KeIndex++] = 0x20;
            if (len > 4)
                ke[KeIndex++] = (byte) TwoPoint.charAt(4);
            else
                ke[KeIndex++] = 0x20;
            if (len > 5)
                ke[KeIndex++] = (byte) TwoPoint.charAt(5);
            else
                ke[KeIndex++] = 0x20;
            if (len > 6)
                ke[KeIndex++] = (byte) TwoPoint.charAt(6);
            else
                ke[KeIndex++] = 0x20;
            ke[KeIndex++] = 0x2C;
            ke[KeIndex++] = 0x20;

            // Event dB/Km then comma 0x2C
            String DbKm = G.OTDR.events.get(i).DbKm;
            len = (short)DbKm.length();
            ke[KeIndex++] = 0x64; // d
            ke[KeIndex++] = 0x42; // B
            ke[KeIndex++] = 0x2F; // /
            ke[KeIndex++] = 0x4B; // K
            ke[KeIndex++] = 0x6D; // m
            ke[KeIndex++] = 0x20; //
            ke[KeIndex++] = 0x3D; // =
            ke[KeIndex++] = 0x20;
            if (len > 0)
                ke[KeIndex++] = (byte) DbKm.charAt(0);
            else
                ke[KeIndex++] = 0x20;
            if (len > 1)
                ke[KeIndex++] = (byte) DbKm.charAt(1);
            else
                ke[KeIndex++] = 0x20;
            if (len > 2)
                ke[KeIndex++] = (byte) DbKm.charAt(2);
            else
                ke[KeIndex++] = 0x20;
            if (len > 3)
                ke[KeIndex++] = (byte) DbKm.charAt(3);
            else
                ke[KeIndex++] = 0x20;
            if (len > 4)
                ke[KeIndex++] = (byte) DbKm.charAt(4);
            else
                ke[KeIndex++] = 0x20;
            if (len > 5)
                ke[KeIndex++] = (byte) DbKm.charAt(5);
            else
                ke[KeIndex++] = 0x20;
            if (len > 6)
                ke[KeIndex++] = (byte) DbKm.charAt(6);
            else
                ke[KeIndex++] = 0x20;
            ke[KeIndex++] = 0x2C;
            ke[KeIndex++] = 0x20;

            // Comment; if no comment, then insert 0
            int CommentLen = G.OTDR.events.get(i).Comment.length();
            // An empty comment still writes one zero byte, so the record never ends without a
            // terminator.
            if(CommentLen == 0) {
                ke[KeIndex++] = 0x0;
            }
            else {
                for(j=0; j<CommentLen; j++) {
                    ke[KeIndex++] = (byte)G.OTDR.events.get(i).Comment.charAt(j);
                }
                // A zero is appended only when the comment does not already end with a zero char.
                if(G.OTDR.events.get(i).Comment.charAt(j-1) != 0)
                    ke[KeIndex++] = 0x0;
            }

        }

        // Trailing zero bytes at end of KeyEvents block
        ke[KeIndex++] = 0x0;
        ke[KeIndex++] = 0x0;
        ke[KeIndex++] = 0x0;
        ke[KeIndex++] = 0x0;
        ke[KeIndex++] = 0x0;
        ke[KeIndex++] = 0x0;
        ke[KeIndex++] = 0x0;
        ke[KeIndex++] = 0x0;
        ke[KeIndex++] = 0x0;
        ke[KeIndex++] = 0x0;
        ke[KeIndex++] = 0x0;
        ke[KeIndex++] = 0x0;
        ke[KeIndex++] = 0x0;
        ke[KeIndex++] = 0x0;
        ke[KeIndex++] = 0x0;
        ke[KeIndex++] = 0x0;
        ke[KeIndex++] = 0x0;
        ke[KeIndex++] = 0x0;
        ke[KeIndex++] = 0x0;
        ke[KeIndex++] = 0x0;
        ke[KeIndex++] = 0x0;
        ke[KeIndex++] = 0x0;

        // The copy stops one byte short of KeIndex. The returned block therefore ends with 21 of
        // the 22 zero bytes written above.
        BlockSize = KeIndex - 1;
        FinalSizeArray = new byte[BlockSize];
        for(i = 0; i<KeIndex-1; i++)
            FinalSizeArray[i] = ke[i];

        return FinalSizeArray;
    }

    /**
     * Builds the DataPts block from G.OTDR.data, skipping the samples before zeroMeterOffset.
     */
    public static byte[] createTelcordiaDataPointsBlock() {
        int index;
        int i;
        int ShortDataPoint = 0;
        // The array is sized for all dataPoints, but only dataPoints - zeroMeterOffset samples are
        // written. Any remaining bytes stay zero and still count toward dp.length in the map.
        byte[] dp = new byte[20+G.OTDR.dataPoints*2];
        // If zeroMeterOffset exceeds dataPoints, this is negative and the loop writes no samples.
        int NumberOfDataPts = G.OTDR.dataPoints - G.OTDR.zeroMeterOffset;

        dp[0] = 'D';
        dp[1] = 'a';
        dp[2] = 't';
        dp[3] = 'a';
        dp[4] = 'P';
        dp[5] = 't';
        dp[6] = 's';
        dp[7] = '\0';
        dp[8] = (byte)NumberOfDataPts;
        dp[9] = (byte)(NumberOfDataPts>>8);
        dp[10] = (byte)(NumberOfDataPts>>16);
        dp[11] = (byte)(NumberOfDataPts>>24);
        // The point count is written twice: once as the total, and again as the count for the
        // single scale factor given at [12].
        dp[12] = 1;
        dp[13] = 0;
        dp[14] = (byte)NumberOfDataPts;
        dp[15] = (byte)(NumberOfDataPts>>8);
        dp[16] = (byte)(NumberOfDataPts>>16);
        dp[17] = (byte)(NumberOfDataPts>>24);
        dp[18] = (byte)-24; // WORD 1000
        dp[19] = 3;
        index = 20;
        for(i = G.OTDR.zeroMeterOffset; i < G.OTDR.dataPoints; i++) {
            // we format the data point in times 1000*dB
            ShortDataPoint = (int)((40.0f - G.OTDR.data[i]) * 1000.0f);
            // Each sample is stored as (40 - value) × 1000 in 16 bits. For example, 12.5 becomes
            // 27500. Results above 65535 or below zero keep only their low 16 bits.
            dp[index++] = (byte)ShortDataPoint;
            dp[index++] = (byte)(ShortDataPoint>>8);
        }

        return dp;
    }

}
