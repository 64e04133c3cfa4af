package cn.soldalix.groups.logic;

/**
 * The analytics environment an edition of the app reports to. This build sets none up
 * (AppConfig.environment stays null).
 */
public interface AppEnvironment {
}
