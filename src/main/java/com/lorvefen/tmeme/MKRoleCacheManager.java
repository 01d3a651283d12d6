/*
 * Keeps the roles the user saved ("material" role prototypes) as image files inside the page's
 * own folder, so the page can show them by relative path and generateSimpleVideo can copy them
 * (type "role" entries carry such a path):
 *
 *   <writable>/updates/Pandora/shareasset/mkrole/<type>/<name>    one file per role
 *   <writable>/updates/Pandora/shareasset/mkrole/listJson.json    the names in the user's order
 *
 * The name is the role's identity: saving a name again replaces the earlier image (also one of
 * another type) and keeps its place in the order, and deleteMKRoleCache removes it whatever its
 * type. getShareassetFile lists the roles of one type, in the saved order, as a JSON array of
 * {"name", "type", "path"} where path ("shareasset/mkrole/<type>/<name>") is relative to the page.
 * Roles missing from the order file come last, oldest first.
 */
package com.lorvefen.tmeme;

import android.util.Base64;

import com.lorvefen.tmeme.mycommon.MemeLog;
import com.lorvefen.tmeme.utils.Utils;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class MKRoleCacheManager {

    /** Folder of the role cache relative to the page (index.html's folder). */
    private static final String ROLE_FOLDER = "shareasset/mkrole";
    private static final String LIST_FILE_NAME = "listJson.json";

    public interface OnSaveMKRoleCacheCallback {
        void saveMKRoleCacheCallback();
    }

    private static MKRoleCacheManager instance;

    public static synchronized MKRoleCacheManager getInstance() {
        if (instance == null) {
            instance = new MKRoleCacheManager();
        }
        return instance;
    }

    private MKRoleCacheManager() {
    }

    /**
     * Absolute folder of the role cache. Resolved on every call, since the writable root is only
     * known once the app has started.
     */
    private File getRoleFolder() {
        return new File(Utils.formatJSPath(ROLE_FOLDER));
    }

    private File getListFile() {
        return new File(getRoleFolder(), LIST_FILE_NAME);
    }

    /**
     * Writes the role image (plain base64 or a data: URL) as <type>/<name>. The callback runs once
     * the attempt is over, also when it failed (the failure is logged): the page only waits for it
     * before reading the list again with getShareassetFile, which shows what was really stored.
     */
    public synchronized void saveMKRoleCache(String name, String base64, int type, OnSaveMKRoleCacheCallback callback) {
        try {
            String fileName = safeName(name);
            if (fileName == null) {
                MemeLog.d("saveMKRoleCache: bad role name " + name);
                return;
            }
            if (base64 == null) {
                MemeLog.d("saveMKRoleCache: no image for " + fileName);
                return;
            }
            String data = base64;
            int comma = data.indexOf(";base64,");
            if (comma >= 0) {
                data = data.substring(comma + ";base64,".length());
            }
            byte[] bytes = Base64.decode(data, Base64.DEFAULT);

            File typeFolder = new File(getRoleFolder(), String.valueOf(type));
            if (!typeFolder.isDirectory() && !typeFolder.mkdirs()) {
                MemeLog.d("saveMKRoleCache: cannot create " + typeFolder);
                return;
            }
            File target = new File(typeFolder, fileName);
            // Written beside the target first, so a failed write never leaves half an image.
            File tmp = new File(typeFolder, "." + fileName + ".tmp");
            writeBytes(tmp, bytes);

            // The same name under another type is the same role, now retyped.
            for (File other : listTypeFolders()) {
                if (!other.equals(typeFolder)) {
                    File old = new File(other, fileName);
                    if (old.isFile()) {
                        old.delete();
                    }
                }
            }
            if (target.exists()) {
                target.delete();
            }
            if (!tmp.renameTo(target)) {
                tmp.delete();
                MemeLog.d("saveMKRoleCache: cannot write " + target);
                return;
            }

            // A new name goes to the end of the order; a replaced one keeps its place.
            List<String> order = readOrder();
            if (!order.contains(fileName)) {
                order.add(fileName);
                writeOrder(order);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (callback != null) {
                callback.saveMKRoleCacheCallback();
            }
        }
    }

    /**
     * Removes the role with this name (a relative path as given by getShareassetFile works too)
     * from every type, and from the order.
     */
    public synchronized void deleteMKRoleCache(String name) {
        String fileName = safeName(name);
        if (fileName == null) {
            return;
        }
        for (File typeFolder : listTypeFolders()) {
            File f = new File(typeFolder, fileName);
            if (f.exists()) {
                f.delete();
            }
        }
        List<String> order = readOrder();
        if (order.remove(fileName)) {
            writeOrder(order);
        }
    }

    /**
     * Stores the order the page sorted the roles into. Entries may be names, relative paths, or
     * objects with "name" (or "path") as getShareassetFile returns them. The page may send only the
     * roles of one type: those take the given order and the other saved names follow in their old
     * order. Names no longer on disk are dropped.
     */
    public synchronized void saveRoleCacheList(JSONArray roleList) {
        Set<String> merged = new LinkedHashSet<String>();
        if (roleList != null) {
            for (Object item : roleList) {
                String fileName = null;
                if (item instanceof JSONObject) {
                    JSONObject obj = (JSONObject) item;
                    if (obj.has("name")) {
                        fileName = safeName(obj.optString("name"));
                    } else if (obj.has("path")) {
                        fileName = safeName(obj.optString("path"));
                    }
                } else if (item != null) {
                    fileName = safeName(String.valueOf(item));
                }
                if (fileName != null) {
                    merged.add(fileName);
                }
            }
        }
        merged.addAll(readOrder());

        Set<String> onDisk = new LinkedHashSet<String>();
        for (File typeFolder : listTypeFolders()) {
            String[] names = typeFolder.list();
            if (names != null) {
                Collections.addAll(onDisk, names);
            }
        }
        List<String> order = new ArrayList<String>();
        for (String fileName : merged) {
            if (onDisk.contains(fileName)) {
                order.add(fileName);
            }
        }
        writeOrder(order);
    }

    /**
     * The saved roles of projectType (the type number given to saveMKRoleCache, as a string), as a
     * JSON array string of {"name", "type", "path"} in the saved order. An empty, "all" or
     * non-numeric projectType lists every type. No roles gives "[]".
     */
    public synchronized String getShareassetFile(String projectType) {
        Integer wantedType = null;
        if (projectType != null) {
            try {
                wantedType = Integer.valueOf(projectType.trim());
            } catch (NumberFormatException e) {
                wantedType = null;
            }
        }

        final List<String> order = readOrder();
        List<File> roles = new ArrayList<File>();
        for (File typeFolder : listTypeFolders()) {
            if (wantedType != null && !typeFolder.getName().equals(String.valueOf(wantedType))) {
                continue;
            }
            File[] files = typeFolder.listFiles();
            if (files == null) {
                continue;
            }
            for (File f : files) {
                if (f.isFile() && !f.getName().startsWith(".")) {
                    roles.add(f);
                }
            }
        }

        Collections.sort(roles, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                int ia = order.indexOf(a.getName());
                int ib = order.indexOf(b.getName());
                if (ia >= 0 && ib >= 0) {
                    return Integer.compare(ia, ib);
                }
                if (ia >= 0) {
                    return -1;
                }
                if (ib >= 0) {
                    return 1;
                }
                int byTime = Long.compare(a.lastModified(), b.lastModified());
                return byTime != 0 ? byTime : a.getName().compareTo(b.getName());
            }
        });

        JSONArray result = new JSONArray();
        for (File f : roles) {
            String typeName = f.getParentFile().getName();
            JSONObject role = new JSONObject();
            role.put("name", f.getName());
            role.put("type", Integer.parseInt(typeName));
            role.put("path", ROLE_FOLDER + "/" + typeName + "/" + f.getName());
            result.add(role);
        }
        return result.toString();
    }

    /**
     * The type folders (named by number) under the role folder.
     */
    private List<File> listTypeFolders() {
        List<File> folders = new ArrayList<File>();
        File[] children = getRoleFolder().listFiles();
        if (children == null) {
            return folders;
        }
        for (File child : children) {
            if (child.isDirectory() && child.getName().matches("-?\\d+")) {
                folders.add(child);
            }
        }
        Collections.sort(folders);
        return folders;
    }

    /**
     * The last path segment, so a role can never be written outside its folder; null when nothing
     * usable is left. The order file's name is reserved.
     */
    private static String safeName(String name) {
        if (name == null) {
            return null;
        }
        String n = name.trim();
        int slash = Math.max(n.lastIndexOf('/'), n.lastIndexOf('\\'));
        if (slash >= 0) {
            n = n.substring(slash + 1);
        }
        if (n.isEmpty() || n.equals(".") || n.equals("..") || n.equals(LIST_FILE_NAME)) {
            return null;
        }
        return n;
    }

    private List<String> readOrder() {
        List<String> order = new ArrayList<String>();
        File listFile = getListFile();
        if (!listFile.isFile()) {
            return order;
        }
        try {
            JSONArray array = JSONArray.fromObject(new String(readBytes(listFile), StandardCharsets.UTF_8));
            for (Object item : array) {
                String fileName = item == null ? null : safeName(String.valueOf(item));
                if (fileName != null && !order.contains(fileName)) {
                    order.add(fileName);
                }
            }
        } catch (Exception e) {
            // A damaged order file only loses the order; the roles themselves are still listed.
            e.printStackTrace();
        }
        return order;
    }

    private void writeOrder(List<String> order) {
        JSONArray array = new JSONArray();
        for (String fileName : order) {
            array.add(fileName);
        }
        File listFile = getListFile();
        try {
            File folder = listFile.getParentFile();
            if (!folder.isDirectory()) {
                folder.mkdirs();
            }
            writeBytes(listFile, array.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void writeBytes(File file, byte[] bytes) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }

    private static byte[] readBytes(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
