package cn.soldalix.groups.utils.rxutil.wrap;

public class RxFragmentLifeCycle {
}
