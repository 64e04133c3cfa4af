package cn.soldalix.groups.ui.fragment;

import cn.soldalix.groups.utils.FragmentName;

/**
 * Publishes an exercise to the subscribers (message type 1106), with the common publish form.
 */
@FragmentName("MySubscriberExerciseFragment")
public class MySubscriberExerciseFragment extends BaseContentFragment {
}
