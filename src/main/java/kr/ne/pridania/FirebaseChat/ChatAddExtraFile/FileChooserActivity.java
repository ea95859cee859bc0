/*
 * Lets the user browse device storage and pick one file, handing it back to the calling screen as
 * an activity result. onCreate reads an optional "extension" filter, fills the icon map, wires the
 * list click handler and shows the external storage root through refresh. refresh rebuilds
 * mFileItems for one directory and installs a fresh adapter that reads that same list. Tapping a
 * folder pushes the current path onto mHistory and descends, Back pops it, and tapping an existing
 * file finishes with RESULT_OK and the File under FILE_SELECT.
 */
package kr.ne.pridania.FirebaseChat.ChatAddExtraFile;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.FirebaseChat.ChatUtil.ChatUtils;
import kr.ne.pridania.R;
import kr.ne.pridania.aar.LogHelper;

public class FileChooserActivity extends BaseAppCompatActivity {
    private static final String TAG = FileChooserActivity.class.getSimpleName();
    private ActionBar mActionBar;
    private TextView mEmptyFileTxt;
    private ListView mFileListView;
    private FileChooserAdapter mFileChooserAdapter;
    /**
     * Lowercased name suffix that listed files must end with; null lists every readable file.
     */
    private String mExtension = null;
    /**
     * Directory being shown; it is pushed onto mHistory before descending so Back can return to
     * it.
     */
    private File currentPath;
    private ArrayList<FileItem> mFileItems = new ArrayList<>();
    /**
     * Stack of directories visited before the current one; the last element is where Back goes
     * next.
     */
    private ArrayList<File> mHistory = new ArrayList<>();
    /**
     * Maps a lowercase extension to the drawable id shown for files of that type.
     */
    private HashMap<String, Integer> mFileIcons = new HashMap<>();
    /**
     * Result extra key; the chosen File is stored as a Serializable.
     */
    public static final String FILE_SELECT = "file_select";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogHelper.d(TAG, "onCreate");
        mActionBar = getSupportActionBar();
        mActionBar.setTitle(R.string.chat_send_file);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_file_chooser);
        String extension = getIntent().getStringExtra("extension");
        // An empty string is treated like a missing extra, so no filter is applied.
        if (extension != null && !extension.isEmpty()) {
            setExtension(extension);
        }
        // The icon map must be filled before the first refresh, because getFileItem looks icons up
        // while building rows.
        initFileIcon();
        mFileListView = findViewById(R.id.file_listView);
        mFileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked position indexes mFileItems, the same list the current adapter
                // reads, so the row and the item match.
                final FileItem item = mFileItems.get(position);
                if (item != null && item.file != null) {
                    if (item.file.isDirectory()) {
                        LogHelper.d(TAG, "onItemClick Directory click");
                        // The push must happen before refresh, which overwrites currentPath with
                        // the new folder.
                        mHistory.add(currentPath);
                        refresh(item.file);
                    } else {
                        // The file may have vanished since the listing; in that case the tap does
                        // nothing.
                        if (item.file.exists()) {
                            LogHelper.e(TAG, "Select file = " + item.file.getAbsolutePath());
                            Intent intent = new Intent();
                            intent.putExtra(FILE_SELECT, item.file);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }
                } else {
                    LogHelper.e(TAG, "onItemClick item is null");
                }
            }
        });
        // Needed before refresh runs, since refresh toggles this view's visibility.
        mEmptyFileTxt = findViewById(R.id.emptyFile);
        final File file = Environment.getExternalStorageDirectory();
        refresh(file);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The Up arrow closes the chooser at once instead of walking back through mHistory as
            // Back does.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initFileIcon() {
        mFileIcons.put("jpg", R.drawable.files_jpg);
        mFileIcons.put("jpeg", R.drawable.files_jpg);
        mFileIcons.put("png", R.drawable.files_png);
        mFileIcons.put("mp4", R.drawable.files_mp4);
        mFileIcons.put("txt", R.drawable.files_txt);
        mFileIcons.put("zip", R.drawable.files_zip);
        mFileIcons.put("doc", R.drawable.files_doc);
        mFileIcons.put("docx", R.drawable.files_docx);
        mFileIcons.put("exe", R.drawable.files_exe);
        mFileIcons.put("gif", R.drawable.files_gif);
        mFileIcons.put("log", R.drawable.files_log);
        mFileIcons.put("3gp", R.drawable.files_3gp);
        mFileIcons.put("xls", R.drawable.files_xls);
        mFileIcons.put("xlsx", R.drawable.files_xlsx);
        mFileIcons.put("dat", R.drawable.files_dat);
        mFileIcons.put("flv", R.drawable.files_flv);
        mFileIcons.put("ttf", R.drawable.files_ttf);
        mFileIcons.put("xml", R.drawable.files_xml);
        mFileIcons.put("apk", R.drawable.files_apk);
        mFileIcons.put("mp3", R.drawable.files_mp3);
        mFileIcons.put("wav", R.drawable.files_wav);
        mFileIcons.put("svg", R.drawable.files_svg);
        mFileIcons.put("rar", R.drawable.files_rar);
        mFileIcons.put("ppt", R.drawable.files_ppt);
        mFileIcons.put("pdf", R.drawable.files_pdf);
        mFileIcons.put("jsp", R.drawable.files_jsp);
        mFileIcons.put("jar", R.drawable.files_jar);
        mFileIcons.put("iso", R.drawable.files_iso);
        mFileIcons.put("html", R.drawable.files_html);
        mFileIcons.put("dll", R.drawable.files_dll);
        mFileIcons.put("db", R.drawable.files_db);
        mFileIcons.put("css", R.drawable.files_css);
        mFileIcons.put("bmp", R.drawable.files_bmp);
        mFileIcons.put("bat", R.drawable.files_bat);
        mFileIcons.put("bak", R.drawable.files_bak);
        mFileIcons.put("7z", R.drawable.files_7z);
    }

    private void setExtension(String extension) {
        // Lowercasing pairs with the lowercased file name in the filter, so "PDF" and "pdf" match
        // the same files.
        mExtension = extension == null ? null : extension.toLowerCase();
    }

    @Override
    public void onBackPressed() {
        // Example: root, then DCIM, then Camera leaves history as [root, DCIM]; Back shows DCIM,
        // Back again shows root, and a third Back closes the screen.
        if (mHistory.size() > 0) {
            File file = mHistory.remove(mHistory.size() - 1);
            refresh(file);
        } else
            super.onBackPressed();
    }

    private void refresh(File path) {
        // currentPath is set even when the path does not exist, in which case the old list and
        // adapter stay on screen.
        currentPath = path;
        LogHelper.e(TAG, "currentPath = " + currentPath.getName());
        if (path.exists()) {
            FileFilter filter = new FileFilter() {
                @Override
                public boolean accept(File file) {
                    // Only readable directories are offered, so every folder shown can be entered.
                    return file.isDirectory() && file.canRead();
                }
            };
            FileFilter filter2 = new FileFilter() {
                @Override
                public boolean accept(File file) {
                    if (file.isDirectory())
                        return false;
                    if (!file.canRead())
                        return false;
                    // Suffix test on the whole lowercased name; for example, with "jpg" both
                    // "a.JPG" and "b.jpg" pass.
                    if (mExtension == null)
                        return true;
                    else
                        return file.getName().toLowerCase().endsWith(mExtension);
                }
            };
            File[] dirs = path.listFiles(filter);
            File[] files = path.listFiles(filter2);
            // listFiles returns null when the directory cannot be listed
            if (dirs == null)
                dirs = new File[0];
            if (files == null)
                files = new File[0];
            // Each array is sorted by path name, and folders are added before files, so the list
            // shows sorted folders, then sorted files.
            Arrays.sort(dirs);
            Arrays.sort(files);
            mFileItems = new ArrayList<>();
            for (File dir : dirs) {
                // Names starting with a dot are hidden, as they are for files below.
                if (!dir.getName().startsWith(".")) {
                    FileItem item = new FileItem();
                    item.icon = R.drawable.files_search_folder;
                    item.file = dir;
                    item.extension = "";
                    item.title = dir.getName();
                    mFileItems.add(item);
                }
            }
            for (File file : files) {
                if (!file.getName().startsWith(".")) {
                    FileItem item = getFileItem(file);
                    mFileItems.add(item);
                }
            }
            // An empty directory, or one whose listing failed, shows the empty-folder message
            // instead of a blank list.
            if (mFileItems.size() == 0) {
                LogHelper.e(TAG, "no File in Directory = " + currentPath.getName());
                mEmptyFileTxt.setVisibility(View.VISIBLE);
            } else {
                mEmptyFileTxt.setVisibility(View.GONE);
            }
            // A new adapter replaces the old one so the ListView rebinds to the freshly built
            // mFileItems.
            mFileChooserAdapter = new FileChooserAdapter();
            mFileListView.setAdapter(mFileChooserAdapter);
        }
    }

    private FileItem getFileItem(File file) {
        FileItem item = new FileItem();
        item.file = file;
        item.title = file.getName();
        // The extension computed here is the key for the icon lookup.
        item.extension = ChatUtils.Extension(file.getAbsolutePath());
        int icon = getFileIcon(item.extension);
        // -1 means the extension has no mapping, so the generic file icon is used.
        item.icon = icon == -1 ? R.drawable.files_search_def_file : icon;
        return item;
    }

    /**
     * @param extension 파일 확장자
     * @return 각 파일 아이콘 이미지
     */
    private int getFileIcon(String extension) {
        // -1 is the "no icon" sentinel and is returned for a null or empty extension.
        int icon = -1;
        if (extension != null && !extension.isEmpty()) {
            try {
                // The lookup is lowercased so "JPG" finds the "jpg" entry.
                if (mFileIcons.containsKey(extension.toLowerCase()))
                    icon = mFileIcons.get(extension.toLowerCase());
            } catch (Exception e) {
                LogHelper.e(TAG, "Error getFileIcon " + e.getMessage());
            }
        }
        return icon;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogHelper.d(TAG, "onDestroy");
    }

    /**
     * One row of the list: the file, its shown name, its extension ("" for folders) and its icon
     * resource.
     */
    private class FileItem {
        File file;
        String title;
        String extension;
        int icon;
    }

    class FileChooserAdapter extends BaseAdapter {
        LayoutInflater inflater = getLayoutInflater();

        public FileChooserAdapter() {
        }

        @Override
        public int getCount() {
            // Reads the field each time, so the count follows whichever list refresh last built.
            return mFileItems.size();
        }

        @Override
        public FileItem getItem(int position) {
            return mFileItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable ids; the position serves as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view;
            ViewHolder holder;
            // Inflates a new row only when no recycled view is offered; otherwise it reuses the
            // row and its cached ViewHolder.
            if (convertView == null) {
                view = inflater.inflate(R.layout.layout_file_chooser_items, parent, false);
                holder = new ViewHolder();
                holder.fileImageView = view.findViewById(R.id.file_imageView);
                holder.fileNameText = view.findViewById(R.id.file_title);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }
            final FileItem item = mFileItems.get(position);
            // Images and videos get a Glide-loaded preview from the file, with the type icon as
            // placeholder while it loads.
            if (ChatUtils.isImageFile(item.file)) {
                Glide.with(FileChooserActivity.this)
                        .load(item.file)
                        .placeholder(item.icon)
                        .into(holder.fileImageView);
            } else if (ChatUtils.isVideoFile(item.file)) {
                Glide.with(FileChooserActivity.this)
                        .load(item.file)
                        .placeholder(item.icon)
                        .into(holder.fileImageView);
            } else {
                // Clearing cancels any Glide load still bound to a recycled row, which could
                // otherwise replace this row's static icon with another file's preview.
                Glide.with(FileChooserActivity.this).clear(holder.fileImageView);
                holder.fileImageView.setImageResource(item.icon);
            }
            // The title is set in every branch so a recycled row never keeps the previous file's
            // name.
            holder.fileNameText.setText(item.title);
            return view;
        }

        class ViewHolder {
            ImageView fileImageView;
            TextView fileNameText;
        }
    }
}
