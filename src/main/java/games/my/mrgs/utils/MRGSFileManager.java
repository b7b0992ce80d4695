/*
 * Static file helpers over java.io that copy, move, read, write and delete files and directory
 * trees, list a directory with name filters, and build paths inside the app's private data
 * directory. getWritableAppPath is the root for getAuthPath and getPastboardPath, which each
 * create their subfolder through createDirs on every call where it is missing. Most methods report
 * failure with a boolean or null return plus a log entry instead of an exception. fileToString is
 * the only method that declares IOException.
 */
package games.my.mrgs.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.util.Log;

import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class MRGSFileManager {

    /**
     * Folder name that getWritableAppPath appends to the app data directory.
     */
    private static final String _documents = "Documents";

    public static boolean availableSDCard() {
        // True only for the fully mounted state; a read-only mount reports a different state and
        // gives false.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Directories are copied recursively, and each target is created with mkdir, so the parent of
     * dstFile must already exist. The first failing entry stops the copy and returns false,
     * leaving whatever was already copied in place. For a plain file, an existing dstFile is
     * overwritten.
     */
    public static boolean copyFileOrDirectory(File srcFile, File dstFile) {

        if (srcFile.isDirectory()) {
            if (!dstFile.exists()) {
                if (!dstFile.mkdir()) {
                    MRGSLog.error(String.format("Fail to create target directory while copying '%s' to '%s'", srcFile.getAbsolutePath(),  dstFile.getAbsolutePath()));
                    return false;
                }
            }
            // An unreadable directory lists as null, which fails the copy.
            String[] fileNames = srcFile.list();
            if (fileNames == null) {
                MRGSLog.error(String.format("Fail to list '%s' while copying it", srcFile.getAbsolutePath()));
                return false;
            }
            for (String fileName : fileNames) {
                if (!copyFileOrDirectory(new File(srcFile, fileName), new File(dstFile, fileName))) {
                    return false;
                }
            }

            return true;
        }

        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(srcFile);
            out = new FileOutputStream(dstFile);

            // Copies in 1 KB chunks until read signals end of stream.
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }

            // Closing inside the try lets a failing close reach the catch and return false; the
            // finally block covers paths where an exception skipped these calls.
            in.close();
            out.close();
        } catch(IOException ex) {
            MRGSLog.error(String.format("Fail to copy '%s' to '%s'", srcFile.getAbsolutePath(),  dstFile.getAbsolutePath()));

            return false;
        } finally {
            MRGSStreamUtils.closeSilently(in);
            MRGSStreamUtils.closeSilently(out);
        }

        return true;
    }

    public static boolean createDirs(String path) {
        // The path is always prefixed with a separator, so "a/b" becomes "/a/b". A path that
        // already starts with one gets a doubled separator, which java.io.File collapses. The
        // method returns true when the directory already exists or mkdirs creates it together with
        // any missing parents.
        final String documentsPath = File.separator + path;

        File f = new File(documentsPath);
        return (f.exists() || f.mkdirs());
    }

    public static boolean deleteDirectory(File file) {

        // Returns false when the file is missing or is not a directory. Failures deleting children
        // are ignored, but any leftover child makes the final delete of the non-empty directory
        // fail, so the result tells whether the whole tree is gone.
        if (file.exists() && file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (child != null && child.isDirectory()) {
                        deleteDirectory(child);
                    } else {
                        deleteFileSilently(child);
                    }
                }
            }

            try {
                return file.delete();
            } catch (Exception e) {
            }
        }

        return false;
    }

    public static boolean deleteFile(String path) {
        // A path that doesn't exist counts as deleted and gives true; an existing non-empty
        // directory can't be deleted and gives false.
        if (existFile(path)) {
            File f = new File(path);
            return f.delete();
        }

        return true;
    }

    /**
     * Null input, a failed delete and any exception all give false.
     */
    public static boolean deleteFileSilently(File file) {
        try {
            if (file != null) {
                if (file.delete()) {
                    return true;
                }
            }
        } catch (Exception e) {
        }

        return false;
    }

    public static boolean existFile(String path) {
        File file = new File(path);

        return file.exists();
    }

    public static String fileToString(File file) throws IOException {
        InputStream inputStream = new FileInputStream(file);
        return MRGSStreamUtils.streamToString(inputStream);
    }

    public static String getAuthPath() {
        // The folder is created when missing; a createDirs failure is not reported, and the path
        // is returned either way.
        String authPath = getWritableAppPath() + "mrgsauth/";
        if (!existFile(authPath)) {
            createDirs(authPath);
        }

        return authPath;
    }

    public static String getFileExtension(String fileName) {
        // Only text after the last dot counts: "a.tar.gz" gives "gz", "name." gives an empty
        // string and "README" gives null.
        int index = fileName.lastIndexOf(".");
        return (index >= 0) ? fileName.substring(++index) : null;
    }

    public static MRGSList getListFilesOfDirectory(String directoryPath) {
        return getListFilesOfDirectory(directoryPath, null, null);
    }

    public static MRGSList getListFilesOfDirectory(String directoryPath, final String filenameStarts, final String extension) {
        File directory = new File(directoryPath);
        File[] listFile = directory.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                // A null prefix or null extension turns that check off. The extension is matched
                // together with its leading dot, so "png" matches "x.png" but not "xpng".
                if ((filenameStarts == null || filename.startsWith(filenameStarts))
                        && (extension == null || filename.endsWith("." + extension)))
                {
                    return true;
                }
                return false;
            }
        });
        MRGSList filesList = new MRGSList();
        // listFiles returns null for a missing or unreadable directory, which yields an empty
        // list; each entry is directoryPath joined with the file name.
        for (File file : listFile == null ? new File[0] : listFile) {
            filesList.add(file.getPath());
        }
        return filesList;
    }

    public static String getPastboardPath() {
        String pastboardPath = getWritableAppPath()  + "mrgservice/";

        if (!existFile(pastboardPath)) {
            createDirs(pastboardPath);
        }

        return pastboardPath;
    }

    public static String getWritableAppPath() {
        return getWritableAppPath(MRGService.getAppContext());
    }

    public static String getWritableAppPath(Context context) {
        // Without a context the stack trace is logged and an empty string is returned.
        if (context == null) {
            MRGSLog.printStackTrace("MRGSFileManager.getWritableAppPath");
            return "";
        }

        ApplicationInfo applicationInfo = context.getApplicationInfo();
        if (applicationInfo == null) {
            return "";
        }

        // Uses dataDir/Documents/ and falls back to dataDir/ when that folder can't be created;
        // both results end with a separator, so a name can be appended directly.
        String basePath = applicationInfo.dataDir + File.separator;
        String result = basePath + _documents + File.separator;

        if (createDirs(result)) {
            return result;
        } else {
            return basePath;
        }
    }

    public static boolean hasFileExtension(String fileName) {
        String fileExtension = getFileExtension(fileName);
        return MRGSStringUtils.isNotEmpty(fileExtension);
    }

    /**
     * Moves by copying and then deleting the source. The result of that delete is not checked, so
     * if it fails both files remain and the new file is still returned. A file of the same name in
     * dir is overwritten. Any exception is logged and gives null.
     */
    public static File moveFile(File file, File dir) {
        FileInputStream iStream = null;
        FileOutputStream oStream = null;

        try {
            // The mkdirs result is ignored; the exists check below decides whether to go on.
            if (!dir.exists()) {
                dir.mkdirs();
            }

            if (!dir.exists()) {
                return null;
            }

            File newFile = new File(dir, file.getName());

            if (!newFile.exists()) {
                newFile.createNewFile();
            }

            if (!newFile.exists()) {
                return null;
            }

            iStream = new FileInputStream(file);
            oStream = new FileOutputStream(newFile);

            // Copies with an 8192-byte buffer before the source is removed.
            MRGSStreamUtils.copy(iStream, oStream, 8192);
            file.delete();

            return newFile;
        } catch (Exception e) {
            Log.e("MRGService", "Couldn't move a file, cause: " + e);
            return null;
        } finally {
            MRGSStreamUtils.closeSilently(iStream);
            MRGSStreamUtils.closeSilently(oStream);
        }
    }

    public static byte[] readFile(File toRead) {
        byte[] data = null;

        // Null, a missing file and any IOException all give null.
        if (toRead == null || !toRead.exists()) {
            return null;
        }

        RandomAccessFile f = null;
        try {
            f = new RandomAccessFile(toRead, "r");
            // The array is sized to the file length reported by RandomAccessFile.
            data = new byte[(int) f.length()];
            f.read(data);
            f.close();
        } catch (IOException e) {
            Log.e("MRGService", e.getMessage(), e);
            return null;
        } finally {
            MRGSStreamUtils.closeSilently(f);
        }

        return data;
    }

    public static byte[] readFile(String path) {
        File toRead = new File(path);

        return readFile(toRead);
    }

    public static boolean removeContentOfDirectory(File directory) {
        // Deletes the whole tree, the directory itself included. A file that can't be deleted
        // stops the walk and returns false. Results from nested directories are not checked, but
        // any leftovers make the parent's delete fail. For a plain file, listFiles is null and the
        // file itself is deleted.
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file: files) {
                if (file.isDirectory()) {
                    removeContentOfDirectory(file);
                } else {
                    if (!file.delete()) {
                        MRGSLog.error(String.format("Fail to delete file '%s'", file.getAbsolutePath()));
                        return false;
                    }
                }
            }
        }

        return directory.delete();
    }

    public static boolean removeContentOfDirectory(String directoryPath) {
        File directory = new File(directoryPath);
        return removeContentOfDirectory(directory);
    }


    public static boolean writeFile(byte[] data, File toWrite) {
        FileOutputStream f = null;
        try {
            // Creates or truncates toWrite; gives false when it can't be opened, for example when
            // the parent directory is missing, or when the write fails.
            f = new FileOutputStream(toWrite);
        } catch (FileNotFoundException e) {
            MRGSLog.error("MRGService", e);
            return false;
        }

        try {
            f.write(data);
            f.close();
        } catch (IOException e) {
            Log.e("MRGService", e.getMessage(), e);
            return false;
        } finally {
            MRGSStreamUtils.closeSilently(f);
        }

        return true;
    }

    public static boolean writeFile(byte[] data, String path) {
        File toWrite = new File(path);

        return writeFile(data, toWrite);
    }

}
