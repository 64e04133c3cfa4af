package cn.soldalix.ui.comm_view.doodle.core;

/** Options of a doodle board beyond its defaults; null means the defaults. */
public class DoodleOptions {
}
