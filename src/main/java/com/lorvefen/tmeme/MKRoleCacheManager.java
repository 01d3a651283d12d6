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
 */
package com.lorvefen.tmeme;

import com.lorvefen.tmeme.mycommon.MemeLog;
import com.lorvefen.tmeme.utils.Utils;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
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
        File typeFolder = new File(getRoleFolder(), String.valueOf(type));
        if (Utils.base64ToFile(base64, name, typeFolder.getAbsolutePath()) != null) {
            // The same name under another type is the same role, now retyped.
            for (File other : listTypeFolders()) {
                if (!other.equals(typeFolder)) {
                    new File(other, name).delete();
                }
            }

            // A new name goes to the end of the order; a replaced one keeps its place.
            List<String> order = readOrder();
            if (!order.contains(name)) {
                order.add(name);
                writeOrder(order);
            }
        } else {
            MemeLog.d("saveMKRoleCache: cannot write " + name);
        }
        callback.saveMKRoleCacheCallback();
    }

    /**
     * Removes the role with this name from every type, and from the order.
     */
    public synchronized void deleteMKRoleCache(String name) {
        for (File typeFolder : listTypeFolders()) {
            new File(typeFolder, name).delete();
        }
        List<String> order = readOrder();
        if (order.remove(name)) {
            writeOrder(order);
        }
    }

    /**
     * Stores the order the page sorted the roles into: the list of {"name", ...} objects
     * getShareassetFile gave it. The page may send only the roles of one type: those take the given
     * order and the other saved names follow in their old order.
     */
    public synchronized void saveRoleCacheList(JSONArray roleList) {
        Set<String> merged = new LinkedHashSet<String>();
        for (int i = 0; i < roleList.size(); i++) {
            merged.add(roleList.getJSONObject(i).getString("name"));
        }
        merged.addAll(readOrder());
        writeOrder(merged);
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
            Collections.addAll(roles, files);
        }

        Collections.sort(roles, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Integer.compare(order.indexOf(a.getName()), order.indexOf(b.getName()));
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

    @SuppressWarnings("unchecked")
    private List<String> readOrder() {
        File listFile = getListFile();
        if (!listFile.isFile()) {
            return new ArrayList<String>();
        }
        return new ArrayList<String>(JSONArray.fromObject(Utils.readJsonFile(listFile.getPath())));
    }

    private void writeOrder(Collection<String> order) {
        Utils.writeJson2File(JSONArray.fromObject(order).toString(), getListFile().getPath());
    }
}
