/*
 * The constructor takes a Retrofit Call, and the class keeps no state from it.
 */
package cn.soldalix.groups.utils;

import retrofit2.Call;

public class CallWrapper {

    public CallWrapper(Call call) {
    }
}
