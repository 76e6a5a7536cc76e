/*
 * Lets the user browse storage, tick files or folders, and return their normalised paths to the
 * caller under "selected_paths". currentPath set to null stands for the starting list that
 * FileLoader loads for a null path; each navigation sets currentPath and calls loadFiles, which
 * cancels any pending load, fills the adapter asynchronously and refreshes the title bar when the
 * load ends. The adapter keeps checked paths across directory changes, so picks from several
 * folders combine into one result. Back climbs one level or returns to the starting list, and the
 * option icon jumps straight to it.
 */
package com.jaldano.avl.ui;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldano.avl.R;
import com.jaldano.avl.engine.browser.FileItem;
import com.jaldano.avl.engine.browser.FileListHolder;
import com.jaldano.avl.engine.browser.FileLoader;
import com.jaldano.avl.engine.browser.FileSystemHelper;
import com.jaldano.avl.core.rx.SimpleSubscriber;
import com.jaldano.avl.util.RateLimiter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SelectFileActivity extends BaseActivity {

    private ListView fileListView;

    private Button scanButton;

    /**
     * Throttles onScan so repeated taps start only one normalisation.
     */
    private final RateLimiter clickLimiter = new RateLimiter();

    private FileSystemHelper fileLister;

    private FileAdapter fileAdapter;

    /**
     * Null means the starting list rather than a directory.
     */
    private String currentPath;

    /**
     * Null path: scan back background, custom_scan title, option hidden. System path: phone
     * background and the mobile_phone title for "/", else the path itself. Anything else: sdcard
     * background and the sdcard title when isSdcardPath holds, else the path.
     */
    private void updateTitleBar() {
        if (null == currentPath) {
            setBackBackground(R.drawable.scan_back_selector);
            setTitleRes(R.string.custom_scan);
            setOptVisibility(View.GONE);
        } else if (fileLister.isSystemPath(currentPath)) {
            setBackBackground(R.drawable.scan_phone_back_selector);
            setTitleText(currentPath.equals("/") ? getString(R.string.mobile_phone) : currentPath);
            setOptVisibility(View.VISIBLE);
        } else {
            setBackBackground(R.drawable.scan_sdcard_back_selector);
            setTitleText(fileLister.isSdcardPath(currentPath) ? getString(R.string.sdcard) : currentPath);
            setOptVisibility(View.VISIBLE);
        }
    }

    private void loadFiles(final String path) {
        // Clearing first disposes any earlier load, so a slow previous directory cannot overwrite
        // the list for the new path.
        getDisposables().clear();
        getDisposables().add(FileLoader.loadDirectory(fileLister, path, new SimpleSubscriber<FileListHolder>() {
            @Override
            public void onNext(FileListHolder data) {
                fileAdapter.setFiles(data.getItems());
            }

            @Override
            public void onError(Throwable e) {
                // A failed load empties the list, which shows the none_prompt empty view.
                fileAdapter.setFiles(null);
                updateTitleBar();
                getDisposables().remove(this);
            }

            @Override
            public void onComplete() {
                // The title changes only when a load ends, so it updates together with the
                // listing.
                updateTitleBar();
                getDisposables().remove(this);
            }
        }));
    }

    /**
     * Stores itself as the row's tag so recycled rows can fetch their child views without looking
     * them up again.
     */
    private class FileViewHolder {
        private final ImageView iconView;
        private final TextView nameView;
        private final CheckBox checkBox;

        public FileViewHolder(View view) {
            view.setTag(this);
            iconView = (ImageView) view.findViewById(R.id.icon);
            nameView = (TextView) view.findViewById(R.id.name);
            checkBox = (CheckBox) view.findViewById(R.id.checkbox);
        }
    }

    private class FileAdapter extends BaseAdapter {
        private final Context context;
        private final List<FileItem> files;
        /**
         * Kept across setFiles calls, so selections survive navigation between directories.
         */
        private final ArrayList<String> selectedPaths;

        public FileAdapter(Context context) {
            this.context = context;
            files = new ArrayList<FileItem>();
            selectedPaths = new ArrayList<String>();
        }

        public ArrayList<String> getSelectedPaths() {
            return selectedPaths;
        }

        public void setFiles(List<FileItem> files) {
            this.files.clear();
            // Null or empty input leaves the list cleared.
            if (null != files && !files.isEmpty()) {
                this.files.addAll(files);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public Object getItem(int position) {
            return files.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; item clicks rely on position instead.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            FileViewHolder holder;
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.item_select_file, parent, false);
                holder = new FileViewHolder(view);
            } else {
                holder = (FileViewHolder) view.getTag();
            }
            holder.iconView.setImageResource(files.get(position).getIconRes());
            holder.nameView.setText(files.get(position).getName());
            // Rows are recycled, so the check state is always recomputed from selectedPaths rather
            // than kept in the view.
            holder.checkBox.setChecked(selectedPaths.contains(files.get(position).getPath()));
            // Replaced on every bind so the listener captures the position this row currently
            // shows.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (((CheckBox) v).isChecked()) {
                        selectedPaths.add(files.get(position).getPath());
                    } else {
                        selectedPaths.remove(files.get(position).getPath());
                    }
                }
            });
            return view;
        }
    }

    private void initFileList() {
        fileAdapter = new FileAdapter(this);
        fileListView.setAdapter(fileAdapter);
        fileListView.setEmptyView(findViewById(R.id.none_prompt));
        // Only directories navigate; tapping a plain file does nothing, since selection happens
        // through the checkbox.
        fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String path = ((FileItem)fileAdapter.getItem(position)).getPath();
                if (new File(path).isDirectory()) {
                    currentPath = path;
                    loadFiles(currentPath);
                }
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_select_file;
    }

    @Override
    protected void initViews() {
        scanButton = (Button) findViewById(R.id.btn_scan);
        fileListView = (ListView) findViewById(R.id.list);
        fileLister = new FileSystemHelper(this);
    }

    @Override
    protected void initListeners() {
        // The option icon is set before updateTitleBar, which hides it while the path is null, and
        // initFileList must create the adapter before initData's first load uses it.
        setOptIcon(R.drawable.go_home_selector);
        updateTitleBar();
        initFileList();
    }

    @Override
    protected void initData() {
        loadFiles(null);
    }

    @Override
    public void onBack(View v) {
        if (null == currentPath) {
            finish();
        } else {
            // 到达存储根目录时回到存储列表，否则返回上一级目录
            currentPath = fileLister.isRootPath(currentPath) ? null : new File(currentPath).getParent();
            loadFiles(currentPath);
        }
    }

    @Override
    public void onOpt(View v) {
        // Jumps straight back to the starting list from any depth.
        currentPath = null;
        loadFiles(null);
    }

    public void onScan(View v) {
        if (clickLimiter.tryAcquire()) {
            // Disabled while paths are normalised and enabled again only on error; on success the
            // activity finishes.
            scanButton.setEnabled(false);
            // Cancels any directory load still running so its callbacks do not touch the list
            // during the hand-off.
            getDisposables().clear();
            getDisposables().add(FileLoader.normalizePaths(fileLister, fileAdapter.getSelectedPaths(),
                    new SimpleSubscriber<ArrayList<String>>() {
                @Override
                public void onNext(ArrayList<String> entities) {
                    setResult(RESULT_OK, new Intent().putStringArrayListExtra("selected_paths", entities));
                    finish();
                }

                @Override
                public void onError(Throwable e) {
                    scanButton.setEnabled(true);
                }
            }));
        }
    }
}
