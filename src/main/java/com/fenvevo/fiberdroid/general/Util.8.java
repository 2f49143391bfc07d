package com.fenvevo.fiberdroid.general;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Environment;
import android.view.Display;

import com.fenvevo.fiberdroid.R;
import com.fenvevo.fiberdroid.activities.OTDR;
import com.fenvevo.fiberdroid.bluetooth.BTCommand;
import com.fenvevo.fiberdroid.global.G;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Util {    
    
    //=================================================================================
    public static void ZoomOut() {
        if ((G.Mode == 1) || (G.Mode == 2)) {
            // Each call drops zoom to the next lower step of 16, 8, 4, 2 or 1 and moves the slider
            // to match, e.g. 12 becomes 8 with progress 25; at 1 or below nothing changes but the
            // graph is still redrawn.
            if (G.OTDR.zoom > 16) {G.OTDR.zoom = 16; G.VSB.setProgress(50);} 
            else if (G.OTDR.zoom > 8) {G.OTDR.zoom = 8; G.VSB.setProgress(25);}
            else if (G.OTDR.zoom > 4) {G.OTDR.zoom = 4; G.VSB.setProgress(12);}
            else if (G.OTDR.zoom > 2) {G.OTDR.zoom = 2; G.VSB.setProgress(6);}
            else if (G.OTDR.zoom > 1) {G.OTDR.zoom = 1; G.VSB.setProgress(0);}
            // Any cursor held by the user is released before the redraw at the new scale.
            G.OTDR.cursorAPickedUp = false;
            G.OTDR.cursorBPickedUp = false;
            OTDR.UpdateDisplay_Graph();
            G.myToast.setText("Zoom: " + Integer.toString(G.OTDR.zoom) + "x");
            G.myToast.show();     
            G.ViewID_ZoomVal.setText(Integer.toString(G.OTDR.zoom) + "x");
        } else if (G.Mode == 0) {
            // In mode 0 zooming is not done locally; command byte 100 is queued for the Bluetooth
            // link instead.
            G.commandQueue.add(new BTCommand((byte) 100));
        }        
    }        
    
    //=================================================================================
    public static void OpenHelpDocument(Context c) {
        // The help PDF is copied out of the app's raw resources to external storage so that a
        // viewer app can open it by file URI.
        String fname = Environment.getExternalStorageDirectory() + File.separator + "quickstart.pdf";
        InputStream ins = G.MainActivityContext.getResources().openRawResource(R.raw.quickstart);
        ByteArrayOutputStream outs = new ByteArrayOutputStream();
        byte[] buffer = new byte[0x400];
        int size = 0;
        File f = new File(fname);
        // An earlier copy is removed first so that the viewer never shows a stale file.
        if (f.exists()) f.delete();
        try {
            while ((size = ins.read(buffer, 0, buffer.length)) >= 0) {
                outs.write(buffer, 0, size);
            }
        } catch (IOException ex) {
            return;
        }
        try {
            ins.close();
        } catch (IOException ex) {}
        // The whole document is held in memory before it is written out.
        buffer = outs.toByteArray();
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(f);
        } catch (FileNotFoundException ex) {
            return;
        }
        try {
            fos.write(buffer);
        } catch (IOException ex) {
            return;
        }
        try {
            fos.close();
        } catch (IOException ex) {}
        Uri path = Uri.fromFile(new File(fname));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(path);
        try {
            // If no app can view the file, the call does nothing and no message is shown.
            c.startActivity(intent);
        } catch (ActivityNotFoundException ex) {}
    }
    
    //=================================================================================
    public static void ForceMeasurementAndParameterView() {        
        // Only child 0 is left; from any other child the flipper stays where it is.
        if (G.ViewID_InfoEventPageFlipper.getDisplayedChild() == 0) {
            G.ViewID_InfoEventPageFlipper.showNext();
        }
    }        
    
    //=================================================================================
    public static void RGBArrayToBMPFile(int W, int H, File outputFile, byte[] RGBData) {
        // The output is a 54-byte header plus 3 bytes per input value, so 10 input values give 84
        // bytes; the header below is fixed and does not change with W or H.
        byte[] output = new byte[(RGBData.length * 3) + 54];                
        int inputIndex = 0;
        // 24-bit BMP header, sized for a fixed 240x200 image
        output[0] = 0x42;
        output[1] = 0x4D;
        output[2] = (byte)0xB6;
        output[3] = 0x32;
        output[4] = 0x02;
        output[5] = 0x00;
        output[6] = 0x00;
        output[7] = 0x00;
        output[8] = 0x00;
        output[9] = 0x00;
        output[10] = 0x36;
        output[11] = 0x00;
        output[12] = 0x00;
        output[13] = 0x00;
        output[14] = 0x28;
        output[15] = 0x00;
        output[16] = 0x00;
        output[17] = 0x00;
        output[18] = (byte)0xF0;
        output[19] = 0x00;
        output[20] = 0x00;
        output[21] = 0x00;
        output[22] = (byte)0xC8;
        output[23] = 0x00;
        output[24] = 0x00;
        output[25] = 0x00;
        output[26] = 0x01;
        output[27] = 0x00;
        output[28] = 24;
        output[29] = 0x00;
        output[30] = 0x00;
        output[31] = 0x00;
        output[32] = 0x00;
        output[33] = 0x00;
        output[34] = (byte)0x80;
        output[35] = 0x32;
        output[36] = 0x02;
        output[37] = 0x00;
        output[38] = 0x00;
        output[39] = 0x00;
        output[40] = 0x00;
        output[41] = 0x00;
        output[42] = 0x00;
        output[43] = 0x00;
        output[44] = 0x00;
        output[45] = 0x00;
        output[46] = 0x00;
        output[47] = 0x00;
        output[48] = 0x00;
        output[49] = 0x00;
        output[50] = 0x00;
        output[51] = 0x00;
        output[52] = 0x00;
        output[53] = 0x00;
        // Values 0..3 are palette colours (BGR order); anything else is a grey level
        for (int i = 54; i < output.length; i += 3, inputIndex++) {
            if (RGBData[inputIndex] == 0) {
                output[i + 0] = 0;
                output[i + 1] = 0;
                output[i + 2] = (byte)(0xff);
            }
            else if (RGBData[inputIndex] == 1) {
                output[i + 0] = 0;
                output[i + 1] = (byte)(0xff);
                output[i + 2] = 0;
            }
            else if (RGBData[inputIndex] == 2) {
                output[i + 0] = (byte)(0xff);
                output[i + 1] = 0;
                output[i + 2] = 0;
            }     
            else if (RGBData[inputIndex] == 3) {
                output[i + 0] = 0;
                output[i + 1] = (byte)(0xff);
                output[i + 2] = (byte)(0xff);
            }
            else {
                output[i + 0] = RGBData[inputIndex];
                output[i + 1] = RGBData[inputIndex];
                output[i + 2] = RGBData[inputIndex];
            }
        }
        // Any earlier file is removed; a failure to open or write returns with no error reported.
        if (outputFile.exists()) outputFile.delete();
        OutputStream os = null;
        try {
            os = new FileOutputStream(outputFile);
        } catch (FileNotFoundException ex) {
            return;
        }
        try {
            os.write(output);
            os.close();
        } catch (IOException ex) {            
        }
    }
    
    //=================================================================================
    public static void CopyExampleScopeFile() {
        String outFullPath = G.MainActivityContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + File.separator + "Scope Example 1.bmp";
        AssetManager am = G.ApplicationContext.getAssets();
        InputStream is = null;
        OutputStream os = null;
        byte[] buffer = new byte[1024];
        int byteCount;
        try {
            is = am.open("scopeex.mp3");
            // FileOutputStream truncates an existing file, so the example is rewritten on every
            // call; any open or read error ends the copy silently.
            os = new FileOutputStream(outFullPath);
            while ((byteCount = is.read(buffer)) != -1) {
                os.write(buffer, 0, byteCount);
            }
            is.close();
            os.flush();
            os.close();
        } catch (FileNotFoundException ex) {             
            return;
        } catch (IOException ex) {            
            return;
        }
    }
    
    //=================================================================================
    public static void CopyExampleTraceFile() {
        String outFullPath = G.MainActivityContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + File.separator + "Trace Example 1.sor";
        AssetManager am = G.ApplicationContext.getAssets();
        InputStream is = null;
        OutputStream os = null;
        byte[] buffer = new byte[1024];
        int byteCount;
        try {
            is = am.open("traceex.sor");
            // Any earlier example trace is overwritten; an error ends the copy silently.
            os = new FileOutputStream(outFullPath);
            while ((byteCount = is.read(buffer)) != -1) {
                os.write(buffer, 0, byteCount);
            }
            is.close();
            os.flush();
            os.close();
            
        } catch (FileNotFoundException ex) {             
            return;
        } catch (IOException ex) {            
            return;
        }
    }
    
    //===================================================================================
    public static void CopyFirmwareFileAndDoUpgrade() {
        String outputPath = G.MainActivityContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + File.separator + "upgrade.bin";
        AssetManager am = G.ApplicationContext.getAssets();
        InputStream is = null;
        OutputStream os = null;
        byte[] buffer = new byte[1024];
        int byteCount = 0;
        try {
            is = am.open("FBD25.bin");
            os = new FileOutputStream(outputPath);
            while ((byteCount = is.read(buffer)) != -1) {
                os.write(buffer, 0, byteCount);
            } // while
            is.close();
            os.flush();
            os.close();
        }
        catch (FileNotFoundException ex) {                       
            return;
        }
        catch (IOException ex) {
            return;
        }
        // The size check runs on the written copy, so a short or failed write is caught here as
        // well.
        File file = new File(outputPath);
        // A valid firmware image is exactly 256 KiB
        if (file.length() != (1024 * 256)) {
            G.myToast.setText("Error: Invalid file size.");
            G.myToast.show();
        }
        else {   
            // Only a file of the right size records its path and opens the progress dialog; the
            // copy stays on disk in either case.
            G.FirmwareUpgradeFullPath = outputPath;            
            G.FirmwareTransferProgressDialog = ProgressDialog.show(G.MainActivityContext, "Uploading new firmware", "Preparing file...");
            // Progress runs from 0 to 32 steps.
            G.FirmwareTransferProgressDialog.setMax(32);
            G.FirmwareTransferProgressDialog.setProgress(0);
        } // OK: doing upgrade
    }
    
    //=========================================================================
    public static double GetAspectRatio() {
        Display display = G.MainActivity.getWindowManager().getDefaultDisplay();
        int width = display.getWidth();        
        int height = display.getHeight();        
        // The casts force floating-point division, e.g. 1280 by 800 gives 1.6 rather than 1.
        return (float)width / (float)height;
    }
    
}
