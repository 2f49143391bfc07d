package com.fenvevo.fiberdroid.general;
import com.fenvevo.fiberdroid.global.G;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Static helpers that build the blocks of a Telcordia SR-4731 trace file from G.OTDR state and
 * save it to disk.
 */
public class Util {

	/**
	 * Assembles a complete SR-4731 file image: map, GenParams, SupParams, FxdParams, KeyEvents,
	 * DataPts, then Cksum. FxdParams and DataPts come from the _Live builders.
	 */
	public static byte[] createTelcordiaFile_Live() {
		byte[] GenParams = createTelcordiaGenParamsBlock();
		byte[] SupParams = createTelcordiaSupParamsBlock();
		byte[] FxdParams = createTelcordiaFxdParamsBlock_Live();
		byte[] KeyEvents = createTelcordiaKeyEventsBlock();
		byte[] AD = createTelcordiaDataPointsBlock_Live();
		// The 110 is the fixed header. It is a 102-byte map (12 bytes for the Map entry, 16 each
		// for GenParams, SupParams, FxdParams and KeyEvents, 14 for DataPts, 12 for Cksum) plus
		// the 8-byte Cksum block (6-byte name, 2-byte CRC). Adding or renaming a block changes
		// this total, the map length and the block count together.
		byte[] fileToReturn = new byte[110 + GenParams.length
				+ SupParams.length + FxdParams.length + KeyEvents.length
				+ AD.length];
		int i = 0;
		fileToReturn[i++] = (byte) 0x4D; // Magic Byte -- M
		fileToReturn[i++] = (byte) 0x61; // Magic Byte -- a
		fileToReturn[i++] = (byte) 0x70; // Magic Byte -- p
		fileToReturn[i++] = (byte) 0x00; // Magic Byte -- null
		fileToReturn[i++] = (byte) 0xC8; // Update Revision
		fileToReturn[i++] = (byte) 0x00; // Update Revision
		// 0x66 is 102, the map size summed above. It is written by hand, so it does not follow
		// changes to the entries below.
		fileToReturn[i++] = (byte) 0x66; // Map Block Length
		fileToReturn[i++] = (byte) 0x00; // Map Block Length
		fileToReturn[i++] = (byte) 0x00; // Map Block Length
		fileToReturn[i++] = (byte) 0x00; // Map Block Length
		// Seven counts the Map block itself plus the six blocks that follow it.
		fileToReturn[i++] = (byte) 0x07; // Number of Blocks
		fileToReturn[i++] = (byte) 0x00; // Number of Blocks
		fileToReturn[i++] = (byte) 0x47; // G -- Begin ASCII Block ID
		fileToReturn[i++] = (byte) 0x65; // e
		fileToReturn[i++] = (byte) 0x6E; // n
		fileToReturn[i++] = (byte) 0x50; // P
		fileToReturn[i++] = (byte) 0x61; // a
		fileToReturn[i++] = (byte) 0x72; // r
		fileToReturn[i++] = (byte) 0x61; // a
		fileToReturn[i++] = (byte) 0x6D; // m
		fileToReturn[i++] = (byte) 0x73; // s -- End ASCII Block ID
		fileToReturn[i++] = (byte) 0x00; // Null-terminator
		fileToReturn[i++] = (byte) 0xC8; // Update Revision
		fileToReturn[i++] = (byte) 0x00; // Update Revision
		// Lengths and counts in this format are little-endian. Each map length must equal the size
		// of the matching block copied below.
		fileToReturn[i++] = (byte) (GenParams.length & 0xFF); // Length
		fileToReturn[i++] = (byte) ((GenParams.length >> 8) & 0xFF); // Length
		fileToReturn[i++] = (byte) ((GenParams.length >> 16) & 0xFF); // Length
		fileToReturn[i++] = (byte) ((GenParams.length >> 24) & 0xFF); // Length
		fileToReturn[i++] = (byte) 0x53; // S -- Begin ASCII Block ID
		fileToReturn[i++] = (byte) 0x75; // u
		fileToReturn[i++] = (byte) 0x70; // p
		fileToReturn[i++] = (byte) 0x50; // P
		fileToReturn[i++] = (byte) 0x61; // a
		fileToReturn[i++] = (byte) 0x72; // r
		fileToReturn[i++] = (byte) 0x61; // a
		fileToReturn[i++] = (byte) 0x6D; // m
		fileToReturn[i++] = (byte) 0x73; // s -- End ASCII Block ID
		fileToReturn[i++] = (byte) 0x00; // Null-terminator
		fileToReturn[i++] = (byte) 0xC8; // Update Revision
		fileToReturn[i++] = (byte) 0x00; // Update Revision
		fileToReturn[i++] = (byte) (SupParams.length & 0xFF); // Length
		fileToReturn[i++] = (byte) ((SupParams.length >> 8) & 0xFF); // Length
		fileToReturn[i++] = (byte) ((SupParams.length >> 16) & 0xFF); // Length
		fileToReturn[i++] = (byte) ((SupParams.length >> 24) & 0xFF); // Length
		fileToReturn[i++] = (byte) 0x46; // F -- Begin ASCII Block ID
		fileToReturn[i++] = (byte) 0x78; // x
		fileToReturn[i++] = (byte) 0x64; // d
		fileToReturn[i++] = (byte) 0x50; // P
		fileToReturn[i++] = (byte) 0x61; // a
		fileToReturn[i++] = (byte) 0x72; // r
		fileToReturn[i++] = (byte) 0x61; // a
		fileToReturn[i++] = (byte) 0x6D; // m
		fileToReturn[i++] = (byte) 0x73; // s -- End ASCII Block ID
		fileToReturn[i++] = (byte) 0x00; // Null-terminator
		fileToReturn[i++] = (byte) 0xC8; // Update Revision
		fileToReturn[i++] = (byte) 0x00; // Update Revision
		fileToReturn[i++] = (byte) (FxdParams.length & 0xFF); // Length
		fileToReturn[i++] = (byte) ((FxdParams.length >> 8) & 0xFF); // Length
		fileToReturn[i++] = (byte) ((FxdParams.length >> 16) & 0xFF); // Length
		fileToReturn[i++] = (byte) ((FxdParams.length >> 24) & 0xFF); // Length
		fileToReturn[i++] = (byte) 0x4B; // K -- Begin ASCII Block ID
		fileToReturn[i++] = (byte) 0x65; // e
		fileToReturn[i++] = (byte) 0x79; // y
		fileToReturn[i++] = (byte) 0x45; // E
		fileToReturn[i++] = (byte) 0x76; // v
		fileToReturn[i++] = (byte) 0x65; // e
		fileToReturn[i++] = (byte) 0x6E; // n
		fileToReturn[i++] = (byte) 0x74; // t
		fileToReturn[i++] = (byte) 0x73; // s -- End ASCII Block ID
		fileToReturn[i++] = (byte) 0x00; // Null-terminator
		fileToReturn[i++] = (byte) 0xC8; // Update Revision
		fileToReturn[i++] = (byte) 0x00; // Update Revision
		fileToReturn[i++] = (byte) (KeyEvents.length & 0xFF); // Length
		fileToReturn[i++] = (byte) ((KeyEvents.length >> 8) & 0xFF); // Length
		fileToReturn[i++] = (byte) ((KeyEvents.length >> 16) & 0xFF); // Length
		fileToReturn[i++] = (byte) ((KeyEvents.length >> 24) & 0xFF); // Length
		fileToReturn[i++] = (byte) 0x44; // D -- Begin ASCII Block ID
		fileToReturn[i++] = (byte) 0x61; // a
		fileToReturn[i++] = (byte) 0x74; // t
		fileToReturn[i++] = (byte) 0x61; // a
		fileToReturn[i++] = (byte) 0x50; // P
		fileToReturn[i++] = (byte) 0x74; // t
		fileToReturn[i++] = (byte) 0x73; // s -- End ASCII Block ID
		fileToReturn[i++] = (byte) 0x00; // Null-terminator
		fileToReturn[i++] = (byte) 0xC8; // Update Revision
		fileToReturn[i++] = (byte) 0x00; // Update Revision
		fileToReturn[i++] = (byte) (AD.length & 0xFF); // Length
		fileToReturn[i++] = (byte) ((AD.length >> 8) & 0xFF); // Length
		fileToReturn[i++] = (byte) ((AD.length >> 16) & 0xFF); // Length
		fileToReturn[i++] = (byte) ((AD.length >> 24) & 0xFF); // Length
		fileToReturn[i++] = (byte) 0x43; // C -- Begin ASCII Block ID
		fileToReturn[i++] = (byte) 0x6B; // k
		fileToReturn[i++] = (byte) 0x73; // s
		fileToReturn[i++] = (byte) 0x75; // u
		fileToReturn[i++] = (byte) 0x6D; // m -- End ASCII Block ID
		fileToReturn[i++] = (byte) 0x00; // Null-terminator
		fileToReturn[i++] = (byte) 0xC8; // Update Revision
		fileToReturn[i++] = (byte) 0x00; // Update Revision
		fileToReturn[i++] = (byte) 0x08; // Length of the Cksum block (8 bytes)
		fileToReturn[i++] = (byte) 0x00; // Zeros
		fileToReturn[i++] = (byte) 0x00; // Zeros
		fileToReturn[i++] = (byte) 0x00; // Zeros

		// The map stores lengths but no offsets, so the blocks must be copied in exactly the order
		// the map lists them.
		for (int m = 0; m < GenParams.length; m++)
			fileToReturn[i++] = GenParams[m];

		for (int m = 0; m < SupParams.length; m++)
			fileToReturn[i++] = SupParams[m];

		for (int m = 0; m < FxdParams.length; m++)
			fileToReturn[i++] = FxdParams[m];

		for (int m = 0; m < KeyEvents.length; m++)
			fileToReturn[i++] = KeyEvents[m];

		for (int m = 0; m < AD.length; m++)
			fileToReturn[i++] = AD[m];

		fileToReturn[i++] = (byte) 0x43; // C -- Begin ASCII Block ID
		fileToReturn[i++] = (byte) 0x6B; // k
		fileToReturn[i++] = (byte) 0x73; // s
		fileToReturn[i++] = (byte) 0x75; // u
		fileToReturn[i++] = (byte) 0x6D; // m -- End ASCII Block ID
		fileToReturn[i++] = (byte) 0x00; // Null-terminator

		// Now we create the checksum over the whole file (its last two bytes
		// still zero), followed by two extra zero bytes
		byte[] data = fileToReturn;

		// CRC-16 with polynomial 0x1021 (4129) and initial value 0xFFFF, fed most significant bit
		// first.
		int crc16 = 65535;
		int bWalk = 0;
		// data always holds at least 110 bytes, so reading the first byte before the loop cannot
		// fail.
		int B = data[bWalk++];
		int zeroBytes = 0;

		int cCRCPoly = 4129;// x^16+x^12+x^5+1

		while (true) {
			for (int b = 0; b < 8; b++) { // check each bit in the byte
				byte cit = (byte) (B >> 7);
				if ((crc16 >> 15) == 1) // check the first bit of the
										// previous result to see if it's
										// set. (16 bit)
					crc16 = (crc16 << 1) + cit ^ cCRCPoly; // if it's set,
															// we'll xor the
															// result with
															// the
															// generator
				else
					crc16 = (crc16 << 1) + cit;
				B <<= 1;
			}
			// After the last file byte, two zero bytes are fed in before the loop stops.
			if (bWalk < data.length) {
				B = data[bWalk++];
			} else {
				if (zeroBytes == 2)
					break;
				B = 0;
				zeroBytes++;
			}
		}

		// The checksum is stored low byte first, into the two bytes that were still zero while it
		// was computed. It must be written last, because those bytes are part of its own input.
		byte[] checksum = {
				(byte) (crc16 & 0x00FF),
				(byte) ((crc16 >> 8) & 0x00FF) };

		// Here i equals fileToReturn.length - 2, so these two writes fill the array exactly.
		fileToReturn[i++] = checksum[0];
		fileToReturn[i++] = checksum[1];

		return fileToReturn;
	}

	/**
	 * Builds the DataPts block from samples zeroMeterOffset to dataPoints - 1 of G.OTDR.file;
	 * samples before zeroMeterOffset are dropped. Requires zeroMeterOffset <= dataPoints,
	 * otherwise the array size is negative and allocation throws.
	 */
	public static byte[] createTelcordiaDataPointsBlock_Live() {
		int undeletedDataPoints = (G.OTDR.dataPoints - G.OTDR.zeroMeterOffset);
		// 20 header bytes (8 name, 4 count, 2 scale-factor count, 4 count, 2 scale factor) plus
		// two bytes per kept sample.
		byte[] block = new byte[20 + undeletedDataPoints * 2];

		int numDataPointsFull = undeletedDataPoints;
		int numDataPoints = numDataPointsFull - 20;
		int i = 0;
		block[i++] = (byte) 0x44; // Begin ASCII Name -- D
		block[i++] = (byte) 0x61; // a
		block[i++] = (byte) 0x74; // t
		block[i++] = (byte) 0x61; // a
		block[i++] = (byte) 0x50; // P
		block[i++] = (byte) 0x74; // t
		block[i++] = (byte) 0x73; // s -- End Name
		block[i++] = (byte) 0x00; // Null-terminator

		block[i++] = (byte) (numDataPoints & 0xFF); // Num Data Points
		block[i++] = (byte) ((numDataPoints >> 8) & 0xFF); // Num Data Points
		block[i++] = (byte) ((numDataPoints >> 16) & 0xFF); // Num Data Points
		block[i++] = (byte) ((numDataPoints >> 24) & 0xFF); // Num Data Points
		block[i++] = (byte) 0x01; // Number of Scale Factors -- One section
		block[i++] = (byte) 0x00; // Number of Scale Factors -- One section

		// First Section Information
		block[i++] = (byte) (numDataPoints & 0xFF); // Num data points -- one
													// section
		block[i++] = (byte) ((numDataPoints >> 8) & 0xFF); // Num data points --
															// one section
		block[i++] = (byte) ((numDataPoints >> 16) & 0xFF); // Num data points
															// -- one section
		block[i++] = (byte) ((numDataPoints >> 24) & 0xFF); // Num data points
															// -- one section

		block[i++] = (byte) 0xE8; // Scale Factor (x 1000) -- one
									// section
		block[i++] = (byte) 0x03; // Scale Factor (x 1000) -- one
									// section

		// Values
		for (int m = G.OTDR.zeroMeterOffset; m < G.OTDR.dataPoints; m++) {
			final float dB = G.OTDR.file[m];
			// Stored value is (40 - dB) in thousandths: 12.5 dB gives 27500, written as 0x6C 0x6B.
			// The cast truncates toward zero. Only the low 16 bits are kept, so dB above 40 or
			// below -25.535 does not survive.
			final int dB1K = (int) ((40f - dB) * 1000);
			block[i++] = (byte) (dB1K & 0xFF);
			block[i++] = (byte) ((dB1K >> 8) & 0xFF);
		}
		
		return block;

	}


	/**
	 * Builds the fixed 92-byte FxdParams block. Every offset below is absolute, so inserting a
	 * field means shifting all later offsets by hand.
	 */
	public static byte[] createTelcordiaFxdParamsBlock_Live() {
		byte[] block = new byte[92];
		// Wavelength is stored times ten, e.g. 1550 becomes 15500.
		short wavelength = (short) (G.OTDR.wavelength * 10);
		short pulsewidth = (short) (G.OTDR.pulseWidth);
		// Data Block ID -- FxdParams
		block[0] = (byte) 0x46; // Begin ASCII Name -- F
		block[1] = (byte) 0x78; // x
		block[2] = (byte) 0x64; // d
		block[3] = (byte) 0x50; // P
		block[4] = (byte) 0x61; // a
		block[5] = (byte) 0x72; // r
		block[6] = (byte) 0x61; // a
		block[7] = (byte) 0x6D; // m
		block[8] = (byte) 0x73; // s -- End ASCII Name
		block[9] = (byte) 0x00; // Null-terminator

		// Bytes 10-13 stay zero. Bytes 14-15 also stay zero when distanceUnit is not 0, 1 or 2.
		block[10] = (byte) 0x00;
		block[11] = (byte) 0x00;
		block[12] = (byte) 0x00;
		block[13] = (byte) 0x00;

		/*
		 * Distance Units -- Starts At byte 14 (from the beginning of the block)
		 * unit 0: "km" 0x6b 0x6d, unit 1: "kf" 0x6b 0x66, unit 2: "mi" 0x6d 0x69
		 */
		if (G.OTDR.distanceUnit == 0) {
			block[14] = (byte) 0x6b;
			block[15] = (byte) 0x6d;
		} else if (G.OTDR.distanceUnit == 1) {
			block[14] = (byte) 0x6b;
			block[15] = (byte) 0x66;
		} else if (G.OTDR.distanceUnit == 2) {
			block[14] = (byte) 0x6d;
			block[15] = (byte) 0x69;
		}

		// Wavelength
		block[16] = (byte) (wavelength & 0xFF); // Wavelength
		block[17] = (byte) ((wavelength >> 8) & 0xFF); // Wavelength

		// AO is written twice, here and at byte 58, from one call so the two copies agree.
		int AO = Util.getAO_Live();
		block[18] = (byte) (AO & 0xFF); // AO
		block[19] = (byte) ((AO >> 8) & 0xFF); // AO
		block[20] = (byte) ((AO >> 16) & 0xFF); // AO
		block[21] = (byte) ((AO >> 24) & 0xFF); // AO

		block[22] = (byte) (0x00);
		block[23] = (byte) (0x00);
		block[24] = (byte) (0x00);
		block[25] = (byte) (0x00);

		// Pulse Width #1
		block[26] = (byte) 0x01;
		// Bytes 26-27 hold the number of pulse widths, fixed at one, so exactly one pulse width
		// follows.
		block[27] = (byte) 0x00;
		block[28] = (byte) (pulsewidth & 0xFF);
		block[29] = (byte) ((pulsewidth >> 8) & 0xFF);

		final int DS = getDS_Live();
		block[30] = (byte) (DS & 0xFF);
		block[31] = (byte) ((DS >> 8) & 0xFF);
		block[32] = (byte) ((DS >> 16) & 0xFF);
		block[33] = (byte) ((DS >> 24) & 0xFF);

		block[34] = (byte) 0xE0;
		block[35] = (byte) 0x0F;
		block[36] = (byte) 0x00;
		block[37] = (byte) 0x00; // Trailing Zeros

		// Scaled by 100000 and truncated, e.g. 1.4682 gives 146820, though float rounding can land
		// one lower.
		int IOR = (int) (G.OTDR.IOR * 100000f);
		block[38] = (byte) (IOR & 0xFF);
		block[39] = (byte) ((IOR >> 8) & 0xFF);
		block[40] = (byte) ((IOR >> 16) & 0xFF);
		block[41] = (byte) ((IOR >> 24) & 0xFF);

		block[42] = (byte) 0x20;
		block[43] = (byte) 0x03;

		// Number of Averages
		int NAV = G.OTDR.averagesComplete;
		block[44] = (byte) (NAV & 0xFF);
		block[45] = (byte) ((NAV >> 8) & 0xFF);
		block[46] = (byte) ((NAV >> 16) & 0xFF);
		block[47] = (byte) ((NAV >> 24) & 0xFF);

		block[48] = (byte) 0x00;
		block[49] = (byte) 0x00;
		block[50] = (byte) 0x00;
		block[51] = (byte) 0x00;

		block[52] = (byte) 0x00;
		block[53] = (byte) 0x00; // Trailing Zeros

		// Range, -1 stands for the maximum range
		int ARD = G.OTDR.range * 10;
		// ARD is range times ten, e.g. 20 gives 200. A range of -1 maps to 2560, the same as a
		// range of 256.
		if (G.OTDR.range == -1)
			ARD = 2560;
	
		// Converted for kf and mi, then truncated: 200 becomes 656 in kf, and 2560 becomes 1590 in
		// mi. Unit 0 and any unknown unit keep the value as is.
		if (G.OTDR.distanceUnit == 1)
			ARD = (int) (ARD * 3.28084f);
		else if (G.OTDR.distanceUnit == 2)
			ARD = (int) (ARD * .62137f);

		block[54] = (byte) (ARD & 0xFF);
		block[55] = (byte) ((ARD >> 8) & 0xFF);
		block[56] = (byte) ((ARD >> 16) & 0xFF);
		block[57] = (byte) ((ARD >> 24) & 0xFF);

		// AO again
		block[58] = (byte) (AO & 0xFF); // AO
		block[59] = (byte) ((AO >> 8) & 0xFF); // AO
		block[60] = (byte) ((AO >> 16) & 0xFF); // AO
		block[61] = (byte) ((AO >> 24) & 0xFF); // AO

		block[62] = (byte) 0xFF;
		block[63] = (byte) 0xFF;

		block[64] = (byte) 0xE8;
		block[65] = (byte) 0x03;
		block[66] = (byte) 0x00;
		block[67] = (byte) 0x00; // Trailing Zeros

		block[68] = (byte) 0xC8;
		block[69] = (byte) 0x00;

		block[70] = (byte) 0x40;
		block[71] = (byte) 0x9C;

		block[72] = (byte) 0xB8;
		block[73] = (byte) 0x0B;

		block[74] = (byte) 0x53;
		block[75] = (byte) 0x54;

		block[76] = (byte) 0x00;
		block[77] = (byte) 0x00;
		block[78] = (byte) 0x00;
		block[79] = (byte) 0x00;

		block[80] = (byte) 0x00;
		block[81] = (byte) 0x00;
		block[82] = (byte) 0x00;
		block[83] = (byte) 0x00;

		block[84] = (byte) 0x00;
		block[85] = (byte) 0x00;
		block[86] = (byte) 0x00;
		block[87] = (byte) 0x00;

		block[88] = (byte) 0x00;
		block[89] = (byte) 0x00;
		block[90] = (byte) 0x00;
		block[91] = (byte) 0x00;
	
		return block;
		
	}
	
	public static int getAO_Live() {
    	return 0;
    }
	
	/**
	 * DS is the sample spacing in 100-ps steps, scaled by DSFactor. 0.029979246 is the distance in
	 * metres light travels in vacuum in 100 ps. For example, metersPerPoint 0.5 gives 5000 /
	 * 0.029979246, which rounds to 166782.
	 */
	public static int getDS_Live() {
		int DSFactor = 10000;
		float metersPerPoint = Util.getMetersPerPoint_nonA(1);
		float OneHundredPicosecondSteps = DSFactor * metersPerPoint / 0.029979246f; // variable DS in SR-4731.
		final int DSAsInt = Math.round(OneHundredPicosecondSteps);
		return DSAsInt;
	}
	

	/**
	 * Writes the output of createTelcordiaFile(), not the live or BiDi variant, to path/name. It
	 * returns 0 on success or a nonzero code. An existing name returns 1005 before anything is
	 * opened, so a file is never overwritten.
	 */
	public static int SaveOTDRFileAsTelcordiaSR4731(File path, String name) {
		File file = new File(path, name);
		if (file.exists()) {
			return 1005; // file already exists
		}
		OutputStream os;
		try {
			os = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			return 1000; // file could not be opened
		}
		byte[] data = Util.createTelcordiaFile();
		int result = 1002; // write failed
		try {
			os.write(data);
			// result is advanced before each step, so the code left when an IOException arrives
			// names the step that threw.
			result = 1003; // close failed
			os.close();
			result = 0;
		} catch (IOException e) {
		}
		return result;
	}

	/**
	 * Same layout as createTelcordiaFile_Live plus a Bidi block after DataPts. It uses the
	 * non-live FxdParams and DataPts builders.
	 */
	public static byte[] createTelcordiaFile_BiDi() {
		byte[] GenParams = createTelcordiaGenParamsBlock();
		byte[] SupParams = createTelcordiaSupParamsBlock();
		byte[] FxdParams = createTelcordiaFxdParamsBlock();
		byte[] KeyEvents = createTelcordiaKeyEventsBlock();
		byte[] AD = createTelcordiaDataPointsBlock();
		byte[] BiDi = createTelcordiaBidiBlock();
		// 121 is a 113-byte map plus the 8-byte Cksum block. The map is the live 102 plus an
		// 11-byte Bidi entry (5-byte name, 2 revision, 4 length).
		byte[] fileToReturn = new byte[121 + GenParams.length
		                                   + SupParams.length + FxdParams.length + KeyEvents.length
		                                   + AD.length + BiDi.length];
		int i = 0;
		fileToReturn[i++] = (byte) 0x4D; // Magic Byte -- M
		fileToReturn[i++] = (byte) 0x61; // Magic Byte -- a
		fileToReturn[i++] = (byte) 0x70; // Magic Byte -- p
		fileToReturn[i++] = (byte) 0x00; // Magic Byte -- null
		fileToReturn[i++] = (byte) 0xC8; // Update Revision
		fileToReturn[i++] = (byte) 0x00; // Update Revision
		// 0x71 is 113, the map size above.
		fileToReturn[i++] = (byte) 0x71; // Map Block Length
		fileToReturn[i++] = (byte) 0x00; // Map Block Length
		fileToReturn[i++] = (byte) 0x00; // Map Block Length
		fileToReturn[i++] = (byte) 0x00; // Map Block Length
		// Eight counts the Map plus seven blocks, Bidi included.
		fileToReturn[i++] = (byte) 0x08; // Number of Blocks
		fileToReturn[i++] = (byte) 0x00; // Number of Blocks
		fileToReturn[i++] = (byte) 0x47; // G -- Begin ASCII Block ID
		fileToReturn[i++] = (byte) 0x65; // e
		fileToReturn[i++] = (byte) 0x6E; // n
		fileToReturn[i++] = (byte) 0x50; // P
		fileToReturn[i++] = (byte) 0x61; // a
		fileToReturn[i++] = (byte) 0x72; // r
		fileToReturn[i++] = (byte) 0x61; // a
		fileToReturn[i++] = (byte) 0x6D; // m
		fileToReturn[i++] = (byte) 0x73; // s -- End ASCII Block ID
		fileToReturn[i++] = (byte) 0x00; // Null-terminator
		fileToReturn[i++] = (byte) 0xC8; // Update Revision
		fileToReturn[i++] = (byte) 0x00; // Update Revision
		fileToReturn[i++] = (byte) (GenParams.length & 0xFF); // Length
		fileToReturn[i++] = (byte) ((GenParams.length >> 8) & 0xFF); // Length
		fileToReturn[i++] = (byte) ((GenParams.length >> 16) & 0xFF); // Length
		fileToReturn[i++] = (byte) ((GenParams.length >> 24) & 0xFF); // Length
		fileToReturn[i++] = (byte) 0x53; // S -- Begin ASCII Block ID
		fileToReturn[i++] = (byte) 0x75; // u
		fileToReturn[i++] = (byte) 0x70; // p
		fileToReturn[i++] = (byte) 0x50; // P
		fileToReturn[i++] = (byte) 0x61; // a
		fileToReturn[i++] = (byte) 0x72; // r
		fileToReturn[i++] = (byte) 0x61; // a
		fileToReturn[i++] = (byte) 0x6D; // m
		fileToReturn[i++] = (byte) 0x73; // s -- End ASCII Block ID
		fileToReturn[i++] = (byte) 0x00; // Null-terminator
		fileToReturn[i++] = (byte) 0xC8; // Update Revision
		fileToReturn[i++] = (byte) 0x00; // Update Revision
		fileToReturn[i++] = (byte) (SupParams.length & 0xFF); // Length
		fileToReturn[i++] = (byte) ((SupParams.length >> 8) & 0xFF); // Length
		fileToReturn[i++] = (byte) ((SupParams.length >> 16) & 0xFF); // Length
		fileToReturn[i++] = (byte) ((SupParams.length >> 24) & 0xFF); // Length
		fileToReturn[i++] = (byte) 0x46; // F -- Begin ASCII Block ID
		fileToReturn[i++] = (byte) 0x78; // x
		fileToReturn[i++] = (byte) 0x64; // d
		fileToReturn[i++] = (byte) 0x50; // P
		fileToReturn[i++] = (byte) 0x61; // a
		fileToReturn[i++] = (byte) 0x72; // r
		fileToReturn[i++] = (byte) 0x61; // a
		fileToReturn[i++] = (byte) 0x6D; // m
		fileToReturn[i++] = (byte) 0x73; // s -- End ASCII Block ID
		fileToReturn[i++] = (byte) 0x00; // Null-terminator
		fileToReturn[i++] = (byte) 0xC8; // Update Revision
		fileToReturn[i++] = (byte) 0x00; // Update Revision
		fileToReturn[i++] = (byte) (FxdParams.length & 0xFF); // Length
		fileToReturn[i++] = (byte) ((FxdParams.length >> 8) & 0xFF); // Length
		fileToReturn[i++] = (byte) ((FxdParams.length >> 16) & 0xFF); // Length
		fileToReturn[i++] = (byte) ((FxdParams.length >> 24) & 0xFF); // Length
		fileToReturn[i++] = (byte) 0x4B; // K -- Begin ASCII Block ID
		fileToReturn[i++] = (byte) 0x65; // e
		fileToReturn[i++] = (byte) 0x79; // y
		fileToReturn[i++] = (byte) 0x45; // E
		fileToReturn[i++] = (byte) 0x76; // v
		fileToReturn[i++] = (byte) 0x65; // e
		fileToReturn[i++] = (byte) 0x6E; // n
		fileToReturn[i++] = (byte) 0x74; // t
		fileToReturn[i++] = (byte) 0x73; // s -- End ASCII Block ID
		fileToReturn[i++] = (byte) 0x00; // Null-terminator
		fileToReturn[i++] = (byte) 0xC8; // Update Revision
		fileToReturn[i++] = (byte) 0x00; // Update Revision
		fileToReturn[i++] = (byte) (KeyEvents.length & 0xFF); // Length
		fileToReturn[i++] = (byte) ((KeyEvents.length >> 8) & 0xFF); // Length
		fileToReturn[i++] = (byte) ((KeyEvents.length >> 16) & 0xFF); // Length
		fileToReturn[i++] = (byte) ((KeyEvents.length >> 24) & 0xFF); // Length
		fileToReturn[i++] = (byte) 0x44; // D -- Begin ASCII Block ID
		fileToReturn[i++] = (byte) 0x61; // a
		fileToReturn[i++] = (byte) 0x74; // t
		fileToReturn[i++] = (byte) 0x61; // a
		fileToReturn[i++] = (byte) 0x50; // P
		fileToReturn[i++] = (byte) 0x74; // t
		fileToReturn[i++] = (byte) 0x73; // s -- End ASCII Block ID
		fileToReturn[i++] = (byte) 0x00; // Null-terminator
		fileToReturn[i++] = (byte) 0xC8; // Update Revision
		fileToReturn[i++] = (byte) 0x00; // Update Revision
		fileToReturn[i++] = (byte) (AD.length & 0xFF); // Length
		fileToReturn[i++] = (byte) ((AD.length >> 8) & 0xFF); // Length
		fileToReturn[i++] = (byte) ((AD.length >> 16) & 0xFF); // Length
		fileToReturn[i++] = (byte) ((AD.length >> 24) & 0xFF); // Length
		fileToReturn[i++] = (byte) 0x42; // B -- Begin ASCII Block ID
		fileToReturn[i++] = (byte) 0x69; // i
		fileToReturn[i++] = (byte) 0x64; // d
		fileToReturn[i++] = (byte) 0x69; // i -- End ASCII Block ID
		fileToReturn[i++] = (byte) 0x00; // Null-terminator
		// The Bidi entry carries revision 0, not 200 (0xC8 0x00) as on the other entries.
		fileToReturn[i++] = (byte) 0x00; // Update Revision
		fileToReturn[i++] = (byte) 0x00; // Update Revision
		fileToReturn[i++] = (byte) (BiDi.length & 0xFF); // Length
		fileToReturn[i++] = (byte) ((BiDi.length >> 8) & 0xFF); // Length
		fileToReturn[i++] = (byte) ((BiDi.length >> 16) & 0xFF); // Length
		fileToReturn[i++] = (byte) ((BiDi.length >> 24) & 0xFF); // Length
		fileToReturn[i++] = (byte) 0x43; // C -- Begin ASCII Block ID
		fileToReturn[i++] = (byte) 0x6B; // k
		fileToReturn[i++] = (byte) 0x73; // s
		fileToReturn[i++] = (byte) 0x75; // u
		fileToReturn[i++] = (byte) 0x6D; // m -- End ASCII Block ID
		fileToReturn[i++] = (byte) 0x00; // Null-terminator
		fileToReturn[i++] = (byte) 0xC8; // Update Revision
		fileToReturn[i++] = (byte) 0x00; // Update Revision
		fileToReturn[i++] = (byte) 0x08; // Length of the Cksum block (8 bytes)
		fileToReturn[i++] = (byte) 0x00; // Zeros
		fileToReturn[i++] = (byte) 0x00; // Zeros
		fileToReturn[i++] = (byte) 0x00; // Zeros

		for (int m = 0; m < GenParams.length; m++)
			fileToReturn[i++] = GenParams[m];

		for (int m = 0; m < SupParams.length; m++)
			fileToReturn[i++] = SupParams[m];

		for (int m = 0; m < FxdParams.length; m++)
			fileToReturn[i++] = FxdParams[m];

		for (int m = 0; m < KeyEvents.length; m++)
			fileToReturn[i++] = KeyEvents[m];

		for (int m = 0; m < AD.length; m++)
			fileToReturn[i++] = AD[m];

		// Bidi data follows DataPts here to match its place in the map.
		for (int m = 0; m < BiDi.length; m++)
			fileToReturn[i++] = BiDi[m];

		fileToReturn[i++] = (byte) 0x43; // C -- Begin ASCII Block ID
		fileToReturn[i++] = (byte) 0x6B; // k
		fileToReturn[i++] = (byte) 0x73; // s
		fileToReturn[i++] = (byte) 0x75; // u
		fileToReturn[i++] = (byte) 0x6D; // m -- End ASCII Block ID
		fileToReturn[i++] = (byte) 0x00; // Null-terminator

		// Now we create the checksum over the whole file (its last two bytes
		// still zero), followed by two extra zero bytes
		byte[] data = fileToReturn;

		// Same checksum routine as in createTelcordiaFile_Live; any change has to be made in both.
		int crc16 = 65535;
		int bWalk = 0;
		int B = data[bWalk++];
		int zeroBytes = 0;

		int cCRCPoly = 4129;// x^16+x^12+x^5+1

		while (true) {
			for (int b = 0; b < 8; b++) { // check each bit in the byte
				byte cit = (byte) (B >> 7);
				if ((crc16 >> 15) == 1) // check the first bit of the
					// previous result to see if it's
					// set. (16 bit)
					crc16 = (crc16 << 1) + cit ^ cCRCPoly; // if it's set,
				// we'll xor the
				// result with
				// the
				// generator
				else
					crc16 = (crc16 << 1) + cit;
				B <<= 1;
			}
			if (bWalk < data.length) {
				B = data[bWalk++];
			} else {
				if (zeroBytes == 2)
					break;
				B = 0;
				zeroBytes++;
			}
		}

		byte[] checksum = {
				(byte) (crc16 & 0x00FF),
				(byte) ((crc16 >> 8) & 0x00FF) };

		fileToReturn[i++] = checksum[0];
		fileToReturn[i++] = checksum[1];

		return fileToReturn;
	}
}
