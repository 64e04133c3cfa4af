/*
 * Reuses the music file picker to list local videos by supplying a video loader for loader id 1,
 * and its own icon and title for the empty state.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.support.v4.content.Loader;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.loader.FileData;
import cn.soldalix.groups.utils.FragmentName;

import java.util.ArrayList;

/**
 * 选择本地已存在的视频
 */
@FragmentName("FileChooseVideoFragment")
public class FileChooseVideoFragment extends MusicFileChooseFragment {

    private FileData.VideoLoader videoLoader;

    @Override
    public Loader<ArrayList<FileData.FileItem>> onCreateLoader(int id, Bundle args) {
        // The same loader is kept across calls. When the loader is asked for again,
        // onContentChanged makes it reload instead of building a new one, and any other id falls
        // back to the parent's loader.
        if (id == 1) {
            if (videoLoader == null) {
                videoLoader = new FileData.VideoLoader(getActivity());
            } else {
                videoLoader.onContentChanged();
            }
            return videoLoader;
        }
        return super.onCreateLoader(id, args);
    }

    @Override
    protected int getEmptyIcon() {
        return R.drawable.ico_vedio;
    }

    @Override
    protected int getEmptyTitle() {
        return R.string.empty_video_title;
    }

}
