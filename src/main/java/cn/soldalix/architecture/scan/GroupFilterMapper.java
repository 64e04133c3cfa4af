/*
 * Turns a loaded group list into one Boolean: whether the current user manages at least one group
 * that has a number. ScanCaptureFragment.handleTypedScan uses it as a flatMap step, and the nested
 * GroupNameFilter reads this object's context and userId.
 */
package cn.soldalix.architecture.scan;

import android.content.Context;

import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.utils.StringUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import java.util.List;

class GroupFilterMapper implements Function<List<ContentQueries.GroupInfo2>, ObservableSource<Boolean>> {
    final Context context;
    final String userId;

    GroupFilterMapper(Context appContext, String userId) {
        this.context = appContext;
        this.userId = userId;
    }

    @Override
    public ObservableSource<Boolean> apply(List<ContentQueries.GroupInfo2> list) {
        Observable<ContentQueries.GroupInfo2> subObservable = Observable.fromIterable(list)
                .filter(new Predicate<ContentQueries.GroupInfo2>() {
                    @Override
                    public boolean test(ContentQueries.GroupInfo2 groupInfo) {
                        return StringUtils.isNotEmpty(groupInfo.getNumber());
                    }
                })
                .filter(new GroupNameFilter(GroupFilterMapper.this));

        // blockingFirst with a null default waits for the first group that passes both filters; if
        // none does, the result is false. It blocks the calling thread, which in handleTypedScan
        // is an io scheduler thread.
        return Observable.just(subObservable.blockingFirst((ContentQueries.GroupInfo2) null) != null);
    }
}
