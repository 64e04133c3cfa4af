/*
 * Callback that receives a Question carrying the answers collected from a praxis view.
 */
package cn.soldalix.groups.ui.view.vclib;

import android.support.annotation.NonNull;

import cn.soldalix.groups.logic.transport.data.Question;

public interface VcPraxisAnswerResponse {
    void onAnswer(@NonNull Question praxis);
}
