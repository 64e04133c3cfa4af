package cn.soldalix.groups.logic;

import android.content.Context;

public abstract class BaseManager extends BaseLogic {

    public BaseManager(Context context) {
        super(context);
    }
}
