package cn.soldalix.groups.utils.blur;

public class BlurTransformation {
}
