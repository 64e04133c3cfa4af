package cn.soldalix.groups;

/**
 * The editions of the app: the default one for schools and families, and the one for institutions
 * (to B).
 */
public enum Versions {
    DEFAULT,
    TO_B
}
