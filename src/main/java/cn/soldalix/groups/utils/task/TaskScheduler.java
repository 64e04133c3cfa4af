package cn.soldalix.groups.utils.task;

public class TaskScheduler {
}
