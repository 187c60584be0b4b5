/*
 * Keeps a Base64 text file and its decoded sibling, the same path plus "_binary", consistent.
 * writeBase64ToFile replaces the text and first deletes any existing sibling. decodeBase64ToBinary
 * builds the sibling only when it is absent, so a rewrite forces the next decode to regenerate it.
 */
package com.wellato.binary.utility;

import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BinaryDataUtils {

	/**
	 * Example: "/x/img" decodes into "/x/img_binary". An existing binary file is reused without
	 * decoding again. Returns null, and keeps no binary file, when the Base64 file is missing, empty
	 * or malformed or the write fails.
	 */
	public static String decodeBase64ToBinary(String base64FilePath) {
		// Derived by appending "_binary" to the given path, matching the name writeBase64ToFile
		// deletes.
		String decodedBinaryFilePath = base64FilePath+"_binary";
		try{			
			File f = new File(decodedBinaryFilePath);
			Log.d(OnDemandUtilityConstants.TAG,"BinaryDataUitls.decodeBase64ToBinary binary file is " + f);
			// An existing file is trusted as already decoded. Freshness relies on
			// writeBase64ToFile deleting it whenever the text changes.
			if(!f.exists()){
				Log.d(OnDemandUtilityConstants.TAG,"BinaryDataUtils.decodeBase64ToBinary binary file doesnt exist. Creating one.");
				f.createNewFile();
				f.setReadable(true);
				f.setWritable(true);
				String base64String = BlobStoreUtil.getBase64FromFile(base64FilePath);
				if(base64String.length()>0){
					// Malformed Base64 throws IllegalArgumentException, which the catch below
					// handles like an I/O error.
					byte[] binaryData = Base64.decode(base64String, Base64.DEFAULT);
					try (FileOutputStream fos = new FileOutputStream(f)) {
						fos.write(binaryData);
						fos.flush();
					}
					Log.d(OnDemandUtilityConstants.TAG,"\n writing of binary completed.");
				} else {
					throw new IOException("No Base64 content in " + base64FilePath);
				}
			}
		}catch (IOException | IllegalArgumentException ie) {
			Log.d(OnDemandUtilityConstants.TAG,"Error in File Operations " + ie.getMessage());
			// A partly written binary file would be reused by later calls as if it were decoded.
			new File(decodedBinaryFilePath).delete();
			return null;
		}
		return decodedBinaryFilePath;
	}

	/**
	 * Returns false if an existing "_binary" sibling can't be deleted or any I/O fails, and true
	 * after a full write. FileOutputStream truncates, so old text is replaced rather than appended
	 * to.
	 */
	public static boolean writeBase64ToFile(String base64FilePath, String base64String){
		try{
			Log.d(OnDemandUtilityConstants.TAG, "BinaryDataUtils.writeBase64ToFile - Writing base64 string to file " + base64FilePath);
			File base64File = new File(base64FilePath);
			if(!base64File.exists()){
				Log.d(OnDemandUtilityConstants.TAG, "BinaryDataUtils.writeBase64ToFile - Created file at path " + base64FilePath);
				base64File.createNewFile();
			}
			File binaryFile = new File(base64FilePath+"_binary");
			// Deleted before writing, so a binary decoded from the old text can never be reused
			// with the new text.
			if(binaryFile.exists()){
				Log.d(OnDemandUtilityConstants.TAG, "BinaryDataUtils.writeBase64ToFile - _binary file exists. Deleting it.");
				boolean binaryFileDeleteResult = binaryFile.delete();
				Log.d(OnDemandUtilityConstants.TAG, "BinaryDataUtils.writeBase64ToFile - Result of _binary file delete " + binaryFileDeleteResult);
				if(!binaryFileDeleteResult){
					return false;
				}
			}
			base64File.setWritable(true);
			base64File.setReadable(true);
			try (FileOutputStream fos = new FileOutputStream(base64File)) {
				fos.write(base64String.getBytes());
				fos.flush();
			}
			return true;
		}catch(IOException io){
			Log.d(OnDemandUtilityConstants.TAG, "BinaryDataUtils.writeBase64ToFile exception " + io.fillInStackTrace());
			io.printStackTrace();
			return false;
		}
	}

}
