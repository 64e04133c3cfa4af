package cn.soldalix.groups.logic;

/**
 * The settings of the school edition of the app. Screens test AppConfig.current against it for
 * what only that edition has (for example the notify counts on the group message list).
 */
public class SchoolEdition extends DefaultAppConfig {
}
