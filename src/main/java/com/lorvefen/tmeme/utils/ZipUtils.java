/*
 * Packs a file or folder into a zip archive and unpacks an archive into a folder. unzip reads the
 * entries in order, creating parent folders through the recursive mkdir helper and skipping any
 * entry whose canonical path falls outside the destination. The public zip checks its arguments
 * and refuses an output folder inside a source folder. It then hands the source to the private
 * recursive zip, which names each entry relative to rootPath.
 */
package com.lorvefen.tmeme.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * 压缩解压工具类
 */
public class ZipUtils {

    /**
     * @param archivePath     zip包路径
     * @param destinationPath 解压目标路径
     */
    public static void unzip(String archivePath, String destinationPath) throws Exception {
        File file = new File(destinationPath);
        // If the destination cannot be created, an exception is thrown before the archive is
        // opened.
        if ((!file.exists()) && (!file.mkdirs())) {
            throw new Exception("创建解压目标文件夹失败");
        }
        // The canonical form of the destination is the reference point for every containment check
        // below.
        String canonicalDest = file.getCanonicalPath();
        ZipInputStream zipInput = new ZipInputStream(new FileInputStream(archivePath));
        while (true) {
            BufferedOutputStream out = null;
            ZipEntry zipEntry = zipInput.getNextEntry();
            if (zipEntry == null) break;
            if (!zipEntry.isDirectory()) {
                // One separator is added unless the destination already ends in "/", so "out" plus
                // "a/b.txt" gives out/a/b.txt.
                String filePath = destinationPath +
                        (destinationPath.substring(destinationPath.length() - 1).equals("/") ? "" : File.separator) +
                        zipEntry.getName();
                file = new File(filePath);
                String canonicalPath = file.getCanonicalPath();
                // 跳过解压到目标目录之外的条目
                if (!canonicalPath.startsWith(canonicalDest + File.separator)) {
                    continue;
                }
                //文件
                mkdir(file.getParentFile());
                out = new BufferedOutputStream(new FileOutputStream(filePath));
                int read;
                byte[] buffer = new byte[1024];
                // Copies the entry in 1 KB chunks until read returns -1 at the end of the entry.
                while ((read = zipInput.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                out.close();
            } else {
                //文件夹
                String filePath = destinationPath +
                        (destinationPath.substring(destinationPath.length() - 1).equals("/") ? "" : File.separator) +
                        zipEntry.getName();
                file = new File(filePath);
                String canonicalPath = file.getCanonicalPath();
                // A folder entry may resolve to the destination itself, for example "./", and is
                // still accepted.
                if (!(canonicalPath.equals(canonicalDest) || canonicalPath.startsWith(canonicalDest + File.separator))) {
                    continue;
                }

                mkdir(new File(filePath));
            }
            zipInput.closeEntry();
        }
        zipInput.close();
    }

    /**
     * Creates missing ancestors from the top down, stopping at the first one that exists or at a
     * null parent; the results of mkdir are ignored.
     */
    private static void mkdir(File file) {
        if (null == file || file.exists()) {
            return;
        }
        mkdir(file.getParentFile());
        file.mkdir();
    }

    /**
     * 递归压缩文件夹
     *
     * @param rootPath 压缩的根路径
     * @param file     当前递归压缩的文件或目录对象
     * @param zipOut   压缩的目标输出流
     * @throws Exception
     */
    private static void zip(String rootPath, File file, ZipOutputStream zipOut) throws Exception {
        if (null == file) {
            return;
        }
        if (file.isFile()) {
            ZipEntry zipEntry;
            byte[] buffer = new byte[1024];
            String filePath = file.getAbsolutePath();
            // The entry name drops rootPath and the separator after it, so root /a/src and file
            // /a/src/x/y.txt give x/y.txt; a root that ends in "/" drops only its own length.
            if (filePath.indexOf(rootPath) != -1) {
                filePath = rootPath.lastIndexOf('/') == rootPath.length() - 1
                        ? filePath.substring(rootPath.length())
                        : filePath.substring(rootPath.length() + 1);
            }
            zipEntry = new ZipEntry(filePath);
            zipOut.putNextEntry(zipEntry);
            BufferedInputStream original = new BufferedInputStream(new FileInputStream(file));
            int count;
            while ((count = original.read(buffer, 0, 1024)) != -1) {
                zipOut.write(buffer, 0, count);
            }
            original.close();
            zipOut.closeEntry();
        } else {
            // Folders add no entry of their own, so empty folders are not stored in the archive.
            File[] childFile = file.listFiles();
            for (int i = 0; i < childFile.length; ++i) {
                zip(rootPath, childFile[i], zipOut);
            }
        }
    }

    /**
     * @param srcPath 被压缩文件夹或文件路径
     * @param zipPath 压缩包文件存放的路径
     * @param zipName 压缩包文件名
     * @throws Exception
     */
    public static void zip(String srcPath, String zipPath, String zipName) throws Exception {
        if (isEmpty(srcPath) || isEmpty(zipPath) || isEmpty(zipName)) {
            throw new Exception("PARAMETER_IS_NULL");
        }
        CheckedOutputStream cos = null;
        ZipOutputStream zipOut = null;
        try {
            File srcFile = new File(srcPath);
            // A separator is appended to both paths, so /out/srcX does not count as inside
            // /out/src, while /out/src/zips does.
            if (srcFile.isDirectory() && (new File(zipPath).getCanonicalPath() + File.separator).startsWith(srcFile.getCanonicalPath() + File.separator)) {
                throw new Exception("zipPath must not be the child directory of srcPath.");
            }
            File targetFile = new File(zipPath);
            if (!targetFile.exists() || !targetFile.isDirectory()) {
                targetFile.mkdirs();
            }
            zipPath += (zipPath.substring(zipPath.length() - 1).equals("/") ? "" : File.separator) + zipName;
            File zipFile = new File(zipPath);
            if (zipFile.exists()) {
                SecurityManager sm = new SecurityManager();
                sm.checkDelete(zipPath);
                zipFile.delete();
            }
            cos = new CheckedOutputStream(new FileOutputStream(zipFile), new CRC32());
            zipOut = new ZipOutputStream(cos);
            // For a single file the root becomes its parent folder, so the entry name is just the
            // file name.
            String rootPath = srcFile.getAbsolutePath();
            if (srcFile.isFile()) {
                int index = rootPath.lastIndexOf(File.separator);
                if (index != -1) {
                    rootPath = rootPath.substring(0, index);
                }
            }
            zip(rootPath, srcFile, zipOut);
            zipOut.flush();
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (null != zipOut) {
                    // Closing zipOut also closes cos and the file stream beneath it; an exception
                    // from close is printed, not thrown.
                    zipOut.close();
                    zipOut = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean isEmpty(String str) {
        boolean result = false;
        // Only null and "" count as empty; a string of spaces does not.
        if (null == str || str.equals("")) {
            result = true;
        }
        return result;
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }
}
