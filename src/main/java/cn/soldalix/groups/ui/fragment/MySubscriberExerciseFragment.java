package cn.soldalix.groups.ui.fragment;

import cn.soldalix.groups.utils.FragmentName;

/**
 * The practices a group may subscribe to (message type 1106's "+"): the subscriber practice list
 * that ExerciseListFragment holds.
 */
@FragmentName("MySubscriberExerciseFragment")
public class MySubscriberExerciseFragment extends ExerciseListFragment {
}
