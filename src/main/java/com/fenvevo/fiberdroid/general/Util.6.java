package com.fenvevo.fiberdroid.general;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.widget.EditText;

import com.fenvevo.fiberdroid.R;
import com.fenvevo.fiberdroid.global.G;
import com.fenvevo.fiberdroid.types.OTDR_State;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

public class Util {

	//////////////////////////////////
	// CREATE TELCORDIA PARAMS BLOCK
	//////////////////////////////////
	public static byte[] createTelcordiaFxdParamsBlock(){
		// Fixed-size 92-byte block. Every multi-byte value below is written little-endian, low
		// byte first.
		byte[] fxdparamsblock = new byte[92];
		// Stored in tenths of a nm, so 1550 becomes 15500 (0x3C8C), written low byte first as
		// 0x8C, 0x3C. A short holds wavelengths only up to 3276.7 nm.
		short wavelength = (short) (G.OTDR.wavelength*10);
		short pulsewidth = (short) (G.OTDR.pulseWidth);

		fxdparamsblock[0] = 'F';
		fxdparamsblock[1] = 'x';
		fxdparamsblock[2] = 'd';
		fxdparamsblock[3] = 'P'; //Parameters block name
		fxdparamsblock[4] = 'a'; 
		fxdparamsblock[5] = 'r';
		fxdparamsblock[6] = 'a';
		fxdparamsblock[7] = 'm';
		fxdparamsblock[8] = 's';
		fxdparamsblock[9] = 0;
		fxdparamsblock[10] = 0;
		fxdparamsblock[11] = 0;
		fxdparamsblock[12] = 0;

		fxdparamsblock[13] = 0;

		// Only unit codes 0 (km), 1 (kf) and 2 (mi) are written. Any other code leaves bytes 14-15
		// as zero.
		if(G.OTDR.distanceUnit == 0){
			fxdparamsblock[14] = 'k';
			fxdparamsblock[15] = 'm';		
		} else if(G.OTDR.distanceUnit == 1){
			fxdparamsblock[14] = 'k';
			fxdparamsblock[15] = 'f';
		} else if(G.OTDR.distanceUnit == 2){
			fxdparamsblock[14] = 'm';
			fxdparamsblock[15] = 'i';
		}

		//wavelength in tenths of a nm
		fxdparamsblock[16] = (byte)(wavelength & 0xFF);
		fxdparamsblock[17] = (byte)(((wavelength >> 8) & 0xFF));

		// The same AO value is written again at bytes 58-61.
		int AO = getAO();
		fxdparamsblock[18] = (byte)(AO & 0xFF);
		fxdparamsblock[19] = (byte)((AO >> 8) & 0xFF);
		fxdparamsblock[20] = (byte)((AO >> 16) & 0xFF);
		fxdparamsblock[21] = (byte)((AO >> 24) & 0xFF);

		fxdparamsblock[22] = 0;
		fxdparamsblock[23] = 0;
		fxdparamsblock[24] = 0;
		fxdparamsblock[25] = 0;

		//number of data pts per channel
		fxdparamsblock[26] = 1;
		fxdparamsblock[27] = 0;

		fxdparamsblock[28] = (byte)(pulsewidth & 0xFF);
		fxdparamsblock[29] = (byte)(((pulsewidth >> 8) & 0xFF));

		//dataspacing in 100ps units
		int DS = getDS();
		// DS is meters per point times 500000. Example: range 16 (4 m per point) gives 2000000,
		// and range 1 (0.25 m) gives 125000.
		fxdparamsblock[30] = (byte)(DS & 0xFF);
		fxdparamsblock[31] = (byte)((DS >> 8) & 0xFF);
		fxdparamsblock[32] = (byte)((DS >> 16) & 0xFF);
		fxdparamsblock[33] = (byte)((DS >> 24) & 0xFF);

		//actual number of data points used for this fiber
		fxdparamsblock[34] = (byte)(G.OTDR.dataPoints & 0xFF);
		fxdparamsblock[35] = (byte)((G.OTDR.dataPoints >> 8) & 0xFF);
		fxdparamsblock[36] = (byte)((G.OTDR.dataPoints >> 16) & 0xFF);
		fxdparamsblock[37] = (byte)((G.OTDR.dataPoints >> 24) & 0xFF);

		//user-configurable parameters
		//Index of Refraction
		int IOR = (int)(G.OTDR.IOR * 100000); 
		// The (int) cast truncates rather than rounds, so IOR 1.468 comes out as about 146800 and
		// can lose 1 to float error.
		fxdparamsblock[38] = (byte)(IOR & 0xFF);
		fxdparamsblock[39] = (byte)((IOR >> 8) & 0xFF);
		fxdparamsblock[40] = (byte)((IOR >> 16) & 0xFF);
		fxdparamsblock[41] = (byte)((IOR >> 24) & 0xFF);

		//Backscatter coefficient in hundredths of a dB
		fxdparamsblock[42] = (byte) (800 & 0xFF);
		fxdparamsblock[43] = (byte) ((800 >> 8) & 0xFF);

		//Number of averages (supposed to be unsigned and possibly up to 262144)
		int NAV = G.OTDR.averagesComplete;
		fxdparamsblock[44] = (byte)(NAV & 0xFF);
		fxdparamsblock[45] = (byte)((NAV >> 8) & 0xFF);
		fxdparamsblock[46] = (byte)((NAV >> 16) & 0xFF);
		fxdparamsblock[47] = (byte)((NAV >> 24) & 0xFF);

		//Averaging time - measuring time minus dead times (setup time, configuration wait times,
		//electronics/detector stabilization times, etc. which are not included in battery current
		//criteria in 0.1 second units. TODO: Figure out how to include this.
		fxdparamsblock[48] = 0;	
		fxdparamsblock[49] = 0;

		//Acquisition range
		int AR = G.OTDR.range;

		//if in auto range mode, use a range of 256
		if(G.OTDR.range == -1){
			AR = 256;
		}
		AR = AR*1000; 
		double CIOR = (2.9979245E8f/G.OTDR.IOR);
		// Range in meters divided by the light speed in fiber (c/IOR) gives the one-way flight
		// time in seconds, and times 1e10 gives 100 ps units. Example: range 4 with IOR 1.5 gives
		// 4000 * 1.5 / 2.9979245e8 = 2.0014e-5 s, stored as 200138. At 256 km the result is about
		// 12.8 million, well inside int.
		AR = (int)((AR/CIOR)*10000000000f);
		fxdparamsblock[50] = (byte)(AR & 0xFF);
		fxdparamsblock[51] = (byte)((AR >> 8) & 0xFF);
		fxdparamsblock[52] = (byte)((AR >> 16) & 0xFF);
		fxdparamsblock[53] = (byte)((AR >> 24) & 0xFF);

		//Acquisition range in distance units
		int ARD = G.OTDR.range*10;
		// Range is in km and this field is in tenths of a unit. Example: range 4 gives 40, which
		// becomes 131 in kf or 24 in mi because the float-to-int casts truncate.
		if(G.OTDR.range == -1){
			ARD = 2560; //auto range value is same as highest range
		}
		if(G.OTDR.distanceUnit == 1) {
			ARD = (int) (((float)ARD)*3.28084f); 		//convert km to kf
		} else if(G.OTDR.distanceUnit == 2){
			ARD = (int) (((float)ARD)*0.621371f);		//convert km to mi
		}
		fxdparamsblock[54] = (byte)(ARD & 0xFF);
		fxdparamsblock[55] = (byte)((ARD >> 8) & 0xFF);
		fxdparamsblock[56] = (byte)((ARD >> 16) & 0xFF);
		fxdparamsblock[57] = (byte)((ARD >> 24) & 0xFF);

		//Front panel offset (average of 2 tick marks beyond offset, in hundredths of a dB)
		fxdparamsblock[58] = (byte)(AO & 0xFF);
		fxdparamsblock[59] = (byte)((AO >> 8) & 0xFF);
		fxdparamsblock[60] = (byte)((AO >> 16) & 0xFF);
		fxdparamsblock[61] = (byte)((AO >> 24) & 0xFF);

		//Noise floor scale factor in thousandths of a dB
		fxdparamsblock[62] = (byte)(65535 & 0xFF);
		fxdparamsblock[63] = (byte)((65535 >> 8) & 0xFF);

		//Power offset in thousandths of a dB
		fxdparamsblock[64] = (byte)(1000 & 0xFF);
		fxdparamsblock[65] = (byte)((1000 >> 8) & 0xFF);

		//Loss threshold in thousandths of a dB
		fxdparamsblock[66] = (byte)(0 & 0xFF);
		fxdparamsblock[67] = (byte)((0 >> 8) & 0xFF);

		//Refl threshold in thousandths of a dB
		fxdparamsblock[68] = (byte)(200 & 0xFF);
		fxdparamsblock[69] = (byte)((200 >> 8) & 0xFF);

		//End of fiber threshold in thousandths of a dB
		fxdparamsblock[70] = (byte)(40000 & 0xFF);
		fxdparamsblock[71] = (byte)((40000 >> 8) & 0xFF);

		fxdparamsblock[72] = (byte)(3000 & 0xFF);
		fxdparamsblock[73] = (byte)((3000 >> 8) & 0xFF);

		fxdparamsblock[74] = 'S';
		fxdparamsblock[75] = 'T';

		//unused reserved bytes
		fxdparamsblock[76] = 0;	
		fxdparamsblock[77] = 0;
		fxdparamsblock[78] = 0;
		fxdparamsblock[79] = 0;
		fxdparamsblock[80] = 0;
		fxdparamsblock[81] = 0;
		fxdparamsblock[82] = 0;
		fxdparamsblock[83] = 0;

		fxdparamsblock[84] = 0;
		fxdparamsblock[85] = 0;
		fxdparamsblock[86] = 0;
		fxdparamsblock[87] = 0;
		fxdparamsblock[88] = 0;
		fxdparamsblock[89] = 0;
		fxdparamsblock[90] = 0;
		fxdparamsblock[91] = 0;

		return fxdparamsblock;
	}

	/////////////////////////////////////
	// CREATE TELCORDIA SUPP PARAMS BLOCK
	/////////////////////////////////////
	public static byte[] createTelcordiaSupParamsBlock(){
		byte[] supparamsblock = new byte[50];

		supparamsblock[0] = 'S';
		supparamsblock[1] = 'u';
		supparamsblock[2] = 'p';
		supparamsblock[3] = 'P'; 													//Parameters block name
		supparamsblock[4] = 'a'; 
		supparamsblock[5] = 'r';
		supparamsblock[6] = 'a';
		supparamsblock[7] = 'm';
		supparamsblock[8] = 's';

		supparamsblock[9] = 0;
		supparamsblock[10] = 'T';
		supparamsblock[11] = 'T';
		supparamsblock[12] = 'I';
		supparamsblock[13] = 0;

		supparamsblock[14] = ' ';
		supparamsblock[15] = 0;
		supparamsblock[16] = ' ';
		supparamsblock[17] = 0;

		supparamsblock[18] = ' ';																														
		supparamsblock[19] = 0;

		supparamsblock[20] = ' ';
		supparamsblock[21] = 0;
		supparamsblock[22] = ' ';
		supparamsblock[23] = 0;

		//GPS here will simply be in the form of (lat, lng)
		Location loc = GetLocation();
		if(loc != null){	
			double lat = loc.getLatitude();
			double lng = loc.getLongitude();
			String LatString = String.valueOf(lat);
			String LngString = String.valueOf(lng);
			// Side effect: the fix used for the file is also stored in G.OTDR.location.
			G.OTDR.location = loc;
			int i = 0;
			// Latitude fills bytes 24-35. Longer strings are cut at 12 characters and shorter ones
			// are padded on the right with '0'.
			for(i = 0; i < LatString.length() && i < 12; i++){
				supparamsblock[24 + i] = (byte) LatString.charAt(i);					//add latitude
			}
			if(i < 12){
				for(int j = i; j < 12; j++){
					supparamsblock[j+24] = 0x30;										//0x30 is ASCII for number 0
				}
				// i is 12 on every path here, so the comma always lands at byte 36 and longitude
				// always starts at byte 37.
				i = 12;
			}
			supparamsblock[i + 24] = ',';												//add comma
			int j;
			for(j = 0; j < LngString.length() && j < 12; j++){
				supparamsblock[37 + j] = (byte) LngString.charAt(j);					//add longitude
			}
			if(j < 12){
				for(int k = j; k < 12; k++){
					supparamsblock[k + 37] = 0x30;										//0x30 is ASCII number 0
				}
			}
		} else {
			// With no location fix, the GPS field is a blank string followed by 0, and the rest of
			// the block stays zero.
			supparamsblock[24] = ' ';
			supparamsblock[25] = 0;
		}

		return supparamsblock;
	}

	//////////////////////////////////
	// CREATE TELCORDIA BIDI BLOCK
	//////////////////////////////////
	public static byte[] createTelcordiaBidiBlock(){
		// The payload is Java serialization of G.OTDR2 after a 5-byte "Bidi\0" header. Only Java
		// code with the same classes can read it back.
		byte[] BidiValues = serializeObject(G.OTDR2);
		byte[] bidiblock = new byte[5 + BidiValues.length];
		bidiblock[0] = 'B';
		bidiblock[1] = 'i';
		bidiblock[2] = 'd';
		bidiblock[3] = 'i';
		bidiblock[4] = 0;
		for(int i = 0; i < BidiValues.length; i++){
			bidiblock[5 + i] = BidiValues[i];
		}
		return bidiblock;
	}

	//////////////////////////////////
	// SERIALIZE A CLASS
	//////////////////////////////////
	public static byte[] serializeObject(Object ClassInstance) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] bytes = null;
		try {
			ObjectOutput out = null;
			out = new ObjectOutputStream(bos);   
			out.writeObject(ClassInstance);
			// Closing flushes the stream's internal buffer into bos, so this must come before
			// toByteArray.
			out.close();
			bytes = bos.toByteArray();
		} catch (IOException e) {}
		return bytes;
	}

	//////////////////////////////////
	// DESERIALIZE A CLASS
	//////////////////////////////////
	public static Object deserializeObject(byte[] b) {
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(b));
			Object o = in.readObject(); 
			in.close();
			return o;
		} catch (ClassNotFoundException | IOException ex) {}
		return null;
	}

	//////////////////////////////////
	// GET LOCATION VALUES
	//////////////////////////////////
	public static Location GetLocation(){
		LocationManager locService = (LocationManager)G.ApplicationContext.getSystemService(Context.LOCATION_SERVICE);
		Location loc = null;
		// Returns null when the GPS provider is disabled or no last fix exists. getBestProvider is
		// called with enabledOnly false, so the fix may come from a provider other than GPS and
		// may be old.
		if (locService.isProviderEnabled( LocationManager.GPS_PROVIDER)) {
			loc = locService.getLastKnownLocation( locService.getBestProvider(
					new Criteria(), false ) );
		}
		return loc;
	}

	//////////////////////////////////
	// CREATE TELCORDIA GEN PARAMS BLOCK
	//////////////////////////////////
	public static byte[] createTelcordiaGenParamsBlock(){
		byte[] genparamsblock = new byte[4064];
		short wavelength = (short) G.OTDR.wavelength;

		Location loc = GetLocation();
		String LatString = "";
		String LngString = "";
		if(loc != null){
			double lat = loc.getLatitude();
			double lng = loc.getLongitude();
			LatString = String.valueOf(lat);
			LngString = String.valueOf(lng);
		}

		genparamsblock[0] = 'G';
		genparamsblock[1] = 'e';
		genparamsblock[2] = 'n';
		genparamsblock[3] = 'P'; //Parameters block name
		genparamsblock[4] = 'a'; 
		genparamsblock[5] = 'r';
		genparamsblock[6] = 'a';
		genparamsblock[7] = 'm';
		genparamsblock[8] = 's';

		genparamsblock[9] = 0;

		genparamsblock[10] = 'E';
		genparamsblock[11] = 'N';
		genparamsblock[12] = ' ';
		genparamsblock[13] = 0;

		genparamsblock[14] = ' ';
		genparamsblock[15] = 0;

		//850 and 1300 nm use a different code than the other wavelengths
		if(G.OTDR.wavelength == 850 || G.OTDR.wavelength == 1300){
			genparamsblock[16] = (byte) (0x8B);
			genparamsblock[17] = (byte) (0x02);
		} else {
			genparamsblock[16] = (byte) (0x8C);
			genparamsblock[17] = (byte) (0x02);
		}

		// Unlike the fixed block, this wavelength is in whole nm: 1550 is 0x060E, written as 0x0E,
		// 0x06.
		genparamsblock[18] = (byte)(wavelength & 0xFF);
		genparamsblock[19] = (byte)((wavelength >> 8));

		genparamsblock[20] = ' ';
		genparamsblock[21] = 0;

		genparamsblock[22] = ' ';
		genparamsblock[23] = 0;

		genparamsblock[24] = ' ';
		genparamsblock[25] = 0;

		genparamsblock[26] = 'B';
		genparamsblock[27] = 'C';
		genparamsblock[28] = 0;

		genparamsblock[29] = 0;
		genparamsblock[30] = 0;
		genparamsblock[31] = 0;
		genparamsblock[32] = 0;
		genparamsblock[33] = 0;
		genparamsblock[34] = 0;
		genparamsblock[35] = 0;

		genparamsblock[36] = ' ';
		genparamsblock[37] = 0;

		// Each char is cast to one byte, so only the low 8 bits of each character survive. The
		// text starts at offset 38 and is followed by a single 0 terminator.
		int i = 0;
		for(i = 0; i < G.OTDR.commentsForSave.length(); i++){
			genparamsblock[38 + i] = (byte) G.OTDR.commentsForSave.charAt(i);					//add comments
		}

		genparamsblock[38 + i] = 0;

		return genparamsblock;
	}

	//////////////////////////////////
	// SAVE FILE WHEN DATA RECEIVED
	//////////////////////////////////
	public static void FileReceivedForSave(){
		// Runs only while the progress dialog is showing and data is flagged ready. Clearing the
		// flag at the end makes repeat calls do nothing until new data sets it again.
		if(G.FileSaveProgressDialog != null && G.FileSaveProgressDialog.isShowing() && G.FileDataUpdatedAndReadyForSave){
			EditText TextBox = (EditText)G.SaveDialog.findViewById(R.id.FileSaveDialog_FileName);
			String FileName = TextBox.getText().toString();
			G.LastFilename = FileName;
			
			File path = G.MainActivityContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
			int ErrorCode;
			G.FileSaveProgressDialog.dismiss();
				ErrorCode = SaveLiveFileAsTelcordiaSR4731(path, FileName + ".sor");
			// 0 means success and 1005 means the name already exists. Every other code is reported
			// as a generic failure.
			if(ErrorCode == 0){
				G.myToast.setText("File saved successfully!");
			}
			else if(ErrorCode == 1005){
				G.myToast.setText("Error: A file with this name already exists.");
			} else{
				G.myToast.setText("Error: File could not be saved.");
			}
			G.SaveDialog.dismiss();
			G.myToast.show();
			G.FileDataUpdatedAndReadyForSave = false;
		}
	}
	
	//////////////////////////////////
	// SAVE FILE WHEN DATA RECEIVED
	//////////////////////////////////
	public static void ConstructionFileReceivedForSave(String FileName){

			// Unlike FileReceivedForSave, this checks no dialog state and saves unconditionally,
			// but it still clears the ready flag.
			File path = G.MainActivityContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
			int ErrorCode;
			ErrorCode = SaveLiveFileAsTelcordiaSR4731(path, FileName + ".sor");
			if(ErrorCode == 0){
				G.myToast.setText("File saved successfully!");
			}
			else if(ErrorCode == 1005){
				G.myToast.setText("Error: A file with this name already exists.");
			} else{
				G.myToast.setText("Error: File could not be saved.");
			}
			G.myToast.show();
			G.FileDataUpdatedAndReadyForSave = false;	
	}

	///////////////////////////////////////////////////////
	// GET HOW FREQUENTLY 100 PICOSECOND UNITS OCCUR INSIDE
	// THE FILE RELATIVE TO THE SET NUMBER OF DATA POINTS
	///////////////////////////////////////////////////////
	public static int getDS() {
		float v = getMetersPerPoint_nonA(1); 	//meters per sample
		float d = 1000000f*0.5f;
		v *= d;
		return Math.round(v);
	}
	public static int getAO() {
		return 0;
	}
	public static int get100psTimeFromIndex(int index) {
		float v = getMetersPerPoint_nonA(1); 	//meters per sample
		float f = 1.499f/(float)G.OTDR.IOR;
		// Index is measured from zeroMeterOffset. 0.029979246 m is how far light travels in vacuum
		// in 100 ps. Example: 100 points past offset, 1 m per point and IOR 1.499 give 100 m,
		// which is 3336 units.
		v = (index-G.OTDR.zeroMeterOffset)*v*f;
		return Math.round(v/0.029979246f);
	}	
	public static int getZeroMeterFromAO(int AO, OTDR_State OTDRFile) {
		float v = getMetersPerPoint_nonA(OTDRFile); 	//meters per sample
		// AO in 100 ps units is turned into meters, then into points. With AO 0 this returns 0.
		return Math.round(0.029979246f*AO/v);
	}

	public static int getZeroMeterFromAO(int AO, int primaryOrSecondary) {
		float v = getMetersPerPoint_nonA(primaryOrSecondary); 	//meters per sample
		return Math.round(0.029979246f*AO/v);		
	}
	public static float getDistanceInKmFrom100psUnits(int OneHundredPS) {
		// Vacuum distance per 100 ps. No IOR scaling is applied here.
		float MetersPerSample = 0.029979246f;
		return OneHundredPS*MetersPerSample/1000;
	}
	public static float getDistanceInKmFromIndex(int index) {
		float f = 1.499f/(float)G.OTDR.IOR;	
		float v = getMetersPerPoint_nonA(1);
		return (index-G.OTDR.zeroMeterOffset)*v*f/1000.0f;	
	}
	public static int getIndexFromDistanceInKm(float km, OTDR_State OTDRFile) {
		float f = 1.499f/(float)OTDRFile.IOR;	
		float v = getMetersPerPoint_nonA(OTDRFile);
		// Inverse of the index-to-distance conversion. The (int) cast truncates toward zero.
		return (int) (OTDRFile.zeroMeterOffset+(km*1000f)/v/f);
	}
	public static int getIndexFromDistanceInKm(float km, int primaryOrSecondary) {
		float f;
		// 1 selects G.OTDR. Any other value selects G.OTDR2.
		if(primaryOrSecondary == 1){
			f = 1.499f/(float)G.OTDR.IOR;
		} else {
			f = 1.499f/(float)G.OTDR2.IOR;
		}			
		float v = getMetersPerPoint_nonA(primaryOrSecondary);
		if(primaryOrSecondary == 1){
			return (int) (G.OTDR.zeroMeterOffset+(km*1000f)/v/f);
		} else {
			return (int) (G.OTDR2.zeroMeterOffset+(km*1000f)/v/f);
		}
	}
	public static int getIndexFromDistanceInKm_nonA(float km, int primaryOrSecondary) {
		float f;
		if(primaryOrSecondary == 1){
			f = 1.499f/(float)G.OTDR.IOR;
		} else {
			f = 1.499f/(float)G.OTDR2.IOR;
		}			
		float v = getMetersPerPoint_nonA(primaryOrSecondary);
		if(primaryOrSecondary == 1){
			return (int) (G.OTDR.zeroMeterOffset+(km*1000f)/v/f);
		} else {
			return (int) (G.OTDR2.zeroMeterOffset+(km*1000f)/v/f);
		}
	}	
	//Different ranges correspond to different numbers of meters per sample
	public static float getMetersPerPoint(int primaryOrSecondary){
		float MetersPerPoint = 0.125f;
		if(primaryOrSecondary == 1){
			// Range 4 and 16 depend on the highres flag. Unlisted ranges return 0.
			if(G.OTDR.range == 1 || (G.OTDR.range == 4 && G.OTDR.flags.highres))
				MetersPerPoint = 0.125f;
			else if(G.OTDR.range == 4 && !G.OTDR.flags.highres)
				MetersPerPoint = 0.5f;
			else if(G.OTDR.range == 16 && G.OTDR.flags.highres)
				MetersPerPoint = 0.125f;
			else if(G.OTDR.range == 16 && !G.OTDR.flags.highres)
				MetersPerPoint = 1.0f;
			else if(G.OTDR.range == 64)
				MetersPerPoint = 12.0f;
			else if(G.OTDR.range == 256)
				MetersPerPoint = 32.0f;
			else
				MetersPerPoint = 0.0f;
		} else{
			if(G.OTDR2.range == 1 || (G.OTDR2.range == 4 && G.OTDR2.flags.highres))
				MetersPerPoint = 0.125f;
			else if(G.OTDR2.range == 4 && !G.OTDR2.flags.highres)
				MetersPerPoint = 0.5f;
			else if(G.OTDR2.range == 16 && G.OTDR2.flags.highres)
				MetersPerPoint = 0.125f;
			else if(G.OTDR2.range == 16 && !G.OTDR2.flags.highres)
				MetersPerPoint = 1.0f;
			else if(G.OTDR2.range == 64)
				MetersPerPoint = 12.0f;
			else if(G.OTDR2.range == 256)
				MetersPerPoint = 32.0f;
			else
				MetersPerPoint = 0.0f;
		}
		return MetersPerPoint;
	}
	//Different ranges correspond to different numbers of meters per sample
	public static float getMetersPerPoint_nonA(OTDR_State OTDRFile){
		// This overload maps range 256 to 64 m and does not handle -1, so auto range gives 0.
		if(OTDRFile.range == 1)
			return 0.25f;
		else if(OTDRFile.range == 4)
			return 1.0f;
		else if(OTDRFile.range == 16)
			return 4.0f;
		else if(OTDRFile.range == 64)
			return 16.0f;
		else if(OTDRFile.range == 256)
			return 64.0f;
		return 0;
	}
	//Different ranges correspond to different numbers of meters per sample (-1 is auto range)
	public static float getMetersPerPoint_nonA(int primaryOrSecondary){
		if(primaryOrSecondary == 1){	
			// This overload maps -1 (auto) to 64 m but not 256, so 256 gives 0 here.
			if(G.OTDR.range == 1)
				return 0.25f;
			else if(G.OTDR.range == 4)
				return 1.0f;
			else if(G.OTDR.range == 16)
				return 4.0f;
			else if(G.OTDR.range == 64)
				return 16.0f;
			else if(G.OTDR.range == -1)
				return 64.0f;
		} else{
			if(G.OTDR2.range == 1)
				return 0.25f;
			else if(G.OTDR2.range == 4)
				return 1.0f;
			else if(G.OTDR2.range == 16)
				return 4.0f;
			else if(G.OTDR2.range == 64)
				return 16.0f;
			else if(G.OTDR2.range == -1)
				return 64.0f;
		}
		return 0;
	} 

	public static float getCursorLoss(int whichCursor) {
		///////////////////////////////////
		// TWO POINT LOSS MODE
		///////////////////////////////////
		if(G.OTDR.lossMode == 0){
			return 0.0f;
			///////////////////////////////////
			// LEAST SQUARES AVERAGE MODE
			///////////////////////////////////
		} else if(G.OTDR.lossMode == 1){
			float MetersPerSample = getMetersPerPoint_nonA(1);
			float LeftSum = 0, RightSum = 0;
			int LeftCount = 0, RightCount = 0;
			float L, R;
			float averageFiberAttenuation = 0;
			float mCursor;
			int iCursor;
			// 0 selects cursor A. Any other value selects cursor B.
			if(whichCursor == 0){
				mCursor = G.OTDR.cursorADistance;
				iCursor = G.OTDR.cursorAIndex;
			}else {
				mCursor = G.OTDR.cursorBDistance;
				iCursor = G.OTDR.cursorBIndex;
			}
			float zoneTwoInKm = Util.getDistanceInKmFromIndex((int) G.OTDR.measurements.LSAPoint3Offset) - Util.getDistanceInKmFromIndex((int) G.OTDR.measurements.LSAPoint2Offset);
			float halfZoneOneInKm = 0.5f*Util.getDistanceInKmFromIndex((int) G.OTDR.measurements.LSAPoint1Offset);
			float zoneTwoOffsetPlusCursorInKm = Util.getDistanceInKmFromIndex((int) G.OTDR.measurements.LSAPoint2Offset) + mCursor;
			float halfZoneTwoInKm = 0.5f*zoneTwoInKm;
			float centerInKm = zoneTwoOffsetPlusCursorInKm + halfZoneTwoInKm;
			float cursorToHalfZoneOneInKm = halfZoneOneInKm + mCursor;
			float distanceBetweenCenterOfZones = centerInKm - cursorToHalfZoneOneInKm;
			// Expected attenuation per km for each wavelength. Unlisted wavelengths use 0, so no
			// slope correction is applied.
			if(G.OTDR.wavelength == 850){
				averageFiberAttenuation = 3f;
			} else if(G.OTDR.wavelength == 1300){
				averageFiberAttenuation = 0.7f;
			} else if(G.OTDR.wavelength == 1310){
				averageFiberAttenuation = 0.34f;
			} else if(G.OTDR.wavelength == 1490){
				averageFiberAttenuation = 0.34f;
			} else if(G.OTDR.wavelength == 1550){
				averageFiberAttenuation = 0.2f;
			} else if(G.OTDR.wavelength == 1625){
				averageFiberAttenuation = 0.2f;
			}
			// The left window starts LSAPoint1Offset before the cursor but never before
			// zeroMeterOffset. The right window ends at LSAPoint3Offset or dataPoints, whichever
			// comes first.
			int XStart = (iCursor - G.OTDR.measurements.LSAPoint1Offset > G.OTDR.zeroMeterOffset ? (int)(iCursor - G.OTDR.measurements.LSAPoint1Offset) : G.OTDR.zeroMeterOffset);
			int XEnd = (iCursor + G.OTDR.measurements.LSAPoint3Offset < G.OTDR.dataPoints ? (int)(iCursor + G.OTDR.measurements.LSAPoint3Offset) : G.OTDR.dataPoints);
			for(int i = XStart; i < iCursor && i < G.OTDR.data.length && i >= 0; i++){
				LeftSum += ((G.OTDR.data[i]));
				LeftCount++;
			}
			// The right window starts LSAPoint2Offset past the cursor. Both loops also stop at the
			// array bounds.
			for(int i = iCursor + G.OTDR.measurements.LSAPoint2Offset < G.OTDR.dataPoints ? (int)(iCursor + G.OTDR.measurements.LSAPoint2Offset) : G.OTDR.dataPoints; i < XEnd && i < G.OTDR.data.length && i >= 0; i++){
				RightSum += ((G.OTDR.data[i]));
				RightCount++;
			}
			// An empty window divides 0 by 0 and yields NaN.
			L = (LeftSum/LeftCount);
			R = (RightSum/RightCount);
			// The level drop across the cursor, minus the loss the fiber itself would show over
			// the distance between the two zone centers.
			return (L-R) - distanceBetweenCenterOfZones*averageFiberAttenuation;
			///////////////////////////////////
			// INSTANTANEOUS LENGTH MODE
			///////////////////////////////////
		} else if(G.OTDR.lossMode == 2){
			float valueOne, valueTwo;
			if(whichCursor == 0){
				// Returns 0 as soon as a needed fit line is absent. A cursor value other than 0 or
				// 1 also gives 0.
				if(G.LSALine1 == null){return 0f;}
				valueOne = G.LSALine1.p2y;
				if(G.LSALine2 == null){return 0f;}
				valueTwo = G.LSALine2.m*(float)G.OTDR.cursorAIndex + G.LSALine2.b;
			} else if(whichCursor == 1){
				if(G.LSALine3 == null){return 0f;}
				valueOne = G.LSALine3.p2y;
				if(G.LSALine4 == null){return 0f;}
				valueTwo = G.LSALine4.m*(float)G.OTDR.cursorBIndex + G.LSALine4.b;
			} else {
				valueOne = 0;
				valueTwo = 0;
			}
			return valueOne - valueTwo;
		}
		return 0;
	}
}
