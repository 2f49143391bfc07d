package com.fenvevo.fiberdroid.general;
import android.location.Location;
import com.fenvevo.fiberdroid.global.G;
import com.fenvevo.fiberdroid.types.OTDR_State;
import com.fenvevo.fiberdroid.types.OTDR_State_Event_Class;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;

public class Util {
	@SuppressWarnings("resource")
	public static int loadOTDRFileFromInputStream(InputStream is,int length,int primaryOrSecondary) 
	{
		byte[] theData=new byte[length];
		int filetype=1;
		try {
			is.read(theData);} catch (IOException e) {return 1001;}
		try{is.close();} catch(IOException e) {}
		if(theData[0]=='[') {
			if(theData[1]=='O'&&theData[2]=='V'&&theData[3]=='X'&&theData[4]=='A') filetype=3;
			if(theData[1]=='T'&&theData[2]=='T'&&theData[3]=='I'&&theData[4]==' ') filetype=4;
		}
		else {
			if(theData[0]=='M'&&theData[1]=='a'&&theData[2]=='p'&&theData[3]==0) filetype=6; //telcordia
		}
		if(filetype==1) return 1004;
		else {
			int resultCode=0;
			if(filetype==6) resultCode=LoadTelcordiaFile2(theData,primaryOrSecondary); //telcordia
			if(filetype==3) resultCode=1004;
			return resultCode;
		}
	}
	public static Object loadFile(String FullPath) 
	{ 
		File f = new File(FullPath);
		final int theLength=(int) f.length();
		final String thePath=FullPath;
		InputStream in;
		Object resultCode = null;
        try {
            in = new FileInputStream(thePath);
            resultCode=loadFile(in,theLength);
        } catch (FileNotFoundException e) {resultCode=1000;}
		return resultCode;
	}
	public static Object loadFile(InputStream is, int length) 
	{
		byte[] theData=new byte[length];
		int filetype=1;
		try {is.read(theData);
			is.close();
		} 
		catch (IOException e) {OTDR_State errorContainer=new OTDR_State();errorContainer.actualRange=-1;errorContainer.averageMode=1001;return errorContainer;}
		if(theData[0]=='M'&&theData[1]=='a'&&theData[2]=='p'&&theData[3]==0) filetype=6; //telcordia
		if(filetype==6) { 
			OTDR_State LoadedFile=LoadTelcordiaFile(theData);
			return LoadedFile;
		}
		else {OTDR_State errorContainer=new OTDR_State();errorContainer.actualRange=-1;errorContainer.averageMode=1004;return errorContainer;}
	}
	public static int loadOTDRFile(String FullPath) 
	{ 
		File f = new File(FullPath);
		final int theLength=(int) f.length();
		final String thePath=FullPath;
		InputStream in;
		int resultCode = 1000;
        try {
            in = new FileInputStream(thePath);
        } catch (FileNotFoundException e) {return resultCode;}
        resultCode=loadOTDRFileFromInputStream(in,theLength,1);
		return resultCode;
	}
	public static int loadSecondaryOTDRFile(String FullPath) 
	{ 
		File f = new File(FullPath);
		final int theLength=(int) f.length();
		final String thePath=FullPath;
		InputStream in;
		int resultCode = 1000;
        try {
            in = new FileInputStream(thePath);
        } catch (FileNotFoundException e) {return resultCode;}
        resultCode=loadOTDRFileFromInputStream(in,theLength,2);
		return resultCode;
	}
	public static String GetTelcordiaFileNotes(String theFullPath)
	{
		String notes="";
		File f=new File(theFullPath);
		if(!f.exists()) return notes;
		final int theLength=(int) f.length();
		final String thePath=theFullPath;
		byte[] theData=new byte[theLength];
		InputStream in;
		try{in=new FileInputStream(thePath);
		in.read(theData);
		in.close(); }
		catch (FileNotFoundException e) {return notes;} 
		catch (IOException e) {return notes;}
		
		 int totalLength;
         byte[] tmpBuffer = new byte[4];
         tmpBuffer[0] = theData[9];
         tmpBuffer[1] = theData[8];
         tmpBuffer[2] = theData[7];
         tmpBuffer[3] = theData[6];
         totalLength = FourBytesToInt(tmpBuffer[0], tmpBuffer[1], tmpBuffer[2], tmpBuffer[3]);

         int chunkCount;
         byte[] tmpChunkBuffer = new byte[2];
         tmpChunkBuffer[0] = theData[11];
         tmpChunkBuffer[1] = theData[10];
         chunkCount = TwoBytesToInt(tmpChunkBuffer[0], tmpChunkBuffer[1]);
         String[] ChunkID = new String[chunkCount - 1];
 		long[] ChunkDataLength = new long[chunkCount - 1];
 		 int i = 0;
         int j = 0;
         int byteBuffer;
         i = 12;
         for (j = 0; j < chunkCount - 1; j++)
         {
            
             int idLength = 0;
             do
             {
                 byteBuffer = theData[i++];
                 idLength++;

             } while (byteBuffer != 0);
             byte[] byteChunkID = new byte[idLength - 1];
             int m = 0;
             for (int k = i - idLength; k < i - idLength + idLength - 1; k++)
             {
                 byteChunkID[m++] = theData[k];
             }
             ChunkID[j] = new String(byteChunkID);
             i += 2;
             byte[] tmpChunkData = new byte[4];
             tmpChunkData[0] = theData[i + 3];
             tmpChunkData[1] = theData[i + 2];
             tmpChunkData[2] = theData[i + 1];
             tmpChunkData[3] = theData[i];
             i += 4;
             ChunkDataLength[j] = FourBytesToInt(tmpChunkData[0], tmpChunkData[1], tmpChunkData[2], tmpChunkData[3]);
         }
         byte byteTmp;
         byte[][] Chunks = new byte[chunkCount - 1][];
 		for (j = 0; j < chunkCount - 1; j++)
 		{
 			Chunks[j] = new byte[(int)ChunkDataLength[j]];
 		}
 		for (j = 0; j < chunkCount - 1; j++)
 		{
 			int m = 0;
 			long endd=i + ChunkDataLength[j];
 			for (int k = i; k < endd; k++)
 			{
 				byteTmp = theData[i++];
 				Chunks[j][m++] = byteTmp;
 			}
 		}
 		for(j=0;j<chunkCount-1;j++)
 		{
 			if(Chunks[j][0]=='G'&&Chunks[j][1]=='e'&&Chunks[j][2]=='n') //Gen param block 
 			{
 				int lengthOfComment=0;
 				int kk=38;
 				while(Chunks[j][kk++]!=0) lengthOfComment++;
 				if(lengthOfComment==0) notes="";
 				else {
 					byte[] commentArray=new byte[lengthOfComment];
 					int kkk=0;
 					int kkkk=38;
 					while(kkk<lengthOfComment)
 					{
 						commentArray[kkk++]=Chunks[j][kkkk++];
 					}
 					String theCommentString=new String(commentArray);
 					notes=theCommentString;
 				}
 				j=100; //by pass
 			}
 		}	
 		return notes;
	}
	public static OTDR_State LoadTelcordiaFile(byte[] theData)
	{		 
         OTDR_State OTDRFile= new OTDR_State();
		
		 int totalLength;
         byte[] tmpBuffer = new byte[4];
         tmpBuffer[0] = theData[9];
         tmpBuffer[1] = theData[8];
         tmpBuffer[2] = theData[7];
         tmpBuffer[3] = theData[6];
         totalLength = FourBytesToInt(tmpBuffer[0], tmpBuffer[1], tmpBuffer[2], tmpBuffer[3]);

         int chunkCount;
         byte[] tmpChunkBuffer = new byte[2];
         tmpChunkBuffer[0] = theData[11];
         tmpChunkBuffer[1] = theData[10];
         chunkCount = TwoBytesToInt(tmpChunkBuffer[0], tmpChunkBuffer[1]);
         String[] ChunkID = new String[chunkCount - 1];
 		long[] ChunkDataLength = new long[chunkCount - 1];
 		 int i = 0;
         int j = 0;
         int byteBuffer;
         i = 12;
         for (j = 0; j < chunkCount - 1; j++)
         {
            
             int idLength = 0;
             do
             {
                 byteBuffer = theData[i++];
                 idLength++;

             } while (byteBuffer != 0);
             byte[] byteChunkID = new byte[idLength - 1];
             int m = 0;
             for (int k = i - idLength; k < i - idLength + idLength - 1; k++)
             {
                 byteChunkID[m++] = theData[k];
             }
             ChunkID[j] = new String(byteChunkID);
             i += 2;
             byte[] tmpChunkData = new byte[4];
             tmpChunkData[0] = theData[i + 3];
             tmpChunkData[1] = theData[i + 2];
             tmpChunkData[2] = theData[i + 1];
             tmpChunkData[3] = theData[i];
             i += 4;
             ChunkDataLength[j] = FourBytesToInt(tmpChunkData[0], tmpChunkData[1], tmpChunkData[2], tmpChunkData[3]);
         }
         byte byteTmp;
         byte[][] Chunks = new byte[chunkCount - 1][];
 		for (j = 0; j < chunkCount - 1; j++)
 		{
 			Chunks[j] = new byte[(int)ChunkDataLength[j]];
 		}
 		for (j = 0; j < chunkCount - 1; j++)
 		{
 			int m = 0;
 			long endd=i + ChunkDataLength[j];
 			for (int k = i; k < endd; k++)
 			{
 				byteTmp = theData[i++];
 				Chunks[j][m++] = byteTmp;
 			}
 		}
 		//
 		// by this point we have all the chunks and their contents are in Chunks, ChunkDataLength is still available for the length of each chunk.
 		//
 		for(j=0;j<chunkCount-1;j++)
 		{
 			if(Chunks[j][0]=='G'&&Chunks[j][1]=='e'&&Chunks[j][2]=='n') //Gen param block 
 			{
 				int lengthOfComment=0;
 				int kk=38;
 				while(Chunks[j][kk++]!=0) lengthOfComment++;
 				if(lengthOfComment==0) OTDRFile.commentsForSave="";
 				else {
 					byte[] commentArray=new byte[lengthOfComment];
 					int kkk=0;
 					int kkkk=38;
 					while(kkk<lengthOfComment)
 					{
 						commentArray[kkk++]=Chunks[j][kkkk++];
 					}
 					String theCommentString=new String(commentArray);
 					OTDRFile.commentsForSave=theCommentString.trim();
 				}
 				j=100; //by pass
 			}
 		}
			for(j=0;j<chunkCount-1;j++)
			{
				if(Chunks[j][0]=='S'&&Chunks[j][1]=='u'&&Chunks[j][2]=='p') //supplier param block
				{
					i=24; //latitude starts at 24.
					if(Chunks[j][i]!=' ')
					{
						byte[] latarr=new byte[12]; // latitude below
						byte[] lonarr=new byte[12]; //longitude below
						for(int k=0;k<12;k++)
						{
							latarr[k]=Chunks[j][i++];
						}
						i++; //one byte between latitude and longitude
						for(int k=0;k<12;k++)
						{
							lonarr[k]=Chunks[j][i++];
						}
						String lats=new String(latarr);
						String lons=new String(lonarr);
						OTDRFile.location=new Location("");
						OTDRFile.location.setLatitude(Double.valueOf(lats));
						OTDRFile.location.setLongitude(Double.valueOf(lons));
					}
					j=100; //bypass
				}
			}
			for(j=0;j<chunkCount-1;j++)
			{
				if(Chunks[j][0]=='F'&&Chunks[j][1]=='x'&&Chunks[j][2]=='d') //Fxd param block
				{
					i=14; //distance units starts at 14
					char c1=(char) Chunks[j][i++];
					char c2=(char) Chunks[j][i++];
					if(c1=='k'&&c2=='m')  OTDRFile.distanceUnit=0; //km
					if(c1=='k'&&c2=='f')  OTDRFile.distanceUnit=1; //kft
					if(c1=='m'&&c2=='i')  OTDRFile.distanceUnit=2; //miles
					int aLength=Chunks[j][17]& 0xFF; //Nominal Wavelength
					aLength<<=8;
					aLength=aLength|(Chunks[j][i]&0xFF);
					i+=2;
					OTDRFile.wavelength=aLength/10;
					int actualOffset = Chunks[j][21] & 0xFF; //Actual Offset
					actualOffset<<=8;
					actualOffset=actualOffset|(Chunks[j][20]&0xFF);
					actualOffset<<=8;
					actualOffset=actualOffset|(Chunks[j][19]&0xFF);
					actualOffset<<=8;
					actualOffset=actualOffset|(Chunks[j][i]&0xFF);
					i+=4;
					i+=4; //skip
					i+=2; //skip
					aLength = Chunks[j][29] & 0xFF; // Pulse Width
					aLength<<=8;
					aLength=aLength|(Chunks[j][i]&0xFF);
					i+=2;
					OTDRFile.pulseWidth=aLength;
					int DS = Chunks[j][33] & 0xFF;
					DS<<=8;
					DS=DS|(Chunks[j][32]&0xFF);
					DS<<=8;
					DS=DS|(Chunks[j][31]&0xFF);
					DS<<=8;
					DS=DS|(Chunks[j][i]&0xFF); //Actual sampling interval
					i+=4;
					aLength = Chunks[j][37] & 0xFF; // datapoints
					aLength<<=8;
					aLength=aLength|(Chunks[j][36]&0xFF);
					aLength<<=8;
					aLength=aLength|(Chunks[j][35]&0xFF);
					aLength<<=8;
					aLength=aLength|(Chunks[j][i]&0xFF);
					OTDRFile.dataPoints=aLength;
					i+=4;
					aLength = Chunks[j][41] & 0xFF; // IOR
					aLength<<=8;
					aLength=aLength|(Chunks[j][40]&0xFF);
					aLength<<=8;
					aLength=aLength|(Chunks[j][39]&0xFF);
					aLength<<=8;
					aLength=aLength|(Chunks[j][i]&0xFF);
					i+=4;
					OTDRFile.IOR=aLength/100000f;
					i+=2; //skip
					OTDRFile.averagesComplete = Chunks[j][47] & 0xFF; // number of averages
					OTDRFile.averagesComplete<<=8;
					OTDRFile.averagesComplete=OTDRFile.averagesComplete|(Chunks[j][46]&0xFF);
					OTDRFile.averagesComplete<<=8;
					OTDRFile.averagesComplete=OTDRFile.averagesComplete|(Chunks[j][45]&0xFF);
					OTDRFile.averagesComplete<<=8;
					OTDRFile.averagesComplete=OTDRFile.averagesComplete|(Chunks[j][i]&0xFF);
					i+=4;
					i+=2; //skip
					i+=4; //skip
					aLength = Chunks[j][57] & 0xFF; // range
					aLength<<=8;
					aLength=aLength|(Chunks[j][56]&0xFF);
					aLength<<=8;
					aLength=aLength|(Chunks[j][55]&0xFF);
					aLength<<=8;
					aLength=aLength|(Chunks[j][i]&0xFF);
					i+=4;
					double tempRange = aLength;
					if (OTDRFile.distanceUnit == 1) tempRange = tempRange / 3.28084f;
					if (OTDRFile.distanceUnit == 2) tempRange = tempRange / 0.62137f;
					OTDRFile.range=(int)Math.round((double)(tempRange/10f));
					OTDRFile.zeroMeterOffset=getZeroMeterFromAO(actualOffset,OTDRFile);
					i+=4;
					j=100; //bypass.
				}
			}
			for(j=0;j<chunkCount-1;j++)
			{
				if(Chunks[j][0]=='K'&&Chunks[j][1]=='e'&&Chunks[j][2]=='y') //Event block
				{
					int eventPointTable, eventLossMag, eventType;
					byte[] eventCode = new byte[6];
            
                    OTDRFile.events.clear();
                    i = 10;
                    
					int aLength = Chunks[j][11] & 0xFF;
					aLength = aLength << 8;
					aLength = aLength | (Chunks[j][i]&0xFF);
					i+=2;
					int NumberOfEvents = aLength;

					for (int events = 0; events < NumberOfEvents; events++)
                    {
                        int queerAddition2BytesOnThisPlanet=2;
                        i+=queerAddition2BytesOnThisPlanet;
                        aLength = Chunks[j][i + 3] & 0xFF;
                        aLength<<=8;
                        aLength=aLength|(Chunks[j][i + 2]&0xFF);
                        aLength<<=8;
                        aLength=aLength|(Chunks[j][i + 1]&0xFF);
                        aLength<<=8;
                        aLength=aLength|(Chunks[j][i]&0xFF);
                        i+=4;
                        eventPointTable = aLength;
                        aLength = Chunks[j][i + 1] & 0xFF;
                        aLength<<=8;
                        aLength=aLength|(Chunks[j][i]&0xFF);
                        eventType = aLength;
                        i+=2;
                        aLength= Chunks[j][i + 1] & 0xFF;
                        aLength<<=8;
                        aLength=aLength|(Chunks[j][i]&0xFF);
                        eventLossMag=aLength;
                        i+=2;
                        short sEventLossMag=(short)eventLossMag;
						i= i+4;
						eventCode[0] = Chunks[j][i++];
						eventCode[1] = Chunks[j][i++];
						eventCode[2] = Chunks[j][i++];
						eventCode[3] = Chunks[j][i++];
						eventCode[4] = Chunks[j][i++];
						eventCode[5] = Chunks[j][i++];
						i += 2;
						i += 20;
						byte[] lossComponentArray = new byte[10000];
						for (int k = 0;; k++)
						{
							byte ByteVal = Chunks[j][i++];
							if (ByteVal == 0) break;
							lossComponentArray[k] = ByteVal;
						}
						// the first two characters of the event comment hold its length
						byte[] commentBuffer = new byte[2];
						commentBuffer[0] = lossComponentArray[0];
						commentBuffer[1] = lossComponentArray[1];
						String lossComponentString = new String(commentBuffer);
						short lossComponent = new Short(lossComponentString);
						OTDR_State_Event_Class NewEvent=new OTDR_State_Event_Class();
						if(lossComponent==42) {
							// pass/fail flag, then the two point loss and dB/km text at fixed positions
							if(lossComponentArray[2]=='P')
								NewEvent.Pass=true;
							else NewEvent.Pass=false;
							NewEvent.TwoPoint="";NewEvent.TwoPoint+=(char)lossComponentArray[18];
							NewEvent.TwoPoint+=(char)lossComponentArray[19];
							NewEvent.TwoPoint+=(char)lossComponentArray[20];
							NewEvent.TwoPoint+=(char)lossComponentArray[21];
							NewEvent.TwoPoint+=(char)lossComponentArray[22];
							NewEvent.TwoPoint+=(char)lossComponentArray[23];
							NewEvent.TwoPoint+=(char)lossComponentArray[24];
							NewEvent.DbKm="";NewEvent.DbKm+=(char)lossComponentArray[35];
							NewEvent.DbKm+=(char)lossComponentArray[36];
							NewEvent.DbKm+=(char)lossComponentArray[37];
							NewEvent.DbKm+=(char)lossComponentArray[38];
							NewEvent.DbKm+=(char)lossComponentArray[39];
							NewEvent.DbKm+=(char)lossComponentArray[40];
							NewEvent.DbKm+=(char)lossComponentArray[41];
						}
						else i=lossComponent+2;
						float EventDistance = getDistanceInKmFrom100psUnits(eventPointTable);
						NewEvent.DistanceInKm=EventDistance;
						DecimalFormat DistanceFormat;
					        
						if (EventDistance < 10 && OTDRFile.cursorADistance > -10) DistanceFormat = new DecimalFormat("0.0000");
						else if (EventDistance < 100 && OTDRFile.cursorADistance > -100) DistanceFormat = new DecimalFormat("0.000");
						else DistanceFormat = new DecimalFormat("0.00");

						NewEvent.Distance=DistanceFormat.format(EventDistance);
					        
						NewEvent.Type=new String(eventCode).trim();
						NewEvent.Index=getIndexFromDistanceInKm(NewEvent.DistanceInKm,OTDRFile);
						NewEvent.Loss=String.valueOf(sEventLossMag/1000f);
						if (((int)sEventLossMag == 0x7FFF)||NewEvent.Type.equals("Link")) NewEvent.Loss="-N/A-"; //no loss value for this event
						else if(sEventLossMag > 0) NewEvent.Loss="+"+NewEvent.Loss;
						OTDRFile.events.add(NewEvent);
					}
					j=100; //bypass
				}
			}
			for (j=0;j<chunkCount-1;j++)
			{
				if(Chunks[j][0]=='D'&&Chunks[j][1]=='a'&&Chunks[j][2]=='t') //Data Block
				{
					i=8;
					int aLength = Chunks[j][11] & 0xFF; // total data points
					aLength<<=8;
					aLength=aLength|(Chunks[j][10]&0xFF);
					aLength<<=8;
					aLength=aLength|(Chunks[j][9]&0xFF);
					aLength<<=8;
					aLength=aLength|(Chunks[j][i]&0xFF);
					i+=4;
					OTDRFile.dataPoints=aLength;
					i+=2+4+2;
					for (int k = 0; k < OTDRFile.dataPoints; k++)
					{
						aLength = Chunks[j][i + 1] & 0xFF;
						aLength<<=8;
						aLength=aLength|(Chunks[j][i]&0xFF);
						i+=2;
						int theData2 = aLength;
						float theData3 = (float) (40f - (float) theData2 / 1000f);
						OTDRFile.data[k] = theData3;
					}
					j=100; //bypass
				}
			}
			for (j = 0; j < chunkCount - 1; j++) {
				if (Chunks[j][0] == 'B' && Chunks[j][1] == 'i'
						&& Chunks[j][2] == 'd' && Chunks[j][3] == 'i') { // Bidi block
					byte[] needed = new byte[Chunks[j].length - 5];

					for (int k = 0; k < Chunks[j].length - 5; k++)
						needed[k] = Chunks[j][k + 5];
					G.OTDR2 = (OTDR_State) deserializeObject(needed);
					G.DualTraceEnabled = true;
					G.DualTraceIsBidi = true;
				}
			}
			OTDRFile.actualRange = (float)(OTDRFile.dataPoints-OTDRFile.zeroMeterOffset)*getMetersPerPoint_nonA(OTDRFile)/1000f;
			OTDRFile.cursorAIndex=OTDRFile.dataPoints/4;
			OTDRFile.cursorADistance=getDistanceInKmFromIndex(OTDRFile.cursorAIndex);
			OTDRFile.cursorBIndex=OTDRFile.dataPoints/2;
			OTDRFile.cursorBDistance=getDistanceInKmFromIndex(OTDRFile.cursorBIndex);
			OTDRFile.lossMode=G.OTDR.lossMode;
			return OTDRFile;
	}
}
