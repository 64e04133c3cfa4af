/*
 * Lets the user pick a document file, reusing the music file chooser. For loader id 1 it supplies
 * a FileData.FileLoader instead, and it gives its own empty-state title and icon. Other loader ids
 * go to the parent.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.support.v4.content.Loader;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.loader.FileData;
import cn.soldalix.groups.utils.FragmentName;

import java.util.ArrayList;

/**
 * 选择 Doc 文件
 */
@FragmentName("FileChooseDocumentFragment")
public class FileChooseDocumentFragment extends MusicFileChooseFragment {

    private FileData.FileLoader loader;

    @Override
    public Loader<ArrayList<FileData.FileItem>> onCreateLoader(int id, Bundle args) {
        if (id == 1) {
            // One loader is kept across calls. A repeat request tells the existing loader its
            // content changed instead of building a new one.
            if (loader == null) {
                loader = new FileData.FileLoader(getActivity());
            } else {
                loader.onContentChanged();
            }
            return loader;
        } else {
            return super.onCreateLoader(id, args);
        }

    }

    @Override
    protected int getEmptyTitle() {
        return R.string.empty_file_title;
    }

    @Override
    protected int getEmptyIcon() {
        return R.drawable.ico_documet;
    }
}
