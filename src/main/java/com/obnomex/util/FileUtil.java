/*
 * Static helpers for reading whole streams, opening AES-encrypted file streams, deleting folder
 * trees, downloading over HTTP with OkHttp and unpacking zip archives. downloadAndExtract ties
 * several together. It downloads into a temporary file inside the target folder through
 * downloadFile, optionally clears the folder except that file with deleteExcept, then calls unzip,
 * which deletes the archive on success. Most helpers catch every Throwable and report failure as
 * false instead of throwing, so callers must check the result. The encrypted openers need the same
 * key string to read back what was written.
 */
package com.obnomex.util;

import okhttp3.Request;
import okhttp3.Response;

import android.util.Log;

import com.obnomex.p4p.AppConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public final class FileUtil {

    /**
     * Shared filters that match zip and json names by a case-insensitive suffix.
     */
    public static final FilenameFilter zipFilter = new ZipFileFilter();
    public static final FilenameFilter jsonFilter = new JsonFileFilter();

    /**
     * Reads until the buffer is full or the stream gives no more bytes, and returns the total
     * read. If the first read returns 0 or -1, that value is returned unchanged. Example: a
     * 10-byte array filled by reads of 4 and then 6 gives offset 10 and len 0, one last
     * zero-length read, and a return of 10.
     */
    public static int readFully (InputStream in, byte[] data) throws IOException {
        int offset;
        int bytesRead;
        int len = data.length;
        
        bytesRead = in.read(data);
        // when the first read gets nothing, its result is returned as is
        offset = bytesRead;
        
        if (bytesRead > 0){
			offset = 0;
        	
            while ((bytesRead > 0) && (len > 0)) {
                offset += bytesRead;
                len -= bytesRead;
                bytesRead = in.read(data, offset, len);
            }
        }
        
        return offset;        
    }

    /**
     * The whole file as UTF-8 text.
     */
    public static String readText (File file) throws IOException {
        // The buffer is sized once from the current file length; the stream is closed in finally
        // even if reading throws.
        byte[] data = new byte[(int) file.length()];
        InputStream in = new FileInputStream(file);
        try {
            readFully(in, data);
        } finally {
            in.close();
        }
        return new String(data, "UTF-8");
    }

    /**
     * Creates the file when it is missing and truncates it when present, then layers buffering and
     * AES encryption over it. The key string becomes bytes in the platform default charset and
     * must yield 16, 24 or 32 bytes, or init throws InvalidKeyException. The caller owns the
     * returned stream and must close it so the cipher writes its final padded block.
     */
    public static OutputStream openEncryptedOutput(File file, String key)
    throws IOException, 
    InvalidKeyException, 
    NoSuchAlgorithmException, 
    NoSuchPaddingException{
    	if (!file.exists()){
    		file.createNewFile();
    	}

        file.canWrite();
        final OutputStream outStream 
            = new FileOutputStream(file);

        final OutputStream bufStream 
            = new BufferedOutputStream(outStream);

        final SecretKeySpec skSpec =
            new SecretKeySpec(key.getBytes(), "AES");

        final Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, skSpec);

        return new CipherOutputStream(bufStream, cipher);
    }
    
    /**
     * Deletes a dir and all its content
     */
    public static boolean deleteDirectory (File dir){
        // Depth first, children go before the folder itself. Returns true whenever the folder
        // existed as a directory, even if some deletions failed; returns false when it was
        // missing, a plain file, or something threw.
        try{
            if (dir.exists() && dir.isDirectory()){
                File[] files = dir.listFiles();
                if (files != null){
                    File kid;
                    int i;
                    for (i=0; i<files.length; i++){
                        kid = files[i];
                        if (kid.isDirectory()){
                            deleteDirectory(kid);
                        }else{
                            kid.delete();
                        }
                    }
                }
                dir.delete();
                return true;
            }
        }catch (Throwable t){
        }
        return false;
    }
    
    /**
     * Extracts every entry under targetDir, creating folders as needed and overwriting existing
     * files. Any exception closes the stream and returns false, leaving already extracted files
     * and the archive in place. Only full success deletes the archive when autoDelete is set.
     */
    public static boolean unzip(File zipFile, File targetDir, boolean autoDelete){
        final int BUFFER = 8192;
        ZipInputStream zipInput = null;
        
        // check dir
        if (!targetDir.isDirectory()){
        	targetDir.mkdirs();
        }
        
        try{
            BufferedOutputStream dest = null;
            FileInputStream fileInput = new FileInputStream(zipFile);
            zipInput = new ZipInputStream(new BufferedInputStream(fileInput, BUFFER));
            ZipEntry entry;
            int count;
            byte[] data = new byte[BUFFER];
            File tmpFile;
            // The trailing separator keeps a sibling like target2 from passing as target. Example:
            // prefix /data/x/ and entry ../y/a resolve to /data/y/a, which is skipped.
            final String targetPath = targetDir.getCanonicalPath() + File.separator;
            
            // parse zip file
            while((entry = zipInput.getNextEntry()) != null) {
                
                // unzip
                tmpFile = new File(targetDir, entry.getName());
                // skip entries that would be written outside the target folder
                if (!tmpFile.getCanonicalPath().startsWith(targetPath)){
                    continue;
                }
                if (entry.isDirectory()){
                    if (!tmpFile.isDirectory()){
                        tmpFile.mkdirs();
                    }
                    continue;
                }
                
            	else {
	                // directory
	                if (!tmpFile.getParentFile().isDirectory()){
	                    tmpFile.getParentFile().mkdirs();
	                }
	                
	                // unzip
	                final FileOutputStream fout 
	                = new FileOutputStream(tmpFile, false);
	                
	                // Each file gets its own stream, flushed and closed in finally so a failing
	                // entry still releases its file.
	                dest = new BufferedOutputStream(fout, BUFFER);
	                try{
	                    while ((count = zipInput.read(data, 0, BUFFER)) != -1) {
	                        dest.write(data, 0, count);
	                    }
	                    zipInput.closeEntry();
	                }finally{
	                    dest.flush();
	                    dest.close();
	                }
                }
            }
        }catch (Throwable t){
            try {
                zipInput.close();
            } catch (Throwable tt) {
            }
            return false;
            
        }
        try {
            zipInput.close();
        } catch (Throwable tt) {
        }

        if (autoDelete){
            zipFile.delete();
        }
        return true;
    }
    
    /**
     * Empties the folder depth first, then returns whether the folder itself was deleted. That
     * fails when any child remains, since a non-empty folder cannot be deleted.
     */
    public static boolean deleteRecursively (File dir, boolean deleteParent){
        try {
            if (dir.exists() && dir.isDirectory()){
                File[] files = dir.listFiles();
                if (files != null){
                    File kid;
                    int i;
                    for (i=0; i<files.length; i++){
                        kid = files[i];
                        if (kid.isDirectory()){
                            if (!deleteRecursively(kid, true)){
                            }
                        }else{
                            kid.delete();
                        }
                    }
                }
                return dir.delete();
            }
        } catch (Throwable t) {
        }
        return false;
    }

    /**
     * Removes every subfolder and every file except the one named by the first array entry, and
     * keeps the folder itself. Returns false if any removal failed or the folder is missing. An
     * empty array throws at the name check, which also yields false.
     */
    private static boolean deleteExcept (File dir, String[] exceptFileNames){
        try {
            if (dir.exists() && dir.isDirectory()){
                File[] files = dir.listFiles();
                boolean result = true;
                if (files != null){
                    File kid;
                    int i, k;
                    boolean skippedDeletedFile;
                    // delete all files except
                    for (i=0; i<files.length; i++){
                        kid = files[i];
                        if (kid.isDirectory()){
                            if (!deleteRecursively(kid, true)){
                                result = false;
                            }
                        }else{
                            skippedDeletedFile = false;

                            // only the first name is checked
                            for (k=0; k<1 && !skippedDeletedFile; k++){
                                if (exceptFileNames[k].equals(kid.getName())){
                                    skippedDeletedFile = true;
                                }
                            }

                            if (!skippedDeletedFile){
                                if (!kid.delete()){
                                    result = false;
                                }
                            }
                        }
                    }
                }
                return result;
            }
        } catch (Throwable t) {
        }
        return false;
    }

    /**
     * Passes no user name or password, so the internal method takes its branch using the AppConfig
     * credentials.
     */
    public static boolean downloadFile (String url, File targetFile, boolean forceRewrite){
        return downloadFileInternal(url, null, null, targetFile, forceRewrite);
    }

    /**
     * Returns false with no request when the target is a folder, or when the file exists and
     * forceRewrite is false. Otherwise it ensures the parent folder exists, fetches the URL with
     * the app's user agent, treats a status of 400 or more as failure, and streams the body into
     * the file. On any failure the file is deleted. Both streams are closed in finally, where a
     * null stream just throws into an ignored catch.
     */
    private static boolean downloadFileInternal (
            String url, String userName, String pw, File file, boolean forceRewrite){
        
        boolean result = false;
        
        InputStream ftpInput = null;
        FileOutputStream wInput = null;
        
        try {
            if (file.isDirectory()){
                return false;
            }
            
            if ((!file.exists()) || forceRewrite){
                if (!file.getParentFile().exists()){
                    if (!file.getParentFile().mkdirs()){
                        Log.e("FileDownloadUtil", "No target dir " + file.getParent() + "\n" +
    									   "and unable to create it!");
                        return false;
                    }
                }
                
                if (!file.getParentFile().isDirectory()){
                    Log.e("FileDownloadUtil", file.getParent() + " INVALID!");
                    return false;
                }
                
                // connect
                byte[] writeBuffer = new byte[100000];
                
                int bytesRead = 0;
                
                // When both are null, the client built from AppConfig credentials is used; any
                // other pair uses the default client.
                Response response = ((userName == null && pw == null)
                        ? HttpHelper.getAuthenticatedClient(
                                AppConfig.instance.authUser, AppConfig.instance.authPassword)
                        : HttpHelper.defaultClient())
                        .newCall(new Request.Builder()
                        .url(url)
                        .header("User-Agent", AppConfig.instance.getUserAgent())
                        .build())
                        .execute();

                int rcode = response.code();

                if (rcode >= 400) {
                    throw new Exception("Bad HTTP response-" + rcode + " " + response.message());
                }

                ftpInput = response.body().byteStream();
                wInput = new FileOutputStream(file);
                
                // The first chunk comes from a single read; later ones use readFully to fill the
                // 100000-byte buffer. The loop ends when a read returns 0 or -1, sleeping briefly
                // between chunks.
                bytesRead = ftpInput.read(writeBuffer);
                while (bytesRead > 0){
                    wInput.write(writeBuffer, 0, bytesRead);
                    try {
                        Thread.sleep(5);
                    } catch (Exception e) {
                    }
                    bytesRead = FileUtil.readFully(ftpInput, writeBuffer);
                }
                
                result = true;
            }
        }catch (Throwable t){
            Log.e("FileDownloadUtil", "downloadFileSync ERROR: ", t);
            try {
                file.delete();
            } catch (Throwable tt) {
            }
            result = false;
        }finally{
            try {
                ftpInput.close();
            } catch (Throwable t) {
            }
            try {
                wInput.close();
            } catch (Throwable t) {
            }
        }
        return result;
    }

    //================================================
    // Encryption tools

    public static InputStream openEncryptedInput(File file, String key)
    throws FileNotFoundException,
    InvalidKeyException,
    NoSuchAlgorithmException,
    NoSuchPaddingException{
        // Mirrors openEncryptedOutput with the same key-to-bytes rule, so only the same key string
        // reads the data back. The caller must close the stream.
        final InputStream inStream
            = new java.io.FileInputStream(file);

        final InputStream bufStream
            = new BufferedInputStream(inStream);

        final SecretKeySpec skSpec =
            new SecretKeySpec(key.getBytes(), "AES");

        final Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, skSpec);

        return new CipherInputStream(bufStream, cipher);
    }

    //************************************************
    // Zip

    public static boolean downloadAndExtract (String url, File targetDir, boolean overWriteIfExists){
        // True only when the archive was downloaded and fully extracted.
        return downloadAndExtractInternal(url, null, null, targetDir, overWriteIfExists);
    }

    /**
     * The temporary archive sits inside the target folder, so clearing for overwrite must spare it
     * by name. unzip removes it on success; after a failed unzip it stays in the folder. If the
     * folder cannot be created, the method returns false without downloading.
     */
    private static boolean downloadAndExtractInternal(
            String url, String userName, String pw, File targetDir, boolean overWriteIfExists){

        boolean result = false;
        boolean created = true;
        try {
            if (!targetDir.isDirectory()){
                created = targetDir.mkdirs();
            }
            // download and unzip
            if (created){
                // download into a temp file inside the target folder
                File tempFile = new File(targetDir, "_tmpFile");

                boolean downloaded = FileUtil.downloadFile(url,
                        tempFile, true);

                if (!downloaded){
                    Log.e("FileDownloadUtil", "Unable to download "+url+" \nto: " + targetDir.getAbsolutePath());
                }else{
                    if (overWriteIfExists){
                        deleteExcept(targetDir, new String[]{tempFile.getName()});
                    }
                    result = unzip(tempFile, targetDir, true);
                }
            }
        } catch (Throwable t) {
            result = false;
        }

        return result;
    }

}
