package cn.soldalix.groups.ui.fragment;

import cn.soldalix.groups.logic.loader.FileData;

/**
 * Told when a file is picked or unpicked in a list of files to choose from.
 */
public interface FileChooseListener {

    void onFileSelected(FileData.FileItem item);

    void onFileUnselected(FileData.FileItem item);
}
