package cn.soldalix.groups.utils.timer;

public class TimerTasks {
}
