package com.wellato.binary.utility;

import android.content.Context;

import com.konylabs.android.KonyMain;

import java.io.File;
import java.util.Vector;

/*
* This class will provide all API's necessary for the file operations
*/
public class BlobStoreUtil {
    /**
     * This function will give the directory path "/data/data/<packageName>/blobs/" in Android.
     * @return String of directory path "/data/data/<packageName>/blobs/"
     */

    public static String getDirectoryPath() {
        // If no application context is available, packageName stays null and the concatenation
        // below puts the literal text "null" into the path.
        String packageName = null;
        Context context = KonyMain.getAppContext();
        if (context != null) {
            packageName = context.getPackageName();
        }

        //Platform specific ..used /data/data/<packageName>/blobs/
        String blobFilePath = "/data/data/" + packageName + "/blobs/";
        // The returned path always ends with "/", so callers append a bare file name to it.
        return blobFilePath;
    }

    /**
     * This function will rename temp file to with new file path
     * 
     * @param tempFilePath
     *            temp file path
     * @param binaryFilePath
     *            file path
     * @return If success - true, else-false
     */
    public static boolean renameFile(String tempFilePath, String binaryFilePath) {
        // Null or empty paths are rejected before any file is touched.
        if (tempFilePath == null || tempFilePath.isEmpty() || binaryFilePath == null || binaryFilePath.isEmpty()) {
            Log.d(OnDemandUtilityConstants.TAG, "Invalid file paths " + tempFilePath + " , " + binaryFilePath);
            return false;
        }

        File from = new File(tempFilePath);
        File to = new File(binaryFilePath);

        // Starts true so that a destination which does not exist counts as cleared.
        boolean deleteToFileResult = true;
        if (to.exists()) {
            Log.d(OnDemandUtilityConstants.TAG, "File exists and attempting to delete file " + binaryFilePath);
            // An existing destination is removed first, because File.renameTo may fail when the
            // target already exists.
            deleteToFileResult = to.delete();
        }

        // If the old destination could not be removed, the temp file is left in place and no
        // rename is attempted.
        if (!deleteToFileResult) {
            Log.d(OnDemandUtilityConstants.TAG, "Failed to delete file " + binaryFilePath);
            return false;
        }

        // The old destination is already gone here, so a failed rename leaves no file at
        // binaryFilePath.
        boolean result = from.renameTo(to);
        if (result) {
            Log.d(OnDemandUtilityConstants.TAG, "Renamed file from " + tempFilePath + " to " + binaryFilePath);
        } else {
            Log.d(OnDemandUtilityConstants.TAG, "Failed to rename file from " + tempFilePath + " to " + binaryFilePath);
        }

        return result;
    }

    /**
     * This method will create blobs directory in platform specific location
     */
    public static void createBlobsDir() {
        String blobFilePath = getDirectoryPath();
        File path = new File(blobFilePath);
        Log.d(OnDemandUtilityConstants.TAG, "Creating /blobs directory in platform specific location");
        if (!path.exists()) {
            // mkdirs also creates any missing parent directories.
            path.mkdirs();
        }
    }

    /**
     * This saveBase64File will be responsible for generating file path and make an entry in file and returns the file path
     * 
     * @param blobColumnFilePath
     *            File path in which the base64 pojo to be stored
     * @param blobEncodedData
     *            base64 of the given file
     * @return If success - file path, else-null
     */
    public static String saveBase64File(String blobColumnFilePath, String blobEncodedData) {
        String base64FilePath = blobColumnFilePath;

        String blobFilePath = getDirectoryPath(); //"/data/data/<package>/blobs/"
        // A path that contains the blobs directory anywhere is used as is, and any other path is
        // taken as relative to it. For example "12_img" becomes
        // "/data/data/<packageName>/blobs/12_img".
        if (!base64FilePath.contains(blobFilePath)) {
            base64FilePath = blobFilePath + blobColumnFilePath;
        }

        Log.d(OnDemandUtilityConstants.TAG, "BlobStoreUtil.saveFile - Writing base64 to given file " + base64FilePath);
        boolean writeToFileResult = BinaryDataUtils.writeBase64ToFile(base64FilePath, blobEncodedData); //write the base64 data to stored filePath
        Log.d(OnDemandUtilityConstants.TAG, "BlobStoreUtil.saveFile - Writing to file result is " + writeToFileResult);
        // The caller gets back the full path actually written, not the path it passed in.
        if (writeToFileResult) {
            return base64FilePath;
        } else {
            return null;
        }
    }

    /**
     * To decode the given base64 file
     * 
     * @param base64FilePath
     *            the input base64 file path
     * @return Decode file or if fails null
     */
    public static String decodeBase64File(String base64FilePath) {
        return BinaryDataUtils.decodeBase64ToBinary(base64FilePath);
    }

    /**
     * To decode the given base64 file
     * 
     * @param base64FilePathVector
     *            List of base64 files
     * @return Vector of the results of decoding each file, in the given order
     */
    public static Vector<String> decodeBase64Files(Vector<String> base64FilePathVector) {
        // One entry is added per input path, in the same order, whatever each decode returns, so
        // positions match the input vector.
        Vector<String> binaryFileVector = new Vector<String>();
        for (String eachFile : base64FilePathVector) {
            Log.d(OnDemandUtilityConstants.TAG, "BlobStoreUtil.decodeFiles decoding file " + eachFile);
            binaryFileVector.add(BinaryDataUtils.decodeBase64ToBinary(eachFile));
        }

        return binaryFileVector;
    }

    /**
     * Get the base64 from the file
     * 
     * @param filePath
     *            Path of the file to be fetched
     * 
     * @return Base64 present in the file else if any exception/error null is run
     */
    public static String getBase64FromFile(String filePath) {
        long currentTime = System.currentTimeMillis();
        Log.d(OnDemandUtilityConstants.TAG, "Fetching the file using java base64 util start time:" + currentTime);
        String base64 = BlobFileUtils.toString(filePath);
        Log.d(OnDemandUtilityConstants.TAG, "Fetching the file using java base64 util  time:" + (System.currentTimeMillis() - currentTime));
        return base64;
    }

    /**
     * Delete the file
     * 
     * @param base64FilePath
     *            Path of the file to be deleted
     * 
     * @return True if deletion is successful
     */
    public static boolean deleteBlobFile(String base64FilePath) {
        Log.d(OnDemandUtilityConstants.TAG, "BlobStoreUtil.deleteFile deleting file " + base64FilePath);
        // Starts true so that a base64 file which does not exist counts as deleted.
        boolean result = true;
        File base64File = new File(base64FilePath);
        if (base64File.exists()) {
            result = base64File.delete();
        }

        Log.d(OnDemandUtilityConstants.TAG, "BlobStoreUtil.deleteFile result of base64 file deletion is " + result);
        // The decoded binary of a base64 file is kept beside it with a "_binary" suffix
        String binaryDecodedFile = base64FilePath + "_binary";
        File binaryFile = new File(binaryDecodedFile);
        if (binaryFile.exists()) {
            // Both files must go for the result to be true.
            result = binaryFile.delete() && result;
        }

        Log.d(OnDemandUtilityConstants.TAG, "BlobStoreUtil.deleteFile result of binary file deletion is " + result);
        return result;
    }

    /**
     * Get the base64 for set of files in the given
     * 
     * @param filePathVector
     *            List of file paths
     * 
     * @return Vector of base64 for every file in the given vector, if there are file paths
     * 
     */
    public static Vector<String> getBase64FromFiles(Vector<String> filePathVector) {
        long currentTime = System.currentTimeMillis();
        Log.d(OnDemandUtilityConstants.TAG, "Fetching the file using java base64 util start time:" + currentTime);
        Vector<String> blobBase64Vector = new Vector<String>();
        for (String fPath : filePathVector) {
            // One entry is added per path, in input order, so positions match filePathVector.
            blobBase64Vector.add(BlobFileUtils.toString(fPath));
        }
        Log.d(OnDemandUtilityConstants.TAG, "Fetching the file using java base64 util End time:" + (System.currentTimeMillis() - currentTime));
        return blobBase64Vector;
    }

    /**
     * Delete all files present under /blobs/ folder
     * 
     * @return true if everything is deleted successfully
     */
    public static boolean deleteAllBinaryFiles() {
        String blobStorageLocation = getDirectoryPath();
        File blobDirectory = new File(blobStorageLocation);
        boolean deleteResult = true;
        // listFiles also returns null when the path is not a directory or cannot be read. Both
        // cases are reported as success.
        File[] filesToDelete = blobDirectory.listFiles();
        // No /blobs/ directory means there is nothing to delete
        if (filesToDelete == null) {
            return deleteResult;
        }
        // Only direct children are deleted. The loop stops at the first failure, and later files
        // are left in place.
        for (File fileToDelete : filesToDelete) {
            deleteResult = fileToDelete.delete();
            if (!deleteResult) {
                Log.d(OnDemandUtilityConstants.TAG, "BlobStoreUtil.deleteOnReset Error in deleting file " + fileToDelete);
                break;
            }
        }

        return deleteResult;
    }
}
