/*
 * Lets the user browse storage, tick files or folders to scan, and return the ticked paths to the
 * caller. At the top level it shows fixed storage entries: the phone, the SD card when external
 * storage is mounted, and USB OTG drives when that folder lists at least one entry. Below that
 * level, loadItems lists directory contents, filtered for "/" and "/mnt". Navigation state lives
 * in currentPath and atRoot, which loadItems reads to rebuild items. Each navigation step replaces
 * items and then calls notifyDataSetChanged. Ticks are kept in the adapter's selectedPaths, and
 * the OK button returns them after removeRedundantPaths under "pathlist".
 */
package com.jaldano.avl;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileList extends ListActivity {
    /**
     * Directory listed while atRoot is false; set from an entry's "info" path when a folder or
     * storage entry is entered.
     */
    String currentPath = "/";
    /**
     * Rows as maps with "title" (display name), "info" (full path) and "img" (drawable id, also
     * used to tell folders from files); the adapter reads this field on every call, so replacing
     * it is seen on the next notifyDataSetChanged.
     */
    List items;
    FileListAdapter adapter;
    /**
     * Replaced in onCreate by adapter.selectedPaths, so both names then refer to the same list.
     */
    ArrayList checkedPaths = new ArrayList();
    Button titleButton;
    TextView titleText;
    /**
     * True while the top-level storage list is shown; loadItems then ignores currentPath.
     */
    Boolean atRoot = true;
    /**
     * Both flags are set once in onCreate, before the first loadItems, and decide which storage
     * entries the top level shows.
     */
    boolean hasSdCard = false;
    boolean hasUsbDrive = false;
    RelativeLayout titleLayout;

    /**
     * File.getParent gives null for "/", but onKeyDown only calls this for paths other than the
     * storage roots, e.g. "/mnt/obb" gives "/mnt".
     */
    public static String getParentPath(String path) {
        return new File(path).getParent();
    }

    // Expands the root entries and drops every path that lies under another selected path.
    public static ArrayList removeRedundantPaths(ArrayList paths) {
        ArrayList matchedPathList;

        // Selecting the phone entry stands for the three folders its listing shows, so "/" becomes
        // "/mnt", "/system" and "/vendor".
        if (paths.contains("/")) {
            paths.remove("/");
            addIfAbsent(paths, "/mnt");
            addIfAbsent(paths, "/system");
            addIfAbsent(paths, "/vendor");
        }
        // Runs after the "/" step so that a "/mnt" added there is expanded as well.
        if (paths.contains("/mnt")) {
            paths.remove("/mnt");
            addIfAbsent(paths, "/mnt/asec");
            addIfAbsent(paths, "/mnt/obb");
            addIfAbsent(paths, "/mnt/secure");
        }
        // "/mnt/sdcard" is dropped outright rather than expanded into children.
        if (paths.contains("/mnt/sdcard")) {
            paths.remove("/mnt/sdcard");
        }
        // The list is edited in place and returned, so the caller's list (the adapter's
        // selectedPaths) changes too; size is taken after the expansion above.
        int size = paths.size();
        matchedPathList = new ArrayList();
        if (size == 0) {
            return paths;
        }
        matchedPathList.clear();
        // Each pair is compared once; the longer path is marked when it starts with the shorter
        // one plus "/". With ["/sdcard", "/sdcard/DCIM", "/sdcardx"], only "/sdcard/DCIM" is
        // marked, because "/sdcardx" lacks the slash. Paths of equal length are never marked.
        for (int i = 0; i < size; i++) {

            for (int j = i + 1; j < size; j++) {

                int lengthPrev = ((String) paths.get(i)).length();
                int lengthFollow = ((String) paths.get(j)).length();
                if (lengthPrev > lengthFollow
                        && startsWithPath((String) paths.get(i),
                                            (String) paths.get(j))) {

                    if (!matchedPathList.contains(paths.get(i))) {

                        matchedPathList.add((String) paths.get(i));
                    }
                } else if (lengthPrev < lengthFollow
                        && startsWithPath((String) paths.get(j),
                                            (String) paths.get(i))) {

                    if (!matchedPathList.contains(paths.get(j))) {

                        matchedPathList.add((String) paths.get(j));
                    }
                }
            }

        }

        // Removal waits until after the loops so the indices stay valid while pairs are compared.
        if (matchedPathList.size() != 0) {
            paths.removeAll(matchedPathList);
        }

        return paths;
    }

    /**
     * Also updates the title bar to match the level being listed. Storage entries at the top level
     * carry "info" paths "/", "/sdcard" and "/storage/UsbOtgDrives", and their f_phone and f_sd
     * icons let onListItemClick enter them. Only directory listings are sorted.
     */
    final List loadItems() {
        List itemList = new ArrayList();
        HashMap homeMap;
        if (atRoot) {
            titleLayout.setBackgroundResource(R.drawable.back_scan_btn);
            titleButton.setVisibility(View.GONE);
            titleText.setText(getString(R.string.custom_scan));
            homeMap = new HashMap();
            homeMap.put("title", getString(R.string.phone));
            homeMap.put("info", "/");
            homeMap.put("img", R.drawable.f_phone);
            itemList.add(homeMap);

            if (hasSdCard) {
                HashMap sdMap = new HashMap();
                sdMap.put("title", getString(R.string.sdcard));
                sdMap.put("info", "/sdcard");
                sdMap.put("img", R.drawable.f_sd);
                itemList.add(sdMap);
            }
            if (hasUsbDrive) {
                HashMap usbMap = new HashMap();
                usbMap.put("title", "UsbOtgDrives");
                usbMap.put("info", "/storage/UsbOtgDrives");
                usbMap.put("img", R.drawable.f_sd);
                itemList.add(usbMap);
            }
        } else {

            // listFiles returns null when the path is not a readable directory; every branch
            // checks for this and leaves the list empty, which shows the list_empty view.
            File[] dirFiles = new File(currentPath).listFiles();
            // Under the phone entry only /vendor, /system and /mnt are listed, whatever else the
            // root holds.
            if (currentPath.equals("/")) {
                titleLayout.setBackgroundResource(R.drawable.back_scan_btn2);
                titleText.setText(getString(R.string.phone));

                if (dirFiles != null) {
                    for (int i = 0; i < dirFiles.length; i++) {
                        if (dirFiles[i].getPath().equals("/vendor")
                                || dirFiles[i].getPath().equals("/system")
                                || dirFiles[i].getPath().equals("/mnt")) {
                            HashMap map = new HashMap();
                            map.put("title", dirFiles[i].getName());
                            map.put("info", dirFiles[i].getPath());
                            if (dirFiles[i].isDirectory()) {
                                map.put("img", R.drawable.ex_folder);
                            } else {
                                map.put("img", R.drawable.ex_doc);
                            }

                            itemList.add(map);
                        }
                    }
                }
            } else if (currentPath.equals("/mnt")) {
                titleLayout.setBackgroundResource(R.drawable.back_scan_btn2);
                titleText.setText("/mnt");
                if (dirFiles != null) {
                    for (int i = 0; i < dirFiles.length; i++) {

                        if (dirFiles[i].getPath().equals("/mnt/asec")
                                || dirFiles[i].getPath().equals("/mnt/obb")
                                || dirFiles[i].getPath().equals("/mnt/secure")
                                || dirFiles[i].getPath().equals("/mnt/sdcard2")) {

                            HashMap map = new HashMap();
                            map.put("title", dirFiles[i].getName());
                            map.put("info", dirFiles[i].getPath());
                            if (dirFiles[i].isDirectory()) {
                                map.put("img", R.drawable.ex_folder);
                            } else {
                                map.put("img", R.drawable.ex_doc);
                            }

                            itemList.add(map);
                        }
                    }
                }
            } else if (currentPath.equals("/sdcard")) {
                titleLayout.setBackgroundResource(R.drawable.back_sd_btn);
                titleText.setText(getString(R.string.sdcard));
                if (dirFiles != null) {
                    for (int i = 0; i < dirFiles.length; i++) {

                        HashMap map = new HashMap();
                        map.put("title", dirFiles[i].getName());
                        map.put("info", dirFiles[i].getPath());
                        if (dirFiles[i].isDirectory()) {
                            map.put("img", R.drawable.ex_folder);
                        } else {
                            map.put("img", R.drawable.ex_doc);
                        }

                        itemList.add(map);
                    }
                }

            } else {
                titleText.setText(currentPath);
                if (dirFiles != null) {

                    for (int i = 0; i < dirFiles.length; i++) {

                        HashMap map = new HashMap();
                        map.put("title", dirFiles[i].getName());
                        map.put("info", dirFiles[i].getPath());
                        if (dirFiles[i].isDirectory()) {
                            map.put("img", R.drawable.ex_folder);
                        } else {
                            map.put("img", R.drawable.ex_doc);
                        }
                        itemList.add(map);

                    }
                }
            }
            // FileComparator puts folders before files, then orders by name ignoring case.
            if (!itemList.isEmpty()) {
                Collections.sort(itemList, new FileComparator(this));
            }
        }

        return itemList;
    }

    /**
     * Appends item only when the list does not already hold an equal string. The empty-list check
     * gives the same answer contains would, and this keeps selectedPaths free of duplicates.
     */
    public static void addIfAbsent(ArrayList mList, String item) {
        boolean noExist;
        if (mList.size() == 0) {
            noExist = true;
        } else if (mList.contains(item)) {
            noExist = false;
        } else {
            noExist = true;
        }
        if (noExist) {
            mList.add(item);
        }
    }

    /**
     * True only when path begins with prefix followed by "/". "/mnt/obb" starts with "/mnt", but
     * "/mntx" does not, and a path never starts with itself.
     */
    public static boolean startsWithPath(String path, String prefix) {

        return path.indexOf(prefix + "/") == 0;
    }

    @Override
    public void finish() {
        super.finish();
        // Every way out of the list, including OK and back at the top level, gets this exit
        // animation.
        overridePendingTransition(R.anim.anim_in_above, R.anim.anim_out_below);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.filelist);
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.dimAmount = 0.85f;
        if (Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED)) {
            hasSdCard = true;
        }
        // The USB entry needs the folder to exist and to list at least one entry.
        File usbotgDriverFile = new File("/storage/UsbOtgDrives");

        File[] files = usbotgDriverFile.listFiles();
        if (usbotgDriverFile.exists() && files != null && files.length != 0) {
            hasUsbDrive = true;
        }
        titleButton = (Button) findViewById(R.id.titlr_btn);
        titleButton.setBackgroundResource(R.drawable.go_home);
        titleText = (TextView) findViewById(R.id.titlr_txt);
        titleText.setText(getString(R.string.custom_scan));
        titleLayout = (RelativeLayout) findViewById(R.id.titlr_img_layout);
        titleLayout.setBackgroundResource(R.drawable.back_scan_btn);
        titleLayout.setOnClickListener(new FileListBackClickListener(this));
        items = loadItems();
        adapter = new FileListAdapter(this, this);
        getListView().setEmptyView(findViewById(R.id.list_empty));
        setListAdapter(adapter);
        // From here on, checkedPaths and the adapter share one selection list.
        checkedPaths = adapter.selectedPaths;
        titleButton.setOnClickListener(new FileListHomeClickListener(this));

        Button okButton = (Button) findViewById(R.id.ok);
        okButton.setOnClickListener(new FileListOkClickListener(this));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {

            if (atRoot) {
                finish();
            } else {

                if (!currentPath.equals("/")
                        && !currentPath.equals("/sdcard")
                        && !currentPath.equals("/storage/UsbOtgDrives")) {

                    currentPath = getParentPath(currentPath);
                } else {

                    atRoot = true;
                }
                items.clear();
                items = loadItems();
                adapter.notifyDataSetChanged();
            }

        }

        return false;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {

        if (((Integer) ((Map) items.get(position)).get("img")).intValue() == R.drawable.ex_folder
                || ((Integer) ((Map) items.get(position)).get("img")).intValue() == R.drawable.f_phone
                || ((Integer) ((Map) items.get(position)).get("img")).intValue() == R.drawable.f_sd) {

            atRoot = false;
            currentPath = (String) ((Map) items.get(position)).get("info");
            // Read before items is replaced, because isChecked looks the row up by position in the
            // current list.
            boolean checkedState = adapter.isChecked(position);
            items.clear();
            items = loadItems();

            // Entering a ticked folder ticks its children so the tick carries down; the folder's
            // own path stays selected.
            if (checkedState) {

                String ckPath = currentPath;
                File folder = new File(ckPath);
                File[] subitems = folder.listFiles();
                // The two flags use 1 and 2 so that their sum tells the cases apart: 0 for no
                // entries, 1 for all ticked, 2 for none ticked.
                int hasChecked = 0;
                int hasUnchecked = 0;
                if (subitems != null) {
                    for (int i = 0; i < subitems.length; i++) {
                        if (adapter.selectedPaths.contains(subitems[i].getPath())) {
                            hasChecked = 1;
                        } else {
                            hasUnchecked = 2;
                        }
                    }
                }
                // A sum of 3 means the folder holds both selected and unselected entries.
                boolean tag = (hasChecked + hasUnchecked == 3) ? false : true;
                // Entering a ticked "/" adds exactly the three folders loadItems shows there.
                if (tag && subitems != null) {
                    if (currentPath.equals("/")) {
                        adapter.addPath("/mnt");
                        adapter.addPath("/system");
                        adapter.addPath("/vendor");
                    } else {
                        // Either branch ticks every child of the folder.
                        if (!adapter.selectedPaths.contains("/sdcard")) {

                            for (int i = 0; i < subitems.length; i++) {
                                adapter.addPath(subitems[i].getPath());
                            }
                            if (currentPath.equals("/")) {
                                adapter.selectedPaths.remove("/sdcard");
                            }
                        } else {
                            for (int i = 0; i < subitems.length; i++) {
                                adapter.addPath(subitems[i].getPath());
                            }
                        }
                    }
                }
            }
            // The home button shows on every level below the top, and loadItems hides it again at
            // the top level.
            titleButton.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * 文件列表: 图标、名称与勾选框; 勾选的路径存于 selectedPaths
     */
    static class FileListAdapter extends BaseAdapter {
        private final Context context;
        /**
         * Rows come from the activity's items field at each call rather than from a stored copy,
         * so a reloaded list is picked up.
         */
        private final FileList fileList;
        /**
         * Full "info" paths of ticked rows; ticks therefore survive leaving and re-entering a
         * folder.
         */
        ArrayList selectedPaths = new ArrayList();

        FileListAdapter(Context context, FileList fileList) {
            this.context = context;
            this.fileList = fileList;
        }

        boolean isChecked(int position) {
            return selectedPaths.contains(((Map) fileList.items.get(position)).get("info"));
        }

        void addPath(String path) {
            addIfAbsent(selectedPaths, path);
        }

        @Override
        public int getCount() {
            return fileList.items.size();
        }

        @Override
        public Object getItem(int position) {
            return fileList.items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are rebound fully, including a new click listener, so a reused
            // checkbox acts on the row it now shows.
            View view = convertView != null ? convertView : View.inflate(context, R.layout.item_select_file, null);
            final Map item = (Map) fileList.items.get(position);
            ((ImageView) view.findViewById(R.id.icon)).setImageResource((Integer) item.get("img"));
            ((TextView) view.findViewById(R.id.name)).setText((String) item.get("title"));
            CheckBox box = (CheckBox) view.findViewById(R.id.checkbox);
            // Setting the state before the click listener, and using a click listener rather than
            // a checked-change listener, keeps this bind from editing selectedPaths.
            box.setChecked(isChecked(position));
            box.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // By the time a click reaches the listener the box has already toggled, so
                    // isChecked is the new state.
                    if (((CheckBox) v).isChecked()) {
                        addPath((String) item.get("info"));
                    } else {
                        selectedPaths.remove(item.get("info"));
                    }
                }
            });
            return view;
        }
    }

    /**
     * 文件夹在前, 按名称排序
     */
    static class FileComparator implements Comparator<Map> {
        FileComparator(FileList fileList) {
        }

        @Override
        public int compare(Map a, Map b) {
            // Rows with different icons are ordered by whether a is a folder: a folder against a
            // file gives -1, so folders come first. Rows with the same icon fall through to a
            // case-insensitive name comparison.
            if (!a.get("img").equals(b.get("img"))) {
                return ((Integer) a.get("img")).intValue() == R.drawable.ex_folder ? -1 : 1;
            }
            return ((String) a.get("title")).compareToIgnoreCase((String) b.get("title"));
        }
    }

    /**
     * 标题栏返回: 与返回键相同
     */
    static class FileListBackClickListener implements View.OnClickListener {
        private final FileList fileList;

        FileListBackClickListener(FileList fileList) {
            this.fileList = fileList;
        }

        @Override
        public void onClick(View v) {
            // The built event has a repeat count of 0, so it passes onKeyDown's first-press check
            // and acts exactly like the back key.
            fileList.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        }
    }

    /**
     * 回到存储列表
     */
    static class FileListHomeClickListener implements View.OnClickListener {
        private final FileList fileList;

        FileListHomeClickListener(FileList fileList) {
            this.fileList = fileList;
        }

        @Override
        public void onClick(View v) {
            // Returns to the top level without resetting currentPath; the next entry opened sets
            // it anew.
            fileList.atRoot = true;
            fileList.items = fileList.loadItems();
            fileList.adapter.notifyDataSetChanged();
        }
    }

    /**
     * 返回去掉重复后的选中路径 (pathlist)
     */
    static class FileListOkClickListener implements View.OnClickListener {
        private final FileList fileList;

        FileListOkClickListener(FileList fileList) {
            this.fileList = fileList;
        }

        @Override
        public void onClick(View v) {
            // The selection list itself is expanded and pruned, and it is returned even when
            // empty; the caller then shows a "no file" message.
            ArrayList paths = removeRedundantPaths(fileList.adapter.selectedPaths);
            fileList.setResult(RESULT_OK, new Intent().putStringArrayListExtra("pathlist", paths));
            fileList.finish();
        }
    }
}
