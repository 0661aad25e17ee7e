/*
 * File-system helpers: mapping storage-document URIs to paths, walking and copying trees,
 * single-file operations, MIME lookup and finding a removable storage root. createFileObservable
 * runs a depth-first walk on a background thread and emits matching files to the subscriber. Most
 * of the single-file helpers report failure as false or null instead of throwing.
 */
package lib.utils;

import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.webkit.MimeTypeMap;

import bolts.Task;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Pattern;

import rx.Observable;
import rx.Subscriber;

public class FileUtil {

    /**
     * Handles only external-storage document URIs and returns null for any other authority.
     */
    public static String getFilePathFromContentPath(Uri uri) {
        if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
            final String docId = DocumentsContract.getDocumentId(uri);
            final String[] split = docId.split(":");
            final String type = split[0];

            // For a document id of "primary:Music" this returns the external storage directory
            // plus "/Music/", and for "primary" alone it returns the directory with a trailing
            // slash. A document id of "ABCD-1234:DCIM" gives "storage/ABCD-1234/DCIM", which has
            // no leading slash.
            if ("primary".equalsIgnoreCase(type)) {
                if (split.length>1) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1] + "/";
                }
                else {
                    return Environment.getExternalStorageDirectory() + "/";
                }
            }
            return "storage/" + docId.replace(":", "/");
        }
        return null;
    }

    /**
     * Each subscription starts its own walk, and onCompleted is sent after the whole tree has been
     * visited.
     */
    public static Observable<File> createFileObservable(File file, final Pattern pattern) {

        return Observable.create( subscriber -> {
            Task.callInBackground(() -> {
                recurseFileObservable(file, subscriber, pattern);
                subscriber.onCompleted();
                return null;
            });
        });
    }

    /**
     * Every subdirectory is entered whatever its name. The pattern is tested with find(), so it
     * may match any part of a file name. After each emitted file the thread sleeps 50 ms.
     */
    static void recurseFileObservable(File dir, Subscriber<? super File> subscriber, final Pattern pattern) throws InterruptedException {

        File listFile[] = dir.listFiles();
        if (listFile != null && listFile.length > 0) {
            for (int i = 0; i < listFile.length; i++) {
                if (listFile[i].isDirectory()) {
                    recurseFileObservable(listFile[i], subscriber, pattern);
                }
                else if (pattern.matcher(listFile[i].getName()).find()) {
                    subscriber.onNext(listFile[i]);
                    Thread.sleep(50);
                }
            }
        }
    }

    /**
     * Copies the stream into the file in 4 KB chunks and replaces any existing content. It returns
     * false on any exception, and the input stream is closed in every case.
     */
    public static boolean writeToFile(InputStream inputStream, String fileName) {

        try {
            File file = new File(fileName);
            OutputStream fop = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[1024*4];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    fop.write(buffer, 0, bytesRead);
                }
                fop.flush();
            }
            finally {
                fop.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        finally {
            try {
                inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return true;
    }

    /**
     * Mirrors the source tree into the target and creates directories as needed. Files are copied
     * 1 KB at a time, and an existing target file is overwritten.
     */
    public static void copyDirectoryRecursive(File sourceLocation , File targetLocation) throws IOException {

        if (sourceLocation.isDirectory()) {
            if (!targetLocation.exists() && !targetLocation.mkdirs()) {
                throw new IOException("Cannot create dir " + targetLocation.getAbsolutePath());
            }

            String[] children = sourceLocation.list();
            for (int i=0; i<children.length; i++) {
                copyDirectoryRecursive(new File(sourceLocation, children[i]),
                        new File(targetLocation, children[i]));
            }
        } else {
            File parent = targetLocation.getParentFile(); // create parent dir
            if (parent != null && (!parent.exists() && !parent.mkdirs())) {
                throw new IOException("Cannot create dir " + parent.getAbsolutePath());
            }

            InputStream in = new FileInputStream(sourceLocation);
            OutputStream out = new FileOutputStream(targetLocation);

            // Copy the bits from input stream to output stream
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
        }
    }

    /**
     * Children are deleted first because File.delete cannot remove a directory that still has
     * entries; the results of the deletes are ignored.
     */
    public static void deleteRecursive(File fileOrDirectory) {

        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }
        fileOrDirectory.delete();
    }

    public static boolean moveFile(String oldLocation, String newLocation)	{
        try {
            File oldFile = new File(oldLocation);
            File newFile = new File(newLocation);
            // renameTo returns false instead of throwing when the move is not possible.
            return oldFile.renameTo(newFile);
        } catch (Exception e) {
            return false;
        }
    }

    public static String getFileExtension(String file){
        return MimeTypeMap.getFileExtensionFromUrl(file);
    }

    /**
     * The extension comes from URL-style parsing, and the result is null when the extension has no
     * known MIME type.
     */
    public static String getFileType(String file){
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(file);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        return type;
    }

    public static String getFileName(String path) {
        try {
            File file = new File(path);
            return file.getName();
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Probes the path by creating the file, and deletes it only if this call created it, so an
     * existing file is left alone. An existing file still counts as valid; only an IOException
     * gives false.
     */
    public static boolean isFilePathValid(String fileName) {
        File file = new File(fileName);
        try {
            boolean valid = file.createNewFile();
            if (valid) {
                file.delete();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean canWrite(String path) {
        try {
            File file = new File(path);
            return file.canWrite();
        }
        catch (Exception e) {
            return false;
        }
    }

    public static boolean delete(String path) {
        try {
            File file = new File(path);
            return file.delete();
        }
        catch (Exception e) {
            return false;
        }
    }

    public static String getSDPath() {
        try {

            // Keeps only the first non-empty segment of the external storage path, so
            // "/storage/emulated/0" gives "/storage".
            String sdPath = "/"; // assume the root dir matches the first root dir name
            String root = Environment.getExternalStorageDirectory().getAbsolutePath();
            String[] rootPath = root.split("/");
            for (String path : rootPath) {
                if (path.trim().length()>0) {
                    sdPath +=path;
                    break;
                }
            }
            File rootDir = new File(sdPath);
            if (rootDir.exists()) {
                File[] filesAtRoot = rootDir.listFiles();
                // Returns the first entry, other than the external storage path itself, whose path
                // contains "sdcard" in any case. On Lollipop and above it otherwise returns the
                // first entry that is removable storage. If nothing qualifies, the result is null.
                for (File file : filesAtRoot) {
                    String path = file.getAbsolutePath();
                    if (!path.equals(root)) {
                        if (path.toLowerCase().contains("sdcard")) {
                            return path;
                        }
                        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            try {
                                boolean isRemovable = Environment.isExternalStorageRemovable(file);
                                if (isRemovable) {
                                    return path;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

            return null;
        }
        catch (Exception e) {

        }
        return null;
    }

}
