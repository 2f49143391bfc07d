package com.fenvevo.fiberdroid.general;
import android.location.Location;
import com.fenvevo.fiberdroid.global.G;
import com.fenvevo.fiberdroid.types.OTDR_State_Event_Class;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;

public class Util {

	/**
	 * Parses a Telcordia byte image into G.OTDR when primaryOrSecondary is 1, and into G.OTDR2 for
	 * any other value. Returns 0 on success, or -1 when a count, length or offset falls outside
	 * the data. Fields set before a failure stay set.
	 */
	public static int LoadTelcordiaFile2(byte[] InputBytes, int primaryOrSecondary) {
		if (InputBytes == null || InputBytes.length < 12) return -1;
		// The four-byte value at 6..9 is read and discarded.
		FourBytesToInt(InputBytes[9],InputBytes[8],InputBytes[7],InputBytes[6]);
		int NumberOfBlocks = TwoBytesToInt(InputBytes[11],InputBytes[10]);
		if (NumberOfBlocks < 1) return -1;
		// The block count at 10..11 includes the map block itself, so only NumberOfBlocks-1
		// entries follow. A count of 1 gives empty arrays, and nothing is parsed.
		String[] BlockNames = new String[NumberOfBlocks-1];
		long[] BlockLengths = new long[NumberOfBlocks-1];
		
		int i,j,k,m,n,q,start,ByteVal,NumberOfEvents,EPT,ERV,EL;
		long longStart;
		byte[] IDBytes;
		int index = 12;
		for(i=0; i<NumberOfBlocks-1; i++) {
			// The block name runs from index up to its 0x00 terminator
			n = index; // Starting offset
			while (true) {
				if (n >= InputBytes.length) return -1;
				if (InputBytes[n++]==0x00) break;
			}
			j = n-index; // Counter
			IDBytes = new byte[j-1];
			q = index;
			m = 0;
			while (q < index+j-1) {
				IDBytes[m++] = InputBytes[q];
				q++;
			}
			BlockNames[i] = new String(IDBytes);
			// j counts the 0x00 terminator. Two more bytes are skipped before the four-byte
			// little-endian block length. For "GenParams" at index 12, j is 10, the length sits at
			// 24..27 and the next entry starts at 28.
			start = index+j+2;
			if (start < 0 || start+4 > InputBytes.length) return -1;
			BlockLengths[i] = FourBytesToInt(InputBytes[start+3],InputBytes[start+2],InputBytes[start+1],InputBytes[start]);
			index = start+4;
		}
		
		byte[][] Blocks = new byte[NumberOfBlocks-1][];
		// Block bodies follow the map back to back, in map order. The running remaining check
		// keeps their total within the input, so the copy below cannot overrun.
		long remaining = InputBytes.length - index;
		for(i=0; i<NumberOfBlocks-1; i++) {
			if (BlockLengths[i] < 0 || BlockLengths[i] > remaining) return -1;
			remaining -= BlockLengths[i];
			Blocks[i] = new byte[(int) BlockLengths[i]];
		}
		
		for(i=0; i<NumberOfBlocks-1; i++) {
			m = 0;
			longStart = index;
			long end = index+BlockLengths[i];
			while (longStart < end) {
				Blocks[i][m++] = (byte)(InputBytes[index++] & 0xFF);
				longStart++;
			}
		}
		
		// Only the first block whose body starts with "Gen" is used. The same holds for each
		// section below.
		for(i=0; i<NumberOfBlocks-1; i++) 
			if (Blocks[i].length >= 3 && Blocks[i][0] == 0x47 && Blocks[i][1] == 0x65 && Blocks[i][2] == 0x6E) { // "Gen" - Process the GenInformation block
				// The comment string starts at offset 26h (38) and is terminated by 0x00.
				int CommentLength = 0;
				for(j=38; j<Blocks[i].length; j++) {
					if (Blocks[i][j] == 0x00) {
						break;
					}
					CommentLength++;
				}
				// A comment that is empty or starts with 0x00 clears the saved comment instead of
				// keeping the old one.
				if (CommentLength != 0) { // There is a comment.
					byte[] CommentBytes = new byte[CommentLength];
					k = 0;
					for(j=38; j<38+CommentLength; j++) {
						if (Blocks[i][j] == 0x00) {
							break;
						}
						CommentBytes[k++] = Blocks[i][j];
					}
					if (primaryOrSecondary == 1) {
						G.OTDR.commentsForSave = new String(CommentBytes).trim();
					}
					else {
						G.OTDR2.commentsForSave = new String(CommentBytes).trim();
					}
				}
				else {
					if (primaryOrSecondary == 1) {
						G.OTDR.commentsForSave = "";
					}
					else {
						G.OTDR2.commentsForSave = "";
					}
				}
				break;
			}
		
		for(i=0; i<NumberOfBlocks-1; i++) 
			if (Blocks[i].length >= 3 && Blocks[i][0] == 0x53 && Blocks[i][1] == 0x75 && Blocks[i][2] == 0x70) { // "Sup" - Process the SupParams block
				// Latitude and longitude are stored as two 12-character strings from offset 18h (24).
				if (Blocks[i].length >= 24+12+1+12 && Blocks[i][24] != 0x20) { // Location exists.
					byte[] LatArr = new byte[12]; for(j=0; j<12; j++) LatArr[j] = Blocks[i][24+(j)];
					byte[] LonArr = new byte[12]; for(j=0; j<12; j++) LonArr[j] = Blocks[i][24+12+1+(j)];
					String lat = new String(LatArr);
					String lng = new String(LonArr);
					if (primaryOrSecondary == 1) {
						G.OTDR.location = new Location("");
						G.OTDR.location.setLatitude(Double.valueOf(lat));
						G.OTDR.location.setLongitude(Double.valueOf(lng));
					}
					else {
						G.OTDR2.location = new Location("");
						G.OTDR2.location.setLatitude(Double.valueOf(lat));
						G.OTDR2.location.setLongitude(Double.valueOf(lng));
					}
				}
				break;
			}
		
		int Wavelength,PulseWidth,ActualX;
		for(i=0; i<NumberOfBlocks-1; i++) 
			if (Blocks[i].length >= 3 && Blocks[i][0] == 0x46 && Blocks[i][1] == 0x78 && Blocks[i][2] == 0x64) { // "Fxd" - Process the FxdParams block
				 float IOR;
				 // The last field read ends at offset 58. Wavelength is at 16, acquisition offset
				 // at 18, pulse width at 28, points at 34, index at 38, averages at 44 and range
				 // at 54, all little-endian.
				 if (Blocks[i].length < 58) return -1;
				 m = 16; // Offset Index
				 Wavelength = (Blocks[i][m+1] & 0xFF);
				 Wavelength = (Wavelength << 8) |(Blocks[i][m] & 0xFF); // Wavelength in tenths of nanometers
				 m+=2;
				 // Integer division: a stored 13100 gives 1310.
				 if (primaryOrSecondary == 1) G.OTDR.wavelength = Wavelength/10;
				 else G.OTDR2.wavelength = Wavelength/10;
				 // Acquisition offset
				 ActualX = (Blocks[i][m+3] & 0xFF);
				 ActualX = (ActualX<<8) | (Blocks[i][m+2] & 0xFF);
				 ActualX = (ActualX<<8) | (Blocks[i][m+1] & 0xFF);					 
				 ActualX = (ActualX<<8) | (Blocks[i][m] & 0xFF);
				 m+=4;
				 m+=4;
				 m+=2;
				 PulseWidth = (Blocks[i][m+1] & 0xFF);
				 PulseWidth = (PulseWidth << 8) |(Blocks[i][m] & 0xFF);
				 m+=2;
				 if (primaryOrSecondary == 1) G.OTDR.pulseWidth = PulseWidth;
				 else G.OTDR2.pulseWidth = PulseWidth;
                 int UnusedSpacing = (Blocks[i][m+3] & 0xFF);
                 UnusedSpacing = (UnusedSpacing << 8) | (Blocks[i][m+2] & 0xFF);
                 UnusedSpacing = (UnusedSpacing << 8) | (Blocks[i][m+1] & 0xFF);
                 UnusedSpacing = (UnusedSpacing << 8) | (Blocks[i][m] & 0xFF);
                 m+=4;
				 int DataPoints = (Blocks[i][m+3] & 0xFF); 
				 DataPoints = (DataPoints<<8) | (Blocks[i][m+2] & 0xFF);
				 DataPoints = (DataPoints<<8) | (Blocks[i][m+1] & 0xFF);
				 DataPoints = (DataPoints<<8) | (Blocks[i][m] & 0xFF);
				 m+=4;
				 if (primaryOrSecondary == 1) G.OTDR.dataPoints = DataPoints;
				 else G.OTDR2.dataPoints = DataPoints;
				 int IOR_IntegerGreaterThan1000000 = (Blocks[i][m+3] & 0xFF);
				 IOR_IntegerGreaterThan1000000 = (IOR_IntegerGreaterThan1000000 << 8) | (Blocks[i][m+2] & 0xFF);
				 IOR_IntegerGreaterThan1000000 = (IOR_IntegerGreaterThan1000000 << 8) | (Blocks[i][m+1] & 0xFF);					 
				 IOR_IntegerGreaterThan1000000 = (IOR_IntegerGreaterThan1000000 << 8) | (Blocks[i][m] & 0xFF);
				 m+=4;
				 // The index of refraction is stored times 100000, so 146800 gives 1.468.
				 IOR = IOR_IntegerGreaterThan1000000/100000.0f;
				 if (primaryOrSecondary == 1) G.OTDR.IOR = IOR;
				 else G.OTDR2.IOR = IOR;
				 m+=2;
				 int AveragesUsed = (Blocks[i][m+3] & 0xFF);
				 AveragesUsed = (AveragesUsed<<8) | (Blocks[i][m+2] & 0xFF);
				 AveragesUsed = (AveragesUsed<<8) | (Blocks[i][m+1] & 0xFF);
				 AveragesUsed = (AveragesUsed<<8) | (Blocks[i][m] & 0xFF);
				 m+=4;
				 if (primaryOrSecondary == 1) G.OTDR.averagesComplete = AveragesUsed;
				 else G.OTDR2.averagesComplete = AveragesUsed;
				 m+=2;
				 m+=4;
				 int range = (Blocks[i][m+3] & 0xFF);
				 range = (range<<8) | (Blocks[i][m+2] & 0xFF);
				 range = (range<<8) | (Blocks[i][m+1] & 0xFF);
				 range = (range<<8) | (Blocks[i][m] & 0xFF);
				 m+=4;
				 if (primaryOrSecondary == 1) G.OTDR.range = range/10;
				 else G.OTDR2.range = range/10;
				 // Use the acquisition offset to set the zero meter offset
				 if (primaryOrSecondary == 1) G.OTDR.zeroMeterOffset = getZeroMeterFromAO(ActualX,primaryOrSecondary);
				 else G.OTDR2.zeroMeterOffset = getZeroMeterFromAO(ActualX,primaryOrSecondary);
				 m+=4 + 2 + 2 + 2 + 2 + 2 + 2 + 2 + 16;
				 break;
			 }

		for(i=0; i<NumberOfBlocks-1; i++) 
			if (Blocks[i].length >= 3 && Blocks[i][0] == 0x4B && Blocks[i][1] == 0x65 && Blocks[i][2] == 0x79) { // "Key" - Process events
				if (Blocks[i].length < 12) return -1;
				m=0;
				byte[] ECCharArr = new byte[6];
				// Events are cleared before parsing, so an early -1 leaves only the events read so
				// far.
				if (primaryOrSecondary == 1) G.OTDR.events.clear();
				else G.OTDR2.events.clear();
				m+=10;
				NumberOfEvents = (Blocks[i][m+1] & 0xFF);
				NumberOfEvents = (NumberOfEvents<<8) | (Blocks[i][m] & 0xFF);
				m+=2;
				for(k=0; k<NumberOfEvents; k++) {
					// Each event's fixed part is 42 bytes: two skipped bytes, time, reflectance,
					// loss, four skipped bytes, six type characters and 22 more skipped bytes. The
					// 0x00-terminated comment follows it.
					if (m < 0 || m + 42 > Blocks[i].length) return -1;
					m+=2;
					 EPT = (Blocks[i][m+3] & 0xFF);
					 EPT = (EPT<<8) | (Blocks[i][m+2] & 0xFF);
					 EPT = (EPT<<8) | (Blocks[i][m+1] & 0xFF);					 
					 EPT = (EPT<<8) | (Blocks[i][m] & 0xFF);
					 // Event distance in 100ps units.
					 m+=4;
					 ERV = (Blocks[i][m+1] & 0xFF);
					 ERV = (ERV<<8) | (Blocks[i][m] & 0xFF);
					 // Event reflectance
					 m+=2;
					 EL = (Blocks[i][m+1] & 0xFF);
					 EL = (EL<<8) | (Blocks[i][m] & 0xFF);
					 // Event loss.
					 m+=2;
					 m+=4;
					 ECCharArr[0] = Blocks[i][m++];
					 ECCharArr[1] = Blocks[i][m++];
					 ECCharArr[2] = Blocks[i][m++];
					 ECCharArr[3] = Blocks[i][m++];
					 ECCharArr[4] = Blocks[i][m++];
					 ECCharArr[5] = Blocks[i][m++];
					 m+=2;
					 m+=20;
					 
					 byte[] EBCharArr = new byte[10000];
					 int count = 0;
					 while (true) {
						 if (m >= Blocks[i].length || count >= EBCharArr.length) return -1;
						 ByteVal = (int)(Blocks[i][m++] & 0xFF);
						 if (ByteVal == 0x00) break; // break at the end of byte stream.			
						 EBCharArr[count++] = (byte)ByteVal;
					 }
					  
					 byte[] LBytes = {EBCharArr[0],EBCharArr[1]};
					 String strLength = new String(LBytes);
					 // The comment's first two characters are read as a decimal length. Only "42"
					 // selects the layout with the pass flag at 2 and the text fields at 18..24
					 // and 35..41.
					 short ShortLength = new Short(strLength);
					 OTDR_State_Event_Class NewEvent = new OTDR_State_Event_Class();
					 if (ShortLength == 0x2A) { // 42 Bytes.
						 if (EBCharArr[2] == 0x50) NewEvent.Pass = true; // "P"
						 else NewEvent.Pass = false;
						 NewEvent.TwoPoint = "";
						 NewEvent.TwoPoint += (char)(EBCharArr[18]);
						 NewEvent.TwoPoint += (char)(EBCharArr[19]);
						 NewEvent.TwoPoint += (char)(EBCharArr[20]);
						 NewEvent.TwoPoint += (char)(EBCharArr[21]);
						 NewEvent.TwoPoint += (char)(EBCharArr[22]);
						 NewEvent.TwoPoint += (char)(EBCharArr[23]);
						 NewEvent.TwoPoint += (char)(EBCharArr[24]);
						 NewEvent.DbKm = "";
						 NewEvent.DbKm += (char)(EBCharArr[35]);
						 NewEvent.DbKm += (char)(EBCharArr[36]);
						 NewEvent.DbKm += (char)(EBCharArr[37]);
						 NewEvent.DbKm += (char)(EBCharArr[38]);
						 NewEvent.DbKm += (char)(EBCharArr[39]);
						 NewEvent.DbKm += (char)(EBCharArr[40]);
						 NewEvent.DbKm += (char)(EBCharArr[41]);
					 }
					 else m = ShortLength+2; // Continue reading at the offset given by the comment length.
					 
					 NewEvent.DistanceInKm = getDistanceInKmFrom100psUnits(EPT);
					 DecimalFormat DistanceFormat;
					 // cursorADistance still holds the value from the previous load here, because
					 // it is only recomputed at the end of this method.
					 if (NewEvent.DistanceInKm < 10 && G.OTDR.cursorADistance > -10) DistanceFormat = new DecimalFormat("0.0000");
					 else if (NewEvent.DistanceInKm < 100 && G.OTDR.cursorADistance > -100) DistanceFormat = new DecimalFormat("0.000");
					 else DistanceFormat = new DecimalFormat("0.00");
					 NewEvent.Distance = DistanceFormat.format(NewEvent.DistanceInKm);
					 NewEvent.Type = new String(ECCharArr).trim();
					 NewEvent.Index = getIndexFromDistanceInKm(NewEvent.DistanceInKm,1);
					 NewEvent.Loss = String.valueOf(EL/1000.0f);
					 // EL is unsigned and never negative, so every nonzero loss except 0xFFFF gets
					 // a "+". For example, 350 shows as "+0.35".
					 if (EL == 0xFFFF) NewEvent.Loss = "-N/A-";
					 else if (EL > 0) NewEvent.Loss = "+"+NewEvent.Loss;
					if (primaryOrSecondary == 1) G.OTDR.events.add(NewEvent);
					else G.OTDR2.events.add(NewEvent);
					
				}
				break;
			}
		
		for(i=0; i<NumberOfBlocks-1; i++) 
			if (Blocks[i].length >= 3 && Blocks[i][0] == 0x44 && Blocks[i][1] == 0x61 && Blocks[i][2] == 0x74) { // "Dat" - Process data
				if (Blocks[i].length < 12) return -1;
				m=8;
				int DataPoints = (Blocks[i][m+3] & 0xFF);
				DataPoints = (DataPoints<<8) | (Blocks[i][m+2] & 0xFF);
				DataPoints = (DataPoints<<8) | (Blocks[i][m+1] & 0xFF);					 
				DataPoints = (DataPoints<<8) | (Blocks[i][m] & 0xFF);
				m+=4;
				// This count replaces the one read from Fxd. It bounds the copy and the final
				// range and cursor values.
				if (primaryOrSecondary == 1) G.OTDR.dataPoints = DataPoints;
				else G.OTDR2.dataPoints = DataPoints;
				m+=2;
				m+=4;
				m+=2;
				if (primaryOrSecondary == 1) {
					for (k=0; k<G.OTDR.dataPoints; k++) {
						// Stops with -1 once the stored point count runs past the data array or
						// the block.
						if (k >= G.OTDR.data.length || m+1 >= Blocks[i].length) return -1;
						int e = (Blocks[i][m+1] & 0xFF);
						e = (e<<8) | (Blocks[i][m] & 0xFF);
						m+=2;
						// Primary traces are stored as 40 minus the value in thousandths, and
						// secondary traces as the plain value. A raw 12000 becomes 28.0 here and
						// 12.0 below.
						G.OTDR.data[k] = 40.0f - e/1000.0f;
					}
				}
				else {
					for (k=0; k<G.OTDR2.dataPoints; k++) {
						if (k >= G.OTDR2.data.length || m+1 >= Blocks[i].length) return -1;
						int e = (Blocks[i][m+1] & 0xFF);
						e = (e<<8) | (Blocks[i][m] & 0xFF);
						m+=2;
						G.OTDR2.data[k] = e/1000.0f;
					}
				}
				break;
			}
		
		if (primaryOrSecondary == 1) {
			// Points past the zero offset, times meters per point, divided by 1000, give the range
			// in kilometers. The cursors start at a quarter and a half of the points.
			G.OTDR.actualRange = (G.OTDR.dataPoints-G.OTDR.zeroMeterOffset)*getMetersPerPoint_nonA(primaryOrSecondary)/1000.f;
			G.OTDR.cursorAIndex = G.OTDR.dataPoints/4;
			G.OTDR.cursorADistance = getDistanceInKmFromIndex(G.OTDR.cursorAIndex);
			G.OTDR.cursorBIndex = G.OTDR.dataPoints/2;
			G.OTDR.cursorBDistance = getDistanceInKmFromIndex(G.OTDR.cursorBIndex);
		}
		else {
			G.OTDR2.actualRange = (G.OTDR2.dataPoints-G.OTDR2.zeroMeterOffset)*getMetersPerPoint_nonA(primaryOrSecondary)/1000.f;
			G.OTDR2.cursorAIndex = G.OTDR2.dataPoints/4;
			G.OTDR2.cursorADistance = getDistanceInKmFromIndex(G.OTDR2.cursorAIndex);
			G.OTDR2.cursorBIndex = G.OTDR2.dataPoints/2;
			G.OTDR2.cursorBDistance = getDistanceInKmFromIndex(G.OTDR2.cursorBIndex);
		}
		
		return 0;

	}
	
	
	
	/**
	 * Returns the bytes after the first match of TagString, up to the next '[', as a string.
	 * Returns "" when the tag is absent or is directly followed by '['. Tag bytes come from the
	 * platform default charset.
	 */
	public static String ReadTag(String TagString, byte[] bytes) {
        int index,counter;
        int  StartIndex=0,EndIndex;
        byte[] TagStr = TagString.getBytes();
        
        counter = 0;
        for (index=0; index < bytes.length; index++) {
                if (bytes[index] == TagStr[counter]) {
                        counter++;
                }
                else {
                        counter = 0;
                }
                if (counter == TagStr.length) {
                        StartIndex = index+1; // Reading should start here.
                        break;
                }
        }

        if (counter != TagStr.length) return("");
        
        // The value runs up to the next '['
        index = StartIndex;
        counter = 0;
        while (true) {
                if (bytes[index++] == '[') break;
                counter++;
        }
        byte[] StampedBytes = null;
        if (counter>=1) {
                StampedBytes = new byte[counter];
                EndIndex = StartIndex + counter;
                counter = 0;
                for (index = StartIndex; index < EndIndex; index++) {
                        StampedBytes[counter++] = bytes[index];
                }
           String ReturnStr = new String(StampedBytes);
           return(ReturnStr);
        }
        return "";
    }
	
	
	
	
	
	
	/**
	 * Writes createTelcordiaFile_Live() to FilePath/FileName. Returns 0 on success, 1005 if the
	 * file exists (it is never overwritten), 1000 if it cannot be opened, 1002 if the write fails
	 * and 1003 if closing fails.
	 */
	public static int SaveLiveFileAsTelcordiaSR4731(File FilePath, String FileName) {
	
		File file = new File (FilePath, FileName);
		
		int err = 1000;
		if (file.exists()) err = 1005;
		else {
			OutputStream os = null;
			try {
				os = new FileOutputStream(file);
				err = 1000; // Default
			} 
			catch (FileNotFoundException ex) {
				return err; // Return error code 1000
			}
			// The image is built only after the file has opened.
			byte[] bytesOfTelcordiaFile = createTelcordiaFile_Live();

			try {
				// err is set before each step, so the catch returns the code of the step that
				// failed.
				err = 1002;
				os.write(bytesOfTelcordiaFile);
				err = 1003;
				os.close();
				err = 0;
			} 
			catch (IOException ex) { 
				return err;
			}
		}
		
		return err;
	}
	

}
